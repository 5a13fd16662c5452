// Stand-in for the Alipay SDK's PayTask (com.alipay.sdk.app), as RNAlipayModule calls it: no
// payment happens; it answers "6001" (user cancelled) unless a test has set paid, and then first
// sends the payment notice to the order's notify_url.
package com.alipay.sdk.app;

import android.app.Activity;
import android.net.Uri;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class PayTask {
    /** Set by a test to make the next answers "9000" (paid). */
    public static boolean paid;

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        if (paid) {
            // 已付：先把支付通知发到订单的 notify_url
            try {
                new URL(notifyUrl(orderInfo)).openStream().close();
            } catch (IOException e) {
                // 通知失败不影响付款结果
            }
        }
        return answer(orderInfo);
    }

    /** The notify_url an order string carries, or null. */
    public static String notifyUrl(String orderInfo) {
        return Uri.parse("?" + orderInfo).getQueryParameter("notify_url");
    }

    public String getVersion() {
        return "0";
    }

    static Map<String, String> answer(String info) {
        Map<String, String> map = new HashMap<>();
        map.put("resultStatus", paid ? "9000" : "6001");
        map.put("memo", paid ? "" : "用户中途取消");
        map.put("result", paid ? info : "");
        return map;
    }
}
