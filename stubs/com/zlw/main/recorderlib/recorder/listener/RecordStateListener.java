// Stand-in for the recorder library's (com.zlw.main:recorderlib) state listener.
package com.zlw.main.recorderlib.recorder.listener;

import com.zlw.main.recorderlib.recorder.RecordHelper;

public interface RecordStateListener {
    /** State changes and errors, on the main thread. */
    void onStateChange(RecordHelper.RecordState state);

    void onError(String error);
}
