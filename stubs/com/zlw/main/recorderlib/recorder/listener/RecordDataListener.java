// Stand-in for the recorder library's (com.zlw.main:recorderlib) data listener.
package com.zlw.main.recorderlib.recorder.listener;

public interface RecordDataListener {
    /** Each chunk of PCM read while recording, on the recording thread. */
    void onData(byte[] data);
}
