// Stand-in for the Alipay SDK's AuthTask (com.alipay.sdk.app): answers like PayTask, "6001"
// (user cancelled) unless a test has set PayTask.paid.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.Map;

public class AuthTask {
    public AuthTask(Activity activity) {
    }

    public Map<String, String> authV2(String authInfo, boolean showLoading) {
        return PayTask.answer(authInfo);
    }
}
