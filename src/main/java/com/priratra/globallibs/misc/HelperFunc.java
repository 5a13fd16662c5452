package com.priratra.globallibs.misc;

import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.priratra.globallibs.AppUtil;
import com.priratra.globallibs.listener.IGetDataListener;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small helpers shared by the library.
 */
public class HelperFunc {

    /**
     * Keeps a page from reaching local files or the app's code.
     */
    public static void secureWebview(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
    }

    /**
     * A credential typed in place of a phone number or email, "#token#uid": {token, uid}; null
     * for anything else.
     */
    public static String[] getTokenInfo(String text) {
        Matcher m = Pattern.compile("^#(\\w+)#(\\d+)$").matcher(text);
        return m.matches() ? new String[]{m.group(1), m.group(2)} : null;
    }

    // 数组拼接成字符串，默认用逗号分隔
    public static String arr2str(String[] arr, String sep) {
        return TextUtils.join(sep == null ? "," : sep, arr);
    }

    public static String arr2str(int[] arr) {
        return arr2str(arr, null);
    }

    public static String arr2str(int[] arr, String sep) {
        String[] strs = new String[arr.length];
        for (int i = 0; i < arr.length; i++) strs[i] = String.valueOf(arr[i]);
        return arr2str(strs, sep);
    }

    /**
     * GETs the URL in the background and answers its JSON on the main thread.
     */
    public static void getURLJson(String url, IGetDataListener<JSONObject> listener) {
        AppUtil.newThread(() -> {
            try {
                JSONObject json = new JSONObject(getURLText(url));
                AppUtil.run(() -> listener.onSuccess(json));
            } catch (Exception e) {
                AppUtil.run(() -> listener.onFailure(e));
            }
        });
    }

    // 同步读取URL内容
    public static String getURLText(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toString("UTF-8");
        }
    }
}
