/*
 * Decides at launch whether the privacy confirmation must be shown before MainActivity. An
 * instance that is not the task root closes at once. If hasAgreePrivacy finds the agreement key,
 * MainActivity starts directly; otherwise PrivacyConfirm shows the storage and microphone items
 * and starts MainActivity from its callback. Every path finishes this activity.
 */
package com.velritec.voicer;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.priratra.globallibs.AppInfo;
import com.priratra.globallibs.ui.dialog.PrivacyConfirm;
import com.priratra.globallibs.ui.dialog.fulldialog.PermissionItem;
import com.reactnativecommunity.asyncstorage.ReactDatabaseSupplier;

public class LaunchActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 不是第一个 finish
        if(!isTaskRoot()){
            finish();
            return;
        }

        // 是否同意
        if (hasAgreePrivacy()){
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }

        PermissionItem sdcard = PermissionItem.sdcard;
        sdcard.setTitle("读取和写入SD卡");
        sdcard.setTip("读取本地文件及导出文件，保存编辑好的文件。");
        PermissionItem[] tips = {
                sdcard,
                PermissionItem.microphone,
        };
        // The callback ignores result, so MainActivity starts whatever result holds.
        PrivacyConfirm.showActivity(this, tips, R.mipmap.ic_launcher, result -> {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        });
    }

    //用于获取用户是否已经勾选隐私选项
    public boolean hasAgreePrivacy() {
        ReactDatabaseSupplier data =  ReactDatabaseSupplier.getInstance(AppInfo.appContext);
        String [] cols = {"key", "value"};
        String [] selpms = {"USERPROTOCOLACCEPTKEY"};
        // Reads the SQLite table behind React Native AsyncStorage. Any row with this key counts as
        // agreement, and its value is not read.
        Cursor cursor = data.get().query("catalystLocalStorage",cols,"key in (?)", selpms, null, null,null);
        if (cursor.moveToFirst()){
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }
}
