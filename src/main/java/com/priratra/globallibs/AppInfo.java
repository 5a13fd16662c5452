/*
 * Holds the app's identity in static fields that init fills from the Application, the package
 * manager and AppUtil, so init must run before anything reads them or calls getUUID or getSetting,
 * which both go through appContext. getUUID keeps one random id per install in private
 * preferences, and getSetting reads manifest meta-data again on each call.
 */
package com.priratra.globallibs;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.UUID;

/**
 * The running app's identity, read once from the manifest by init.
 */
public class AppInfo {
    public static Context appContext;
    public static Application application;
    public static String pkgName;
    public static String appName;
    public static String appVersion;
    public static String appChannel;
    public static String appID;

    private static final String PREFS = "priratra_appinfo";
    private static final String UUID_KEY = "uuid";

    public static void init(Application app) {
        application = app;
        appContext = app.getApplicationContext();
        pkgName = app.getPackageName();
        appName = AppUtil.getAppName();
        try {
            // Reads the versionName of this package; when the lookup fails the error is logged and
            // appVersion stays null.
            appVersion = app.getPackageManager().getPackageInfo(pkgName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AppUtil.e(e);
        }
        appChannel = AppUtil.getAppChannel(app);
        appID = AppUtil.getAppID(app);
    }

    /**
     * 设备唯一标识，首次生成后保存
     */
    public static String getUUID() {
        SharedPreferences sp = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String uuid = sp.getString(UUID_KEY, null);
        // Only the first call on an install finds nothing and makes an id; apply writes it in the
        // background, and later calls read the same value back.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            sp.edit().putString(UUID_KEY, uuid).apply();
        }
        return uuid;
    }

    public static String getAgreementLink() {
        return getSetting("AGREEMENT_URL");
    }

    public static String getPrivacyLink() {
        return getSetting("PRIVACY_URL");
    }

    /**
     * A manifest meta-data string; null when it is not set.
     */
    public static String getSetting(String key) {
        try {
            ApplicationInfo ai = appContext.getPackageManager().getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
            Bundle meta = ai.metaData;
            // Also null when the key is absent or its value is not stored as a string, as a
            // numeric meta-data value would be.
            return meta == null ? null : meta.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
