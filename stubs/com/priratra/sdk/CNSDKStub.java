// Stand-in for the WeChat/Alipay SDK wrapper (ICNSDK): sign-in and billing without the real SDKs.
package com.priratra.sdk;

import android.app.Activity;

import com.priratra.globallibs.AppInfo;
import com.priratra.globallibs.base.ICNSDK;
import com.priratra.globallibs.listener.IPayLoginListener;

import org.json.JSONObject;

/**
 * WeChat counts as installed and signs in as this device's WeChat account; payments answer
 * unpaid unless paid is set.
 */
public class CNSDKStub implements ICNSDK {
    public static boolean paid;

    @Override
    public void init() {
    }

    @Override
    public boolean hasWx() {
        return true;
    }

    @Override
    public void wxlogin(IPayLoginListener listener) {
        listener.onSuccess("wx-" + AppInfo.getUUID());
    }

    @Override
    public void wxpay(JSONObject order, IPayLoginListener listener) {
        pay(order, listener);
    }

    @Override
    public void alipay(Activity activity, String orderInfo, IPayLoginListener listener) {
        pay(orderInfo, listener);
    }

    private void pay(Object order, IPayLoginListener listener) {
        if (paid) {
            listener.onSuccess(order);
        } else {
            listener.onFailure("unpaid");
        }
    }
}
