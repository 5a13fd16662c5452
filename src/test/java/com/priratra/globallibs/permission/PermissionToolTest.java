/*
 * Robolectric tests for PermissionTool's callbacks and its all-files storage flow. Each callback
 * result is appended to got. The system's answers are given by replying to the activity's
 * started-for-result intents instead of through a real dialog. The first test expects requests
 * that are denied, cancelled, granted and already held to report false, false, true and true in
 * that order. The second drives the manage-storage dialog's cancel and ok buttons and the settings
 * page it opens.
 */
package com.priratra.globallibs.permission;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.provider.Settings;

import com.priratra.globallibs.R;
import com.priratra.globallibs.base.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionToolTest {
    BaseActivity act = Robolectric.setupActivity(BaseActivity.class);
    List<Boolean> got = new ArrayList<>();

    /** The system's dialog answers the last request (and keeps a grant). */
    public static void answer(Activity act, String permission, int result) {
        // Granting on the shadow application makes later checks see the permission as held.
        if (result == PERMISSION_GRANTED) shadowOf(act.getApplication()).grantPermissions(permission);
        // The data intent carries the extras that the system's permission activity returns: the
        // names asked for and one result code per name.
        shadowOf(act).receiveResult(shadowOf(act).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{permission})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
    }

    void allFiles(int mode) {
        // The all-files switch is an app-op, so the test sets its mode for this app's uid and
        // package to steer hasManageStorage.
        shadowOf(act.getSystemService(AppOpsManager.class))
                .setMode("android:manage_external_storage", act.getApplicationInfo().uid, act.getPackageName(), mode);
    }

    @Test
    public void requestsAnswerAtOnceOrAfterForwardedResult() {
        PermissionTool.request(act, new String[]{RECORD_AUDIO}, got::add);
        // Nothing is reported until a result comes back.
        assertTrue(got.isEmpty());
        answer(act, RECORD_AUDIO, PERMISSION_DENIED);
        PermissionTool.request(act, new String[]{RECORD_AUDIO}, got::add); // interrupted: no names, no results
        // A cancelled result with no data reports false.
        shadowOf(act).receiveResult(shadowOf(act).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        PermissionTool.requestStorage(act, got::add);
        answer(act, PermissionTool.StoragePermission[0], PERMISSION_GRANTED);
        // The storage permission is already held, so this request reports true with no further
        // result.
        PermissionTool.request(act, PermissionTool.StoragePermission, got::add);
        assertEquals(Arrays.asList(false, false, true, true), got);
    }

    @Test
    public void manageStorageAsksThroughScopeStorageDialog() {
        ShadowEnvironment.addExternalDir("sd"); // read by isExternalStorageManager
        allFiles(AppOpsManager.MODE_ERRORED);
        assertFalse(PermissionTool.hasManageStorage(act));
        PermissionTool.requestManageStorage(act, got::add);
        // Cancel closes the dialog, and the listener gets false.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        PermissionTool.requestManageStorage(act, got::add);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        // Ok leaves the dialog for the system's all-files access settings page, which is started
        // for a result.
        ShadowActivity.IntentForResult req = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, req.intent.getAction());
        assertEquals("package:com.velritec.voicer", req.intent.getDataString());
        allFiles(AppOpsManager.MODE_ALLOWED); // switched on in that page
        // Coming back from that page with the switch on reports true.
        shadowOf(act).receiveResult(req.intent, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList(false, true), got);
    }
}
