/*
 * Handles the root-directory folder grant. It reports whether the grant is needed (Android 11+)
 * and whether it is held, and starts the picker with REQUEST_CODE. In onActivityResult it persists
 * the returned URI and then checks the grant again.
 */
package com.priratra.globallibs.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.velritec.voicer.storage.fileUriUtils;

/**
 * 外部存储根目录的文件夹授权：用于读取微信、QQ 等其它应用目录。
 */
public class FilePickerPermission {
    /**
     * The caller's onActivityResult must pass this code through so the result is recognised here.
     */
    public final static int REQUEST_CODE = 11289;

    /**
     * Android 11 起其它应用的目录只能通过根目录授权读取
     */
    public static boolean needRootStoragePermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    public static boolean hasRootStoragePermission(Context context) {
        return fileUriUtils.isGrantForRoot(context);
    }

    public static void requestRootStoragePermission(Activity activity) {
        fileUriUtils.startForRoot(activity, REQUEST_CODE);
    }

    /**
     * 保存选择器返回的授权，返回现在是否拥有根目录权限；其它请求码返回 false
     */
    public static boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) return false;
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            // Persisting keeps the grant across restarts. The mode flags passed may contain only
            // the read and write bits, so the picker's other flags are masked off.
            activity.getContentResolver().takePersistableUriPermission(data.getData(),
                    data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        }
        // This is checked even on cancel or empty data, so a grant held from before still returns
        // true.
        return hasRootStoragePermission(activity);
    }
}
