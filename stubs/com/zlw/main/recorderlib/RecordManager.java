// Stand-in for the recorder library's (com.zlw.main:recorderlib) RecordManager: records 16 kHz mono
// 16-bit PCM through android.media.AudioRecord on its own thread into a new WAV file under the record dir.
package com.zlw.main.recorderlib;

import android.app.Application;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zlw.main.recorderlib.recorder.RecordHelper.RecordState;
import com.zlw.main.recorderlib.recorder.listener.RecordDataListener;
import com.zlw.main.recorderlib.recorder.listener.RecordResultListener;
import com.zlw.main.recorderlib.recorder.listener.RecordStateListener;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class RecordManager {
    private static final String TAG = "RecordManager";
    private static final int RATE = 16000;
    private static RecordManager _instance;
    private boolean showLog;
    private String recordDir;
    private volatile RecordState state = RecordState.IDLE;
    private volatile RecordResultListener resultListener;
    private volatile RecordDataListener dataListener;
    private volatile RecordStateListener stateListener;

    public static synchronized RecordManager getInstance() {
        if (_instance == null) _instance = new RecordManager();
        return _instance;
    }

    /**
     * Only the log flag is kept and the Application is ignored in this stub, unlike the library's
     * RecordManager, which keeps it as the context it uses to start its recording service.
     */
    public void init(Application app, boolean showLog) {
        this.showLog = showLog;
    }

    public void setRecordResultListener(RecordResultListener listener) {
        resultListener = listener;
    }

    public void setRecordDataListener(RecordDataListener listener) {
        dataListener = listener;
    }

    public void setRecordStateListener(RecordStateListener listener) {
        stateListener = listener;
    }

    public void changeRecordDir(String dir) {
        recordDir = dir;
    }

    public synchronized void start() {
        if (state != RecordState.IDLE) {
            notifyError("already recording");
            return;
        }
        state = RecordState.RECORDING;
        File file = new File(recordDir, "record_" + System.currentTimeMillis() + ".wav");
        new Thread(() -> record(file)).start();
    }

    public synchronized void pause() {
        change(RecordState.RECORDING, RecordState.PAUSE);
    }

    public synchronized void resume() {
        change(RecordState.PAUSE, RecordState.RECORDING);
    }

    /** Ends the recording thread, which then hands on the file and reports FINISH. */
    public synchronized void stop() {
        if (state == RecordState.RECORDING || state == RecordState.PAUSE) state = RecordState.FINISH;
        else notifyError("not recording");
    }

    private void change(RecordState from, RecordState to) {
        if (state != from) {
            notifyError("cannot go from " + state + " to " + to);
            return;
        }
        state = to;
        notifyState(to);
    }

    private void record(File file) {
        int size = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord rec = null;
        String error = null;
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            rec = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
            if (rec.getState() != AudioRecord.STATE_INITIALIZED) throw new IOException("AudioRecord not initialized");
            out.write(new byte[44]); // the WAV header, written once the length is known
            rec.startRecording();
            notifyState(RecordState.RECORDING);
            byte[] buf = new byte[size];
            while (state != RecordState.FINISH) {
                int n = rec.read(buf, 0, size);
                // Samples read while paused are dropped.
                if (n > 0 && state == RecordState.RECORDING) {
                    out.write(buf, 0, n);
                    RecordDataListener l = dataListener;
                    if (l != null) l.onData(Arrays.copyOf(buf, n));
                }
            }
            int len = (int) out.length() - 44;
            ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            h.put("RIFF".getBytes()).putInt(36 + len).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                    .putShort((short) 1).putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16)
                    .put("data".getBytes()).putInt(len);
            out.seek(0);
            out.write(h.array());
        } catch (Exception e) {
            error = e.toString();
        } finally {
            if (rec != null) rec.release();
            state = RecordState.IDLE;
        }
        // Reported once idle again, so a listener may start the next recording at once.
        if (error != null) {
            notifyError(error);
            return;
        }
        post(() -> {
            if (resultListener != null) resultListener.onResult(file);
        });
        notifyState(RecordState.FINISH);
    }

    private void notifyState(RecordState s) {
        if (showLog) Log.d(TAG, "state " + s);
        post(() -> {
            if (stateListener != null) stateListener.onStateChange(s);
        });
    }

    private void notifyError(String error) {
        Log.e(TAG, error);
        post(() -> {
            if (stateListener != null) stateListener.onError(error);
        });
    }

    /** Listeners hear states, errors and the result on the main thread. */
    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
