/*
 * Small dialog helpers: closing a dialog only if it is showing, and focusing an input with the
 * cursor at the end and the soft keyboard requested.
 */
package com.priratra.globallibs.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Small view helpers shared by the dialogs.
 */
public class UIUtil {

    public static void closeDialog(Dialog dialog) {
        // Accepts null, so callers can pass a dialog that was never created.
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    /**
     * 输入框获得焦点，光标放在末尾，并弹出键盘
     */
    public static void focusEditText(EditText editText) {
        editText.requestFocus();
        editText.setSelection(editText.getText().length());
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }
}
