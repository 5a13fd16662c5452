// Replacement for the BuildConfig that async-storage's Gradle build generates.
package com.reactnativecommunity.asyncstorage;

/**
 * The build config that @react-native-async-storage/async-storage's Gradle build would generate,
 * with the package's default settings (6 MB database, shared executor, classic storage, old
 * architecture).
 */
public final class BuildConfig {
  public static final Long AsyncStorage_db_size = 6L;
  public static final boolean AsyncStorage_useDedicatedExecutor = false;
  public static final boolean AsyncStorage_useNextStorage = false;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
}
