package com.priratra.globallibs.listener;

import java.util.List;

/**
 * Answer of several uploads: the URLs in the order of the files, or the first failure.
 */
public interface IMultipleUploadListener {
    void onSuccess(List<String> urls);

    void onFailure(Object errObj);
}
