/*
 * Drives PermissionTool's microphone request through each answer the system can give: denied while
 * a rationale may still be shown, denied for good, granted, and already granted. It also checks
 * that the module opens the app's settings page.
 */
package com.velritec.voicer.permissions;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.priratra.globallibs.base.BaseActivity;
import com.velritec.testing.JsHost;
import com.velritec.testing.JsPromise;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PermissionToolTest {
    Activity act = Robolectric.setupActivity(BaseActivity.class);
    PermissionTool pt;

    /** Asks for the microphone; the system answers result (null: not asked). */
    JavaOnlyMap ask(Integer result) {
        JsPromise p = new JsPromise();
        pt.requestPermission(JavaOnlyArray.of(RECORD_AUDIO), p);
        // A null result skips the answer, for a permission already granted, which resolves at
        // once; the value is read without await.
        if (result != null) com.priratra.globallibs.permission.PermissionToolTest.answer(act, RECORD_AUDIO, result);
        return (JavaOnlyMap) p.value;
    }

    @Test
    public void requestAnswersDeniedNeverOrGrantedAndOpensSettings() throws Exception {
        JsHost js = new JsHost();
        // Resumes the host with act, so the module has an activity to ask from.
        js.context.onHostResume(act);
        pt = js.module("PermissionTool");
        // With a rationale still to show, the denial is not final: code 201 and no permissions
        // list.
        shadowOf(act.getPackageManager()).setShouldShowRequestPermissionRationale(RECORD_AUDIO, true);
        JavaOnlyMap r = ask(PERMISSION_DENIED);
        assertEquals(false, r.getBoolean("ret"));
        assertEquals("201", r.getString("code"));
        assertFalse(r.hasKey("permissions"));

        // Without a rationale the denial is final: code 202 with the denied permissions.
        shadowOf(act.getPackageManager()).setShouldShowRequestPermissionRationale(RECORD_AUDIO, false);
        r = ask(PERMISSION_DENIED);
        assertEquals("202", r.getString("code"));
        assertEquals(JavaOnlyArray.of(RECORD_AUDIO), r.getArray("permissions"));
        pt.startPermissionActivity(new JsPromise());
        assertEquals("package:com.velritec.voicer", shadowOf(act).getNextStartedActivity().getDataString());

        assertEquals(true, ask(PERMISSION_GRANTED).getBoolean("ret"));
        // Granted above, so no system answer is needed.
        assertEquals(JavaOnlyArray.of(RECORD_AUDIO), ask(null).getArray("permissions"));
    }
}
