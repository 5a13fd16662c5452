/*
 * Records how a React Native promise settled so a test can read the outcome. resolve stores the
 * value, and every reject overload passes its arguments on to the four-argument one, which stores
 * the code and a message. Each path sets settled last. await polls that flag, idling Robolectric's
 * main looper between 10 ms sleeps so that work posted to the main thread can run and settle it.
 */
package com.velritec.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;

/**
 * A promise as JS passes it: records how it settled; await idles the main looper until then.
 */
public class JsPromise implements Promise {
    /**
     * Written after the other fields; since it is volatile, a thread that reads it as true also
     * sees the value, code and message stored before it.
     */
    public volatile boolean settled;
    public volatile Object value;
    public volatile String code;
    public volatile String message;

    public JsPromise await() {
        long end = System.currentTimeMillis() + 20000;
        while (!settled) {
            if (System.currentTimeMillis() > end) throw new AssertionError("promise not settled");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return this;
    }

    @Override
    public void resolve(Object v) {
        value = v;
        settled = true;
    }

    @Override
    public void reject(String c, String m, Throwable t, WritableMap map) {
        code = c;
        // The message falls back to the throwable's: reject("E", t) where t's message is "boom"
        // stores "boom", and with neither given it stays null.
        message = m != null ? m : t != null ? t.getMessage() : null;
        settled = true;
    }

    @Override
    public void reject(String c, String m) {
        reject(c, m, null, null);
    }

    @Override
    public void reject(String c, Throwable t) {
        reject(c, null, t, null);
    }

    @Override
    public void reject(String c, String m, Throwable t) {
        reject(c, m, t, null);
    }

    @Override
    public void reject(Throwable t) {
        reject(null, null, t, null);
    }

    @Override
    public void reject(Throwable t, WritableMap map) {
        reject(null, null, t, map);
    }

    @Override
    public void reject(String c, WritableMap map) {
        reject(c, null, null, map);
    }

    @Override
    public void reject(String c, Throwable t, WritableMap map) {
        reject(c, null, t, map);
    }

    @Override
    public void reject(String c, String m, WritableMap map) {
        reject(c, m, null, map);
    }

    @Override
    public void reject(String m) {
        reject(null, m, null, null);
    }
}
