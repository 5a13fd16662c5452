/*
 * Robolectric tests of AppUtil: its app info, locale and country lookups, its debug-only timing
 * logs, and its ways of running code (at once, posted to the main looper, after a delay, or on a
 * new thread). The tests drive the main looper by hand to see when posted work runs.
 */
package com.priratra.globallibs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppUtilTest {
    Context ctx = AppInfo.appContext;

    @Test
    public void readsTheRunningApp() {
        assertEquals("voicer", AppUtil.getAppID(ctx));
        assertEquals("yyb", AppUtil.getAppChannel(ctx));
        assertEquals("wx_voicer", AppUtil.getWXID());
        assertEquals("gg_voicer", AppUtil.getGGID());
        // A missing meta-data key yields the string "null", not a null reference.
        assertEquals("null", AppUtil.getMetaVal(ctx, "NO_SUCH_KEY"));
        assertFalse(AppUtil.isGoogle());
        assertEquals(ctx.getString(R.string.app_name), AppUtil.getAppName());
        assertEquals("com.velritec.voicer.velritec3libs.fileprovider", AppUtil.getFileProviderAuthority());
        assertEquals("en_US", AppUtil.getLanguage(ctx));
        assertFalse(AppUtil.isZhLanguage());
        List<ShadowLog.LogItem> sdk = ShadowLog.getLogsForTag("AnalyticsStub");
        // The AnalyticsStub's first two log lines must be "preInit" then "init", which is the
        // order MainApplication.onCreate calls preInitUM and initSDK.
        assertEquals("preInit init", sdk.get(0).msg + " " + sdk.get(1).msg);
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void chineseLocaleAndSimCountry() {
        assertTrue(AppUtil.isZhLanguage());
        assertEquals("CN", AppUtil.getCountry(ctx));
        // Once the SIM reports a country, getCountry prefers it over the locale's "CN" and returns
        // it unchanged.
        shadowOf(ctx.getSystemService(TelephonyManager.class)).setSimCountryIso("hk");
        assertEquals("hk", AppUtil.getCountry(ctx));
    }

    @Test
    public void debugLogsOnlyWhenDebuggable() {
        assertFalse(AppUtil.isDebug());
        AppUtil.tickStart("a");
        assertTrue(ShadowLog.getLogsForTag("priratra_log").isEmpty());
        // isDebug reads the application flags at call time, so setting the flag here switches the
        // tick logs on.
        ctx.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(AppUtil.isDebug());
        AppUtil.tickStart("b");
        AppUtil.tickEnd("b");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("priratra_log");
        assertEquals("tickCounter Start:b", logs.get(0).msg);
        // The end line carries the elapsed time in whole milliseconds.
        assertTrue(logs.get(1).msg.matches("tickCounter End:b, \\d+ms"));
    }

    @Test
    public void runHelpers() throws Exception {
        List<String> ran = new CopyOnWriteArrayList<>();
        Activity gone = Robolectric.buildActivity(Activity.class).setup().destroy().get();
        // The activity is already destroyed, so this runnable is expected never to run.
        AppUtil.run(gone, () -> ran.add("gone"));
        AppUtil.execAfterOpenAdComplete(() -> ran.add("ad"));
        AppUtil.run(() -> ran.add("run"));
        AppUtil.runDelay(500, () -> ran.add("delay"));
        // Only the ad callback has run so far; run and runDelay post to the main looper instead of
        // running at once.
        assertEquals("[ad]", ran.toString());
        // Advancing 499 ms runs the plain post but not the one delayed by 500 ms; the next
        // millisecond releases it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertEquals("[ad, run]", ran.toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("[ad, run, delay]", ran.toString());

        CountDownLatch done = new CountDownLatch(1);
        AppUtil.newThread(() -> {
            // "thread" is added only when the runnable runs off the main looper, which shows
            // newThread does not post to it.
            if (Looper.myLooper() != Looper.getMainLooper()) ran.add("thread");
            done.countDown();
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals("[ad, run, delay, thread]", ran.toString());
    }
}
