/*
 * Asks for storage access at runtime and reports the outcome through one pending RequestListener
 * kept in a static field. Each request method answers at once when the API level is below 23 or
 * the access is already held. Otherwise it stores the listener and starts a system permission
 * request, or on API 30 and up shows ScopeStorageDialog and then opens the all-files-access
 * settings screen. The host activity must forward its results to onRequestPermissionsResult and
 * onActivityResult_ManageStorage. These match the request code, re-check the current grant state,
 * call the pending listener and then clear it.
 */
package com.priratra.globallibs.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.priratra.globallibs.AppInfo;
import com.priratra.globallibs.listener.IDialogListener;
import com.priratra.globallibs.ui.dialog.ScopeStorageDialog;

public class PermissionTool {

    /**
     * Request code shared by the all-files settings screen on API 30 and up and by the read/write
     * runtime request on API 23 to 29. Each arrives in a different result callback.
     */
    private static final int REQ_ManageStorage_PERMISSION = 21289;

    /**
     * Gets true when the requested access is held, and false when it is refused or cancelled.
     */
    public interface RequestListener {
        void onResult(boolean result);
    }

    /**
     * Listener of the request in flight. It is set before a system request starts, and the result
     * handlers call it and reset it to null. A later request overwrites it, so only the latest
     * caller is answered.
     */
    private static RequestListener pListener;
    /**
     * Used both by requestStorage and by request for any permission array, so
     * onRequestPermissionsResult treats all of their results alike.
     */
    public final static int StorageRequestCode = 21290;

    /**
     * 存储读写权限
     */
    public final static String[] StoragePermission = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * 请求存储权限
     */
    public static void requestStorage(AppCompatActivity activity, RequestListener listener) {
        // Below API 23 permissions are granted at install time, so no runtime request is made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            listener.onResult(true);
            return;
        }
        if (check(StoragePermission)) {
            listener.onResult(true);
            return;
        }
        // Stored only when a system request really starts; onRequestPermissionsResult answers it
        // later.
        pListener = listener;
        activity.requestPermissions(StoragePermission, StorageRequestCode);
    }

    public static void request(AppCompatActivity activity, String[] str, RequestListener listener) {
        // 小于23的直接视为已授权
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            listener.onResult(true);
            return;
        }
        if (check(str)) {
            listener.onResult(true);
            return;
        }
        pListener = listener;
        activity.requestPermissions(str, StorageRequestCode);
    }

    /**
     * Returns true only if every entry is granted to AppInfo.appContext, so no activity is needed.
     * An empty array skips the loop and yields true. For example, with READ and WRITE where WRITE
     * is denied, the second pass returns false.
     */
    public static boolean check(String[] check) {
        // 小于23的直接视为已授权
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        for (int i = 0; i < check.length; i++) {
            int permiss = AppInfo.appContext.checkSelfPermission(check[i]);
            if (permiss != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 检查是否有访问文件夹权限
     */
    public static boolean hasManageStorage(AppCompatActivity activity) {
        // From API 30 only the all-files-access state counts; the READ and WRITE permissions are
        // not consulted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {
                return true;
            }
            return false;
        }
        // On API 23 to 29 both READ_EXTERNAL_STORAGE and WRITE_EXTERNAL_STORAGE must be granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * 请求访问文件夹权限
     */
    public static void requestManageStorage(AppCompatActivity activity, RequestListener listener) {
        // Stored before any branch, even where the answer is given directly, so the result
        // handlers can reach it after the settings screen or permission dialog returns.
        pListener = listener;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {//判断是否有访问所有文件的权限
                listener.onResult(true);
            } else {
                // The explanation dialog comes first. Only OK goes on to the settings screen, and
                // Cancel answers false at once.
                ScopeStorageDialog.show(activity, new IDialogListener() {
                    @Override
                    public void onCancel() {
                        ScopeStorageDialog.hide();
                        listener.onResult(false);
                    }

                    @Override
                    public void onOK() {
                        ScopeStorageDialog.hide();
                        __requestManageStorage(activity);
                    }
                });
            }
            return;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                listener.onResult(true);
            } else {
                // On API 23 to 29 both permissions are requested under
                // REQ_ManageStorage_PERMISSION. onRequestPermissionsResult re-checks them and
                // answers.
                ActivityCompat.requestPermissions(activity, new String[]{
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQ_ManageStorage_PERMISSION);
            }
            return;
        }
        // 小于Android M 的版本直接返回true
        listener.onResult(true);
        return;
    }

    /**
     * Opens the all-files-access page for this package, built from AppInfo.pkgName. If that intent
     * cannot be started, it falls back to the general all-files-access list without package data.
     * Either way the result returns to onActivityResult_ManageStorage under
     * REQ_ManageStorage_PERMISSION.
     */
    private static void __requestManageStorage(AppCompatActivity activity) {
        try {
            //R
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse(String.format("package:%s", AppInfo.pkgName)));
            activity.startActivityForResult(intent, REQ_ManageStorage_PERMISSION);
        } catch (Exception e) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
            activity.startActivityForResult(intent, REQ_ManageStorage_PERMISSION);
        }
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode,
                                                  @NonNull String[] permissions,
                                                  @NonNull int[] grantResults) {
        // Without a pending listener the result is not ours to answer and is ignored.
        if (pListener == null) return;
        if (requestCode == PermissionTool.StorageRequestCode) {
            // Re-checks the current grant state of the returned permissions instead of reading
            // grantResults. An interrupted request returns none and counts as refused.
            if (permissions.length > 0 && PermissionTool.check(permissions)) {
                pListener.onResult(true);
            } else {
                pListener.onResult(false);
            }
            pListener = null;
            return;
        }
        // Result of the read/write request started by requestManageStorage on API 23 to 29. It is
        // decided the same way, by re-checking the returned permissions.
        if (requestCode == REQ_ManageStorage_PERMISSION) {
            if (permissions.length > 0 && PermissionTool.check(permissions)) {
                pListener.onResult(true);
            } else {
                pListener.onResult(false);
            }
            pListener = null;
            return;
        }
    }

    public static void onActivityResult_ManageStorage(Activity activity, int requestCode,
                                                      int resultCode, @Nullable Intent data) {
        // Only results arriving while a request is pending are handled.
        if (pListener == null) return;
        // The settings screen's resultCode is not used; the current all-files-access state alone
        // decides.
        if (requestCode == REQ_ManageStorage_PERMISSION
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {
                pListener.onResult(true);
            } else {
                pListener.onResult(false);
            }
            pListener = null;
            return;
        }
    }
}
