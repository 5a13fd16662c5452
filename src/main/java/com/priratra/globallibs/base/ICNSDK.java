package com.priratra.globallibs.base;

import android.app.Activity;

import com.priratra.globallibs.listener.IPayLoginListener;

import org.json.JSONObject;

/**
 * The WeChat and Alipay SDKs (sign-in and billing) as the library uses them; the app hands in the
 * implementation.
 */
public interface ICNSDK {
    void init();

    boolean hasWx();

    void wxlogin(IPayLoginListener listener);

    void wxpay(JSONObject order, IPayLoginListener listener);

    void alipay(Activity activity, String orderInfo, IPayLoginListener listener);
}
