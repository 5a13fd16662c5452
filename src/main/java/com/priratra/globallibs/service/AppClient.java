/*
 * Sends GET requests to the backend. The params are copied, given the stored credential's uid and
 * token, URL-encoded and appended as a query string. httpGet hands the URL to
 * HelperFunc.getURLJson; a reply whose code is 0 goes to onSuccess, and any other reply sends its
 * msg to onFailure. syncGet fetches the text in place and parses it. setCredential must be called
 * before any request that adds the credential.
 */
package com.priratra.globallibs.service;

import android.net.Uri;

import com.priratra.globallibs.AppInfo;
import com.priratra.globallibs.entity.LocalCredential;
import com.priratra.globallibs.listener.IGetDataListener;
import com.priratra.globallibs.misc.HelperFunc;
import com.priratra.globallibs.misc.MD5Util;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Client of the backend server: GETs to API_URL + path with the params and the credential's uid
 * and token; the reply JSON goes to onSuccess on the main thread when its code is 0.
 */
public class AppClient {
    /**
     * Read once when the client is built, so a later change of the setting is not seen by this
     * instance.
     */
    private final String baseUrl = AppInfo.getSetting("API_URL");
    private LocalCredential credential;

    public void setCredential(LocalCredential credential) {
        this.credential = credential;
    }

    public void get(String path, Map<String, String> map, IGetDataListener listener) {
        httpGet(baseUrl + path, withCredential(map), listener);
    }

    // 带签名的请求：sign 是按参数名排序后的参数的 MD5
    public void encpt_get(String path, Map<String, String> map, IGetDataListener listener) {
        HashMap<String, String> signed = new HashMap<>(map);
        // The sign covers only the caller's params, before uid and token are added. TreeMap orders
        // the keys, so its toString, e.g. {a=1, b=2}, is the same for any insertion order.
        signed.put("sign", MD5Util.md5(new TreeMap<>(map).toString()));
        get(path, signed, listener);
    }

    // 同步请求，失败时返回空 JSONObject
    public JSONObject syncGet(String path, Map<String, String> map) {
        try {
            // Any failure ends in an empty object, whether it is the network, a missing credential
            // or invalid JSON, so callers must expect missing keys.
            return new JSONObject(HelperFunc.getURLText(buildURL(path, encode(withCredential(map)))));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public void httpGet(String url, Map<String, String> map, IGetDataListener listener) {
        HelperFunc.getURLJson(buildHttp(url, encode(map)), new IGetDataListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject json) {
                // optInt returns 0 when code is absent, so a reply without a code counts as
                // success.
                if (json.optInt("code") == 0) {
                    listener.onSuccess(json);
                } else {
                    listener.onFailure(json.optString("msg"));
                }
            }

            @Override
            public void onFailure(Object reasonObj) {
                listener.onFailure(reasonObj);
            }
        });
    }

    // 参数值需已编码
    public String buildURL(String path, Map<String, String> map) {
        return buildHttp(baseUrl + path, map);
    }

    // 参数值需已编码
    public String buildHttp(String url, Map<String, String> map) {
        StringBuilder sb = new StringBuilder(url);
        if (map != null) {
            for (Map.Entry<String, String> e : map.entrySet()) {
                // The separator depends on whether the builder already holds '?'. A URL like a?x=1
                // therefore gets &k=v. Parameters appear in the map's iteration order.
                sb.append(sb.indexOf("?") < 0 ? '?' : '&').append(e.getKey()).append('=').append(e.getValue());
            }
        }
        return sb.toString();
    }

    public static String encodeField(String value) {
        // Null becomes an empty value, so the parameter is sent as k= instead of the text null.
        return Uri.encode(value == null ? "" : value);
    }

    private Map<String, String> withCredential(Map<String, String> map) {
        HashMap<String, String> all = map == null ? new HashMap<>() : new HashMap<>(map);
        // Throws NullPointerException if setCredential was never called. uid and token replace any
        // params with the same names.
        all.put("uid", String.valueOf(credential.uid));
        all.put("token", credential.token);
        return all;
    }

    private static Map<String, String> encode(Map<String, String> map) {
        HashMap<String, String> encoded = new HashMap<>();
        if (map != null) {
            // Only values are encoded; keys are appended as given.
            for (Map.Entry<String, String> e : map.entrySet()) encoded.put(e.getKey(), encodeField(e.getValue()));
        }
        return encoded;
    }
}
