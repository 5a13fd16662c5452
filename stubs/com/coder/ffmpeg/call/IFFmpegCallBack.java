// Stand-in for the FFmpeg library's (com.coder.ffmpeg) command callback.
package com.coder.ffmpeg.call;

public interface IFFmpegCallBack {
    void onStart();

    /** progress in percent of the input's duration; pts is ffmpeg's reported output time in ms. */
    void onProgress(int progress, long pts);

    void onCancel();

    void onComplete();

    void onError(int errorCode, String errorMsg);
}
