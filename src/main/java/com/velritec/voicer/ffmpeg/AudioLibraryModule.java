/*
 * Bridges FFmpegCommand to JavaScript as the module "AudioLibrary". GetMediaInfo and setDebug call
 * it directly, while RunCmd runs a command on a new thread with this module as its
 * IFFmpegCallBack. Each callback builds a map whose eventName names that callback and sends it
 * through emitEvent. JavaScript therefore listens to the single "AudioLibrary_Event" and tells the
 * events apart by eventName.
 */
package com.velritec.voicer.ffmpeg;

import com.coder.ffmpeg.call.IFFmpegCallBack;
import com.coder.ffmpeg.jni.FFmpegCommand;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class AudioLibraryModule extends ReactContextBaseJavaModule implements IFFmpegCallBack {
    private final ReactApplicationContext reactContext;

    public AudioLibraryModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @ReactMethod
    public void GetMediaInfo(String fpath, int mask, Promise promise) {
        int ts = FFmpegCommand.getMediaInfo(fpath, mask);
        // Resolves with the integer that FFmpegCommand returns for this path and mask; the call
        // completes before the promise is answered.
        promise.resolve(ts);
    }

    @ReactMethod
    public void setDebug(Boolean isdebug) {
        FFmpegCommand.setDebug(isdebug);
    }

    @ReactMethod
    public void RunCmd(String cmd) {
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                // The command is split on single spaces: "-i a.mp3 b.wav" gives three arguments,
                // an argument containing a space cannot be passed, and two spaces in a row give an
                // empty argument.
                FFmpegCommand.runCmd(cmd.split(" "), AudioLibraryModule.this);
            }
        });
        // Each RunCmd call gets its own thread, and no reference to it is kept.
        th.start();
    }

    @Override
    public String getName() {
        return "AudioLibrary";
    }

    @Override
    public void onStart() {
        WritableMap map = Arguments.createMap();
        map.putString("eventName", "onStart");
        emitEvent(map);
    }

    @Override
    public void onProgress(int progress, long pts) {
        WritableMap map = Arguments.createMap();
        map.putString("eventName", "onProgress");
        // Progress and pts are sent as strings, so 42 becomes "42", while onError sends errorCode
        // as a number.
        map.putString("progress", ""+progress);
        map.putString("pts", ""+pts);
        emitEvent(map);
    }

    @Override
    public void onCancel() {
        WritableMap map = Arguments.createMap();
        map.putString("eventName", "onCancel");
        emitEvent(map);
    }

    @Override
    public void onComplete() {
        WritableMap map = Arguments.createMap();
        map.putString("eventName", "onComplete");
        emitEvent(map);
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        WritableMap map = Arguments.createMap();
        map.putString("eventName", "onError");
        map.putInt("errorCode", errorCode);
        map.putString("errorMsg", errorMsg);
        emitEvent(map);
    }

    public void emitEvent(WritableMap params) {
        reactContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
        .emit("AudioLibrary_Event", params);
    }
}
