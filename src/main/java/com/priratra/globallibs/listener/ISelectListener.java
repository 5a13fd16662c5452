package com.priratra.globallibs.listener;

/**
 * A value chosen in a dialog, or the dialog cancelled.
 */
public interface ISelectListener<T> {
    void onOK(T value);

    void onCancel();
}
