/*
 * Exposes one shared RecordManager to JavaScript as start, pause, resume and stop calls that
 * return promises. init registers the listeners that store the finished file path and turn
 * recorded data into throttled progress events. Each control method installs a new state listener
 * that settles its own promise when the recorder reaches the matching state. NotificationService
 * keeps a foreground notification running from start to stop.
 */
package com.velritec.libs;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.priratra.globallibs.AppInfo;
import com.priratra.globallibs.AppUtil;
import com.zlw.main.recorderlib.RecordManager;
import com.zlw.main.recorderlib.recorder.RecordHelper;
import com.zlw.main.recorderlib.recorder.listener.RecordDataListener;
import com.zlw.main.recorderlib.recorder.listener.RecordResultListener;
import com.zlw.main.recorderlib.recorder.listener.RecordStateListener;

import java.io.File;

public final class RNAudioRecorderModule extends ReactContextBaseJavaModule {
    private final ReactApplicationContext reactContext;
    /**
     * Makes repeated init calls from JavaScript return without initializing RecordManager again.
     */
    private boolean isInited;
    /**
     * Absolute path of the last finished recording; null until the result listener first fires.
     */
    private String filePath;
    private long startTime;
    /**
     * Volatile so the value reset in startRecorder is visible to whichever thread runs onData.
     */
    private volatile long lastSendTime = 0;

    public RNAudioRecorderModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "RNAudioRecorderModule";
    }


    @ReactMethod
    public final void init() {
        if (isInited) return;

        RecordManager.getInstance().init(AppInfo.application, AppUtil.isDebug());

        RecordManager.getInstance().setRecordResultListener(new RecordResultListener() {
            @Override
            public void onResult(File result) {
                filePath = result.getAbsolutePath();
            }
        });

        RecordManager.getInstance().setRecordDataListener(new RecordDataListener() {
            @Override
            public void onData(byte[] data) {
                WritableMap params = Arguments.createMap();
                // Sends at most one progress event per second. Example: start at t=0 sets
                // lastSendTime to 0; data at 600 ms is dropped, data at 1005 ms sends "1005" and
                // moves lastSendTime to 1005.
                if (System.currentTimeMillis() - lastSendTime > 1000) {
                    lastSendTime = System.currentTimeMillis();
                    // Milliseconds since startTime, which only startRecorder sets, so the count
                    // keeps running across pause and resume.
                    params.putString("currentPosition", String.valueOf(System.currentTimeMillis() - startTime));
                    sendEvent("RNAudioRecorderModule-recordback", params);
                }
            }
        });

        isInited = true;
    }

    static void startRecordingBackground() {
        NotificationService.startService();
    }

    static void stopRecordingBackground() {
        NotificationService.stopService();
    }

    @ReactMethod
    public final void getFilePath(Promise promise) {
        // Resolves null when no recording has finished since init.
        promise.resolve(filePath);
    }

    @ReactMethod
    public final void startRecorder(String dir, ReadableMap audioSets, boolean meteringEnabled, Promise promise) {
        startRecordingBackground();

        RecordManager.getInstance().changeRecordDir(dir);
        RecordManager.getInstance().start();
        // Both are reset together, so the first progress event comes no earlier than one second
        // after start.
        lastSendTime = startTime = System.currentTimeMillis();
        RecordManager.getInstance().setRecordStateListener(new RecordStateListener() {
            @Override
            public void onStateChange(RecordHelper.RecordState state) {
                if (state == RecordHelper.RecordState.RECORDING) {
                    // Resolves with the given directory as a file URI, not the final file path;
                    // getFilePath returns that after stopping.
                    promise.resolve("file:///" + dir);
                }
            }

            @Override
            public void onError(String error) {
                promise.reject("1", error);
            }
        });
    }

    @ReactMethod
    public final void resumeRecorder(Promise promise) {
        // The recorder holds a single state listener, so this replaces the previous one and any
        // earlier promise stops receiving state changes.
        RecordManager.getInstance().setRecordStateListener(new RecordStateListener() {
            @Override
            public void onStateChange(RecordHelper.RecordState state) {
                if (state == RecordHelper.RecordState.RECORDING) {
                    promise.resolve(1);
                }
            }

            @Override
            public void onError(String error) {
                promise.reject("1", error);
            }
        });
        RecordManager.getInstance().resume();
    }

    @ReactMethod
    public final void pauseRecorder(Promise promise) {
        RecordManager.getInstance().setRecordStateListener(new RecordStateListener() {
            @Override
            public void onStateChange(RecordHelper.RecordState state) {
                if (state == RecordHelper.RecordState.PAUSE) {
                    promise.resolve(1);
                }
            }

            @Override
            public void onError(String error) {
                promise.reject("1", error);
            }
        });

        RecordManager.getInstance().pause();
    }

    @ReactMethod
    public final void stopRecorder(Promise promise) {
        RecordManager.getInstance().setRecordStateListener(new RecordStateListener() {
            @Override
            public void onStateChange(RecordHelper.RecordState state) {
                // Only FINISH resolves; other states reported to this listener leave the promise
                // pending.
                if (state == RecordHelper.RecordState.FINISH) {
                    promise.resolve(1);
                }
            }

            @Override
            public void onError(String error) {
                promise.reject("1", error);
            }
        });
        RecordManager.getInstance().stop();
        // The foreground service is stopped right after stop is requested, without waiting for
        // FINISH.
        stopRecordingBackground();
    }


    private void sendEvent(String eventName, WritableMap params) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }
}
