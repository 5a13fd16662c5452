/*
 * Shows a text input dialog with a title, prefilled text and OK/Cancel buttons. It reports the
 * entered text or a cancel to an ISelectListener. A new dialog is built on each call, and the
 * shared instance holds no state.
 */
package com.priratra.globallibs.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.priratra.globallibs.R;
import com.priratra.globallibs.listener.ISelectListener;
import com.priratra.globallibs.misc.DisplayUtils;
import com.priratra.globallibs.ui.UIUtil;

public class InputDialog {
    private static InputDialog instance;

    public static InputDialog getInstance() {
        if (instance == null) {
            instance = new InputDialog();
        }
        return instance;
    }

    /**
     * 展示本类弹窗,可以外边调用,传递activity,listener进来,展示弹窗
     */
    public void showDialog(final Activity currentActivity, int title_id, String origin, final ISelectListener<String> listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity, R.style.MyDialog);
        builder.setView(R.layout.dialog_input);
        AlertDialog dialog = builder.create();
        // show comes before the window and view lookups, because the layout given to setView
        // exists only once the dialog has been created and shown.
        dialog.show();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Worked example: a 1080 px screen gives 1080 × 0.86 = 928.8, which is cut to 928 px.
        lp.width = (int) (DisplayUtils.getScreenWidth(currentActivity) * 0.86); //填屏幕的百分比， int的强制类型转换
        window.setAttributes(lp);

        TextView txt_title = dialog.findViewById(R.id.txt_title);
        // An id of 0 or less keeps the title from the layout.
        if (title_id > 0) {
            txt_title.setText(title_id);
        }

        TextView tv_ok = dialog.findViewById(R.id.tv_ok);
        TextView tv_cancel = dialog.findViewById(R.id.tv_cancel);

        EditText edt_title = dialog.findViewById(R.id.txt_input);
        edt_title.setText(origin);
        UIUtil.focusEditText(edt_title);


        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the text is read. The listener gets the string exactly
                // as typed, which may be empty.
                UIUtil.closeDialog(dialog);
                String edtStr = edt_title.getText().toString();
                listener.onOK(edtStr);
            }
        });
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIUtil.closeDialog(dialog);
                listener.onCancel();
            }
        });
    }
}
