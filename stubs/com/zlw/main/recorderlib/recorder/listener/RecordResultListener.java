// Stand-in for the recorder library's (com.zlw.main:recorderlib) result listener.
package com.zlw.main.recorderlib.recorder.listener;

import java.io.File;

public interface RecordResultListener {
    /** The finished recording, on the main thread. */
    void onResult(File result);
}
