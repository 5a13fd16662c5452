// Stand-in for the Alipay SDK's PayTask (com.alipay.sdk.app), as RNAlipayModule calls it: no
// payment happens; it answers "6001" (user cancelled) unless a test has set paid.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    /** Set by a test to make the next answers "9000" (paid). */
    public static boolean paid;

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        return answer(orderInfo);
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
