/*
 * Static helpers shared across the app: logging that is limited to debug builds or always on,
 * analytics forwarding, manifest meta-data lookups, locale and country detection, and running work
 * on the UI thread, after a delay on the main looper or on a new thread. Several helpers read the
 * context from AppInfo, so AppInfo.appContext and AppInfo.application need to be set before they
 * run; isDebug is the exception and treats a missing context as a debug build. The analytics and
 * SDK hooks are static fields set from outside, and event calls do nothing while appAnalytics is
 * null. One static start time links tickStart to the next tickEnd.
 */
package com.priratra.globallibs;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.priratra.globallibs.base.IAppAnalytics;
import com.priratra.globallibs.base.ICNSDK;
import com.priratra.globallibs.listener.IOpenAdCompleteListener;
import com.priratra.globallibs.listener.IOpenAdListener;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AppUtil {

    /**
     * Debug, warning and error messages all use this tag; only e(Exception) logs under the error
     * tag below.
     */
    static final String LOG_TAG = "priratra_log";
    static final String LOG_ERR_TAG = "priratra_log_err";

    /**
     * Keys read from the manifest's application meta-data by getMetaVal; GG_NATION is instead the
     * value APP_NATION must hold for isGoogle to return true.
     */
    static final String WX_APPID = "WX_APPID";
    static final String GG_NATION = "global";
    static final String APP_CHANNEL = "APP_CHANNEL";
    static final String APP_NATION = "APP_NATION";
    static final String APP_ID = "APP_ID";
    static final String GOOGLE_LOGIN = "GOOGLE_LOGIN";


    /**
     * Appended to every h() message so that warnings stand out in logcat.
     */
    static final String HIGH_LINE = "----------- -------------- ----------- ------------- ---------- -------------- -------------- --------------- ---------------- ----------------- ----------------- ---------------- --------------- -----------------";
    /**
     * Set from outside; the event helpers skip when it is null, but preInitUM, initUM and initSDK
     * call it directly, so it has to be set before them.
     */
    public static IAppAnalytics appAnalytics;
    /**
     * Optional second SDK hook; initSDK skips it when it is null.
     */
    public static ICNSDK CNSDK;

    /**
     * Logs only in debuggable builds, with msgPre joined in front by " : " when it is given.
     * String.format runs only when arguments are passed, so a message with a literal percent sign
     * and no arguments is logged unchanged. Example: d2("Net", "%d ok", 3) logs "Net : 3 ok".
     */
    public static void d2(final String msgPre, final String msg, Object...param) {

        if(!isDebug()) return;
        String pre = "";
        if(msgPre != null) pre = msgPre + " : ";
        if(param.length <= 0) Log.d(LOG_TAG, pre + msg);
        else Log.d(LOG_TAG, pre + String.format(msg, param));



    }


    public static void d(final String msg, Object... param) {
        d2(null, msg, param);
    }

    /**
     * Unlike d, this logs in every build, at warning level, with HIGH_LINE appended after the
     * formatted text.
     */
    public static void h(final String msg, Object ...param) {

        if(param.length <= 0)
            Log.w(LOG_TAG, msg +  HIGH_LINE);
        else
            Log.w(LOG_TAG, String.format(msg, param) +  HIGH_LINE);
    }

    /**
     * Logs in every build; formatting follows the same rule as d2.
     */
    public static void e(final String msg, Object ...params) {
        if(params.length <= 0) Log.e(LOG_TAG, msg);
        else Log.e(LOG_TAG, String.format(msg, params));
    }

    /**
     * Prints the full stack trace to standard error and logs only the message under the error tag.
     */
    public static void e(Exception ex) {
        ex.printStackTrace();
        Log.e(LOG_ERR_TAG, ex.getMessage());
    }

    /**
     * Rethrows any exception as an unchecked one, so callers need no throws clause; it never
     * returns normally.
     */
    public static void t(Exception ex) {
        throw new RuntimeException(ex);
    }

    public static void preInitUM(final Context context) {
        appAnalytics.preInit();
    }

    public static void initUM(final Context context) {
        appAnalytics.init();
    }


    /**
     * The context argument is not read; while no analytics hook is set the event is dropped
     * without notice.
     */
    public static void umEvent(final Context context, String actionId) {
        if(appAnalytics == null) return;
        appAnalytics.event(actionId, null);

    }


    public static void umEventWithMap(final Context context, String actionId, Map<String, String> rMap) {

        if(appAnalytics == null) return;
        appAnalytics.event(actionId, rMap);
    }

    /**
     * Sends the event with a single "type" entry; for example, umEventWithMap("share", "wechat")
     * reports {type=wechat}.
     */
    public static void umEventWithMap(String actionId, String type) {
        Map<String, String> map = new HashMap<>();
        map.put("type", type);
        if(appAnalytics == null) return;
        appAnalytics.event(actionId, map);


    }


    /**
     * Analytics is initialised before the optional SDK; initUM does not read its context, so null
     * is passed.
     */
    public static void initSDK() {
        initUM(null);
        if(CNSDK == null) return;
        CNSDK.init();
    }

    public static boolean isGoogle(final Context context) {
        // getMetaVal never returns null, so equals always has a receiver; a missing APP_NATION
        // reads as "null" and gives false.
        return getMetaVal(context, APP_NATION).equals(GG_NATION);
    }

    public static boolean isGoogle() {
        return isGoogle(AppInfo.appContext);
    }

    static Locale getLocale(final Context context) {
        Locale locale;
        Configuration config = context.getResources().getConfiguration();
        // Before Android N only the single locale field exists; from N on, the first entry of the
        // locale list is the user's primary locale.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            locale = config.locale;
        } else {
            locale = config.getLocales().get(0);
        }
        return locale;
    }

    /**
     * 获取当前语言
     */
    public static String getLanguage(final Context context) {
        Locale locale;
        Configuration config = context.getResources().getConfiguration();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            locale = config.locale;
        } else {
            locale = config.getLocales().get(0);
        }
        // Locale.toString joins language and country with an underscore, giving "zh_CN", or just
        // "en" when no country is set.
        return locale.toString();
    }

    public static String getAppName() {
        Context context = AppInfo.appContext;
        ApplicationInfo applicationInfo = AppInfo.application.getApplicationInfo();
        // Any failure while loading the label yields an empty name instead of an exception.
        try {
            return applicationInfo.loadLabel(context.getPackageManager()).toString();
        } catch (Throwable e) {
            return "";
        }
    }

    public static Drawable getAppLogo() {
        Context context = AppInfo.appContext;
        ApplicationInfo applicationInfo = AppInfo.application.getApplicationInfo();
        try {
            return applicationInfo.loadLogo(context.getPackageManager());
        } catch (Throwable e) {
            return null;
        }
    }

    public static boolean isZhLanguage() {
        String lan = getLanguage(AppInfo.appContext);
        // Matches "zh" anywhere in the lower-cased locale string; for example, "zh_TW" gives true
        // and "en_US" gives false.
        if (lan.toLowerCase().indexOf("zh") >= 0) return true;
        return false;
    }

    /**
     * 获取国家代码
     * @param context 上下文
     * @return 国家代码, 优先取SIM卡国家, 取不到时返回空字符串
     */
    public static String getCountry(final Context context) {
        String country = null;

        try {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            // A failure here, including a null telephony service, is logged and falls through to
            // the locale lookup.
            country = tm.getSimCountryIso();
        } catch (Exception e) {
           AppUtil.e(e);
        }

        // An empty SIM country falls back to the country of the configured locale.
        if(TextUtils.isEmpty(country)) {
            Locale locale = getLocale(context);
            country = locale.getCountry();
        }

        if(TextUtils.isEmpty(country)) {
            return "";
        }

        return country;
    }

    /**
     * 获取微信ID
     * @return 微信AppID
     */
    public static String getWXID() {
        return getMetaVal(AppInfo.appContext, WX_APPID);
    }
    public static String getGGID() { return getMetaVal(AppInfo.appContext, GOOGLE_LOGIN); }

    public static String getAppID(final Context context) {
        return getMetaVal(context, APP_ID);
    }

    public static String getAppChannel(final Context context) {
        return getMetaVal(context, APP_CHANNEL);
    }


    public static String getMetaVal(final Context context, final String key) {
        String metaVal = "";
        try {
            // GET_META_DATA is needed for metaData to be filled; without it the bundle is null and
            // every key reads as empty.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai != null && ai.metaData != null) {
                // String.valueOf turns a missing key into the text "null" and a numeric value into
                // its digits, so callers get text for any meta-data type.
                metaVal =String.valueOf(ai.metaData.get(key));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return metaVal;
    }

    /**
     * 在UI线程上执行
     * @param activity  指定当前的页面，如果activity对象不存在了，则不执行
     * @param runnable  执行的任务
     */
    public static void run(Activity activity, Runnable runnable)
    {
        // Null and destroyed activities are skipped; runOnUiThread runs the task at once when the
        // caller is already on the UI thread and posts it otherwise.
        if(activity == null) return;
        if(activity.isDestroyed()) return;
        activity.runOnUiThread(runnable);

    }

    public static void run(Fragment fragment, Runnable runnable) {
        // requireActivity throws when the fragment is detached, so the isAdded check must come
        // first.
        if(!fragment.isAdded()) return;
        run(fragment.requireActivity(), runnable);
    }


    /**
     * @param delayTime 毫秒级别
     */
    public static void runDelay(int delayTime, Runnable runnable) {
        // The Handler stays local, so callers get no handle to cancel the post; the runnable runs
        // on the main thread after delayTime milliseconds.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(runnable, delayTime);
    }

    public static void runDelay(Activity activity, int delayTime, Runnable runnable) {
        // The activity only supplies its main looper; the post still runs if the activity is
        // destroyed before the delay ends.
        Handler handler = new Handler(activity.getMainLooper());
        handler.postDelayed(runnable, delayTime);
    }


    public static void run(Runnable runnable) {
        Handler handler = new Handler(Looper.getMainLooper());
        // This always posts, even from the main thread, so the runnable runs after the current
        // message and not inline.
        handler.post(runnable);
    }

    public static void newThread(Runnable runnable) {
        // Each call starts a new thread with no pooling.
        Thread thread = new Thread(runnable);
        thread.start();
    }

    public static boolean isDebug() {
        Context context = AppInfo.appContext;
        // Until AppInfo.appContext is set the build is treated as debuggable, so early d() calls
        // still log.
        if(context == null) return true;
        if(context.getApplicationInfo() == null) return false;
        if((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            return true;
        else return false;
    }


    /**
     * For package "com.example" this gives "com.example.velritec3libs.fileprovider". It must match
     * the provider authority declared in the manifest.
     */
    public static String getFileProviderAuthority() {
        return AppInfo.pkgName + ".velritec3libs.fileprovider";
    }


    public static void execAfterOpenAdComplete(IOpenAdCompleteListener completeListener) {
        IOpenAdListener openAdListener = null;
        try {
            // An application that does not implement IOpenAdListener throws ClassCastException,
            // which is swallowed and leaves the listener null; a null application also casts to
            // null.
            openAdListener = (IOpenAdListener) AppInfo.application;
        } catch (Exception e) {}

        // Without a listener the callback runs at once on the calling thread; otherwise it is
        // handed to addAdCompleteListener and runs when that listener calls it.
        if(openAdListener == null) {
            completeListener.onAdComplete();
        } else {
            openAdListener.addAdCompleteListener(() -> {
                completeListener.onAdComplete();
            });
        }
    }

    /**
     * Shared by tickStart and tickEnd and -1 until the first tickStart; only one timing can run at
     * a time, because each tickStart overwrites it.
     */
    private static long tickStartTime = -1;

    public static void tickStart(String msg) {
        AppUtil.d("tickCounter Start:%s", msg);
        tickStartTime = System.currentTimeMillis();
    }


    public static void tickEnd(String msg) {
        long endTime = System.currentTimeMillis();
        // Measures from the latest tickStart; a start at 1000 and an end at 1250 log 250ms.
        // Nothing is logged in non-debug builds.
        AppUtil.d("tickCounter End:%s, %dms", msg, (endTime-tickStartTime));
    }

}
