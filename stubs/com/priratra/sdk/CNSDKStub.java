// Stand-in for the WeChat/Alipay SDK wrapper (ICNSDK): sign-in and billing without the real SDKs.
package com.priratra.sdk;

import android.app.Activity;

import com.alipay.sdk.app.PayTask;
import com.priratra.globallibs.AppInfo;
import com.priratra.globallibs.base.ICNSDK;
import com.priratra.globallibs.listener.IGetDataListener;
import com.priratra.globallibs.listener.IPayLoginListener;
import com.priratra.globallibs.misc.HelperFunc;

import org.json.JSONObject;

/**
 * WeChat counts as installed and signs in as this device's WeChat account; payments answer
 * unpaid unless paid is set, and a paid one sends the provider's payment notice first.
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
        pay(order, order.optJSONObject("data").optString("notify_url"), listener);
    }

    @Override
    public void alipay(Activity activity, String orderInfo, IPayLoginListener listener) {
        pay(orderInfo, PayTask.notifyUrl(orderInfo), listener);
    }

    // 已付时先把支付通知发到订单的 notify_url，再回调成功
    private void pay(Object order, String notifyUrl, IPayLoginListener listener) {
        if (paid) {
            HelperFunc.getURLJson(notifyUrl, new IGetDataListener<JSONObject>() {
                @Override
                public void onSuccess(JSONObject dataObj) {
                    listener.onSuccess(order);
                }

                @Override
                public void onFailure(Object reasonObj) {
                    listener.onSuccess(order);
                }
            });
        } else {
            listener.onFailure("unpaid");
        }
    }
}
