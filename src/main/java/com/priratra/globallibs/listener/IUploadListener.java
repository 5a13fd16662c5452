package com.priratra.globallibs.listener;

/**
 * Answer of one upload: the stored object's URL.
 */
public interface IUploadListener {
    void onSuccess(String url);

    void onFailure(Object errObj);
}
