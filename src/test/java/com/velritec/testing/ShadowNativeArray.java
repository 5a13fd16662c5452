package com.velritec.testing;

import com.facebook.react.bridge.NativeArray;

import org.robolectric.annotation.Implements;

/**
 * Keeps NativeArray from loading React Native's native library when a CatalystInstance of the
 * host's own names it.
 */
@Implements(NativeArray.class)
public class ShadowNativeArray {
    protected static void __staticInitializer__() {
    }
}
