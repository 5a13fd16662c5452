// Stand-in for the recorder library's (com.zlw.main:recorderlib) RecordHelper: only its RecordState.
package com.zlw.main.recorderlib.recorder;

public class RecordHelper {
    public enum RecordState {
        IDLE, RECORDING, PAUSE, FINISH
    }
}
