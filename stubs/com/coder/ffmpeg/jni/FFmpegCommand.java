// Stand-in for the FFmpeg library's (com.coder.ffmpeg) FFmpegCommand: hands on to Debian's ffmpeg and ffprobe.
// getMediaInfo masks: 0 duration (ms), 1 bit rate (bit/s), 2 sample rate (Hz), 3 channels; -1 when unknown.
package com.coder.ffmpeg.jni;

import android.util.Log;

import com.coder.ffmpeg.call.IFFmpegCallBack;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpegCommand {
    private static final String TAG = "FFmpegCommand";
    private static final String[] ENTRIES = {"format=duration", "format=bit_rate", "stream=sample_rate", "stream=channels"};
    private static boolean debug;

    /** When on, every line ffmpeg prints is logged. */
    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    public static int getMediaInfo(String path, int mask) {
        if (mask < 0 || mask >= ENTRIES.length) return -1;
        try {
            Process p = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "a:0", "-show_entries",
                    ENTRIES[mask], "-of", "default=nw=1:nk=1", path).redirectErrorStream(true).start();
            String out = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
            p.waitFor();
            return (int) (Double.parseDouble(out.trim()) * (mask == 0 ? 1000 : 1));
        } catch (Exception e) {
            return -1;
        }
    }

    /** Runs the command (a leading "ffmpeg" word is optional) and waits for it, reporting to the callback. */
    public static void runCmd(String[] cmd, IFFmpegCallBack callBack) {
        List<String> args = new ArrayList<>(Arrays.asList("ffmpeg", "-hide_banner", "-nostdin", "-nostats", "-progress", "pipe:1"));
        args.addAll(Arrays.asList(cmd).subList(cmd.length > 0 && cmd[0].equals("ffmpeg") ? 1 : 0, cmd.length));
        int in = args.indexOf("-i");
        int duration = in > 0 && in + 1 < args.size() ? getMediaInfo(args.get(in + 1), 0) : -1;
        callBack.onStart();
        try {
            Process p = new ProcessBuilder(args).redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line, msg = "";
            while ((line = reader.readLine()) != null) {
                if (debug) Log.d(TAG, line);
                if (line.startsWith("out_time_us=") && !line.endsWith("N/A")) {
                    long ms = Long.parseLong(line.substring(12)) / 1000;
                    callBack.onProgress(duration > 0 ? (int) Math.min(100, ms * 100 / duration) : 0, ms);
                } else if (!line.matches("\\w+=.*")) {
                    // Lines other than -progress's key=value ones are ffmpeg's log; the last one tells an error.
                    msg = line;
                }
            }
            int code = p.waitFor();
            if (code == 0) callBack.onComplete();
            else callBack.onError(code, msg);
        } catch (Exception e) {
            callBack.onError(-1, e.toString());
        }
    }
}
