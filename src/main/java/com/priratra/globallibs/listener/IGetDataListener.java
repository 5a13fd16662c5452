package com.priratra.globallibs.listener;

/**
 * Answer of an asynchronous data request: the data, or the reason it failed.
 */
public interface IGetDataListener<T> {
    void onSuccess(T dataObj);

    void onFailure(Object reasonObj);
}
