/*
 * Lets any screen extending it receive file-picker and permission answers: each callback first
 * runs the platform handling, then passes the same arguments to the library's static handler.
 */
package com.priratra.globallibs.base;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.priratra.globallibs.permission.PermissionTool;
import com.priratra.globallibs.ui.dialog.FilePickerDialog;

/**
 * 库的活动基类：把活动结果交给 FilePickerDialog，把权限结果交给 PermissionTool。
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every request code reaches this handler, not only the picker's.
        FilePickerDialog.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionTool.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }
}
