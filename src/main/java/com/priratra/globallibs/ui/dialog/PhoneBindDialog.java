/*
 * Shows a non-cancelable dialog where the user enters a phone number and requests an SMS code
 * through MainMgr, then submits phone and code to bind them. A single shared instance is created
 * lazily, but each showDialog call builds a fresh dialog, so no input carries over. If either
 * request fails, the dialog closes and reports the reason; cancel closes it and reports onCancel.
 */
package com.priratra.globallibs.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.priratra.globallibs.R;
import com.priratra.globallibs.business.MainMgr;
import com.priratra.globallibs.listener.IDialogListener;
import com.priratra.globallibs.listener.IGetDataListener;

/**
 * Binds a phone number to the logged-in user: phone, send code, code, bind.
 */
public class PhoneBindDialog {
    private static PhoneBindDialog _instance;

    public static PhoneBindDialog getInstance() {
        if (_instance == null) {
            _instance = new PhoneBindDialog();
        }
        return _instance;
    }

    /**
     * onOK once bound, onCancel when closed, onFailed with the server's error (the dialog closes).
     */
    public void showDialog(Activity activity, IDialogListener listener) {
        AlertDialog dialog = new AlertDialog.Builder(activity).setView(R.layout.dialog_phone_bind).setCancelable(false).create();
        // show() must come before findViewById, because an AlertDialog's content view is installed
        // only when it is shown.
        dialog.show();
        EditText edt_phone = dialog.findViewById(R.id.edt_phone);
        EditText edt_code = dialog.findViewById(R.id.edt_code);

        dialog.findViewById(R.id.tv_send_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Phone text is read at click time. A successful send changes nothing on screen;
                // the user then types the code into edt_code.
                MainMgr.getInstance().getSmsCode(edt_phone.getText().toString(), new IGetDataListener<String>() {
                    @Override
                    public void onSuccess(String vcode) {
                    }

                    @Override
                    public void onFailure(Object reasonObj) {
                        dialog.dismiss();
                        listener.onFailed(reasonObj);
                    }
                });
            }
        });
        dialog.findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is raw, so the result object is ignored and only success matters.
                MainMgr.getInstance().bindPhone(edt_phone.getText().toString(), edt_code.getText().toString(), new IGetDataListener() {
                    @Override
                    public void onSuccess(Object dataObj) {
                        dialog.dismiss();
                        listener.onOK();
                    }

                    @Override
                    public void onFailure(Object reasonObj) {
                        dialog.dismiss();
                        listener.onFailed(reasonObj);
                    }
                });
            }
        });
        dialog.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.onCancel();
            }
        });
    }
}
