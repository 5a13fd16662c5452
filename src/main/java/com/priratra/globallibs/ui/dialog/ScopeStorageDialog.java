/*
 * Keeps at most one storage-permission explanation dialog in a static field, and show closes any
 * previous one. The buttons only forward to the listener without closing, so the caller decides
 * when to call hide.
 */
package com.priratra.globallibs.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;

import com.priratra.globallibs.R;
import com.priratra.globallibs.listener.IDialogListener;

/**
 * 说明"所有文件访问权限"的弹窗，确定和取消交给调用者（调用者自己 hide）。
 */
public class ScopeStorageDialog {
    private static Dialog dialog;

    public static void show(Activity activity, IDialogListener listener) {
        // Dismisses a dialog left from an earlier show, so two never stack.
        hide();
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_scope_storage);
        dialog.setCancelable(false);
        dialog.findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onOK();
            }
        });
        dialog.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancel();
            }
        });
        dialog.show();
    }

    public static void hide() {
        if (dialog == null) return;
        // Clearing the field lets hide be called again safely and drops the reference to the
        // activity.
        dialog.dismiss();
        dialog = null;
    }
}
