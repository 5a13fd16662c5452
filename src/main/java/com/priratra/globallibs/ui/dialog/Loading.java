package com.priratra.globallibs.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.widget.ProgressBar;

import com.priratra.globallibs.ui.UIUtil;

/**
 * One spinner over the activity while work runs; a new show replaces the previous one.
 */
public class Loading {
    private static Dialog dialog;

    public static void show(Activity activity) {
        hide();
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(new ProgressBar(activity));
        dialog.show();
    }

    public static void hide() {
        UIUtil.closeDialog(dialog);
        dialog = null;
    }
}
