// Stand-in for the XXPermissions library (com.hjq.permissions): a small replacement over the
// platform's permission API and the activity's ActivityResultRegistry.
package com.hjq.permissions;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Requests runtime permissions for an activity (a ComponentActivity). All already granted answers
 * at once; otherwise the system is asked and the granted and denied ones are reported.
 */
public class XXPermissions {
    private final Activity activity;
    private String[] permissions;

    private XXPermissions(Activity activity) {
        this.activity = activity;
    }

    public static XXPermissions with(Activity activity) {
        return new XXPermissions(activity);
    }

    public XXPermissions permission(String[] permissions) {
        this.permissions = permissions;
        return this;
    }

    public void request(OnPermissionCallback callback) {
        boolean all = true;
        for (String p : permissions) {
            all &= ContextCompat.checkSelfPermission(activity, p) == PackageManager.PERMISSION_GRANTED;
        }
        if (all) {
            callback.onGranted(Arrays.asList(permissions), true);
            return;
        }
        final ActivityResultLauncher<String[]>[] launcher = new ActivityResultLauncher[1];
        launcher[0] = ((ComponentActivity) activity).getActivityResultRegistry().register("XXPermissions#" + hashCode(),
                new ActivityResultContracts.RequestMultiplePermissions(), new ActivityResultCallback<Map<String, Boolean>>() {
                    @Override
                    public void onActivityResult(Map<String, Boolean> result) {
                        launcher[0].unregister();
                        List<String> granted = new ArrayList<>();
                        List<String> denied = new ArrayList<>();
                        boolean never = false;
                        for (String p : permissions) {
                            if (Boolean.TRUE.equals(result.get(p))) {
                                granted.add(p);
                            } else {
                                denied.add(p);
                                // Denied and no rationale to show: the system will not ask again.
                                never |= !ActivityCompat.shouldShowRequestPermissionRationale(activity, p);
                            }
                        }
                        if (!granted.isEmpty()) callback.onGranted(granted, denied.isEmpty());
                        if (!denied.isEmpty()) callback.onDenied(denied, never);
                    }
                });
        launcher[0].launch(permissions);
    }

    /**
     * Opens the app's settings page, where the permissions can be granted by hand.
     */
    public static void startPermissionActivity(Activity activity, List<String> permissions) {
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null)));
    }
}
