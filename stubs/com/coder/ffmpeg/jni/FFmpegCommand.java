// Stand-in for the FFmpeg library's (com.coder.ffmpeg) FFmpegCommand: hands on to Debian's ffmpeg and ffprobe.
// getMediaInfo masks follow the library's numbering: 0 duration (ms), 1 width, 2 height, 3 video bit rate (bit/s),
// 4 fps, 5 channels, 6 sample rate (Hz), 7 audio bit rate (bit/s); -1 where the file has no such value.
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
    // The stream and the entry ffprobe shows for each mask.
    private static final String[] ENTRIES = {"a:0 format=duration", "v:0 stream=width", "v:0 stream=height",
            "v:0 stream=bit_rate", "v:0 stream=avg_frame_rate", "a:0 stream=channels", "a:0 stream=sample_rate",
            "a:0 stream=bit_rate"};
    private static boolean debug;

    /** When on, every line ffmpeg prints is logged. */
    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    public static int getMediaInfo(String path, int mask) {
        if (mask < 0 || mask >= ENTRIES.length) return -1;
        try {
            String[] entry = ENTRIES[mask].split(" ");
            Process p = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", entry[0], "-show_entries",
                    entry[1], "-of", "default=nw=1:nk=1", path).redirectErrorStream(true).start();
            // a frame rate comes as a fraction, such as 30000/1001
            String[] out = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine().trim().split("/");
            p.waitFor();
            double value = Double.parseDouble(out[0]) / (out.length > 1 ? Double.parseDouble(out[1]) : 1);
            return (int) (value * (mask == 0 ? 1000 : 1));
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
