/*
 * Shows a two-item list dialog and reports the tapped index to the listener: 0 for in-app and 1
 * for system, matching the order of items. The dialog is kept in a static field so hide can close
 * it from elsewhere.
 */
package com.priratra.globallibs.ui.dialog.filepicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.priratra.globallibs.R;
import com.priratra.globallibs.listener.ISelectListener;
import com.priratra.globallibs.ui.UIUtil;

/**
 * Asks where to pick from: 0 the in-app file list, 1 the system document picker.
 */
public class FileChooser {
    private static AlertDialog dialog;

    public static void show(Activity activity, ISelectListener<Integer> listener) {
        String[] items = {activity.getString(R.string.filepicker_inapp), activity.getString(R.string.filepicker_system)};
        dialog = new AlertDialog.Builder(activity, R.style.MyDialog)
                .setTitle(R.string.filepicker_choose)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // which is the position in items. An item tap also closes the list by
                        // itself.
                        listener.onOK(which);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Only back or an outside touch reaches here. An item tap dismisses without
                    // calling onCancel.
                    @Override
                    public void onCancel(DialogInterface d) {
                        listener.onCancel();
                    }
                })
                .show();
    }

    public static void hide() {
        UIUtil.closeDialog(dialog);
        dialog = null;
    }
}
