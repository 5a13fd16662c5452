package com.priratra.globallibs.listener;

/**
 * Called once the opening ad has finished.
 */
public interface IOpenAdCompleteListener {
    void onAdComplete();
}
