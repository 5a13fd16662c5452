package com.priratra.globallibs.listener;

/**
 * Implemented by an application that shows an opening ad.
 */
public interface IOpenAdListener {
    void addAdCompleteListener(IOpenAdCompleteListener listener);
}
