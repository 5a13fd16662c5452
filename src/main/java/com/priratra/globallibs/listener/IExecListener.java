package com.priratra.globallibs.listener;

/**
 * Answer of a step that runs in the background; callers that only wait for success pass a lambda.
 */
public interface IExecListener<T> {
    void onSuccess(T dataObj);

    default void onFailure(Object reasonObj) {
    }
}
