package com.priratra.globallibs.listener;

/**
 * Answer of the SDK's sign-in and payment calls.
 */
public interface IPayLoginListener {
    void onSuccess(Object dataObj);

    void onCancel(Object dataObj);

    void onFailure(Object reasonObj);
}
