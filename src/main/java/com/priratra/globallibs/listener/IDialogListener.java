package com.priratra.globallibs.listener;

/**
 * Buttons of a confirm dialog; onFailed is for dialogs whose action can fail.
 */
public interface IDialogListener {
    void onOK();

    void onCancel();

    default void onFailed(Object err) {
    }
}
