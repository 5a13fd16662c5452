/*
 * Runs commands through the AudioLibrary module and checks the events it sends. A generated
 * two-second WAV converted to MP3 must report start, progress reaching 100 and completion without
 * logging, and media info queries must read back the WAV's values. A command with a missing input
 * must end in an error event whose message debug mode also logs.
 */
package com.velritec.voicer.ffmpeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.ReadableMap;
import com.velritec.testing.JsHost;
import com.velritec.testing.JsPromise;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioLibraryModuleTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The events of one command, once it ended. */
    static List<ReadableMap> run(JsHost js, String cmd) throws Exception {
        js.<AudioLibraryModule>module("AudioLibrary").RunCmd(cmd);
        // Polls up to 2000 times at 10 ms, about 20 s, until the last event is onComplete or
        // onError.
        for (int i = 0; i < 2000; i++) {
            List<ReadableMap> ev = js.events("AudioLibrary_Event");
            String last = ev.isEmpty() ? "" : ev.get(ev.size() - 1).getString("eventName");
            if (last.equals("onComplete") || last.equals("onError")) return ev;
            Thread.sleep(10);
        }
        throw new AssertionError("command did not end");
    }

    @Test
    public void convertsWavToMp3() throws Exception {
        // 2 s of a tone, 8 kHz 16-bit mono
        ByteBuffer b = ByteBuffer.allocate(44 + 32000).order(ByteOrder.LITTLE_ENDIAN);
        // Header numbers: the byte rate is 16000 = 8000 Hz × 2 bytes, block align is 2, and the
        // RIFF size 36 + 32000 is the file length less 8; the 32000 data bytes are 16000 samples,
        // 2 s at 8 kHz.
        b.put("RIFF".getBytes()).putInt(36 + 32000).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(32000);
        for (int i = 0; i < 16000; i++) b.putShort((short) (8000 * Math.sin(i * 0.3)));
        File wav = tmp.newFile("in.wav"), mp3 = new File(tmp.getRoot(), "out.mp3");
        Files.write(wav.toPath(), b.array());

        JsHost js = new JsHost();
        AudioLibraryModule lib = js.module("AudioLibrary");
        lib.setDebug(false);
        // The logs are cleared after debug is turned off, so the emptiness check below sees only
        // this command's output.
        ShadowLog.clear();
        List<ReadableMap> ev = run(js, "ffmpeg -i " + wav + " " + mp3);
        assertEquals("onStart", ev.get(0).getString("eventName"));
        // The last event is onComplete, so the one before it is the final progress.
        ReadableMap progress = ev.get(ev.size() - 2);
        assertEquals("onProgress", progress.getString("eventName"));
        assertEquals("100", progress.getString("progress"));
        assertTrue(Long.parseLong(progress.getString("pts")) >= 2000);
        assertTrue(mp3.length() > 0);
        assertTrue(ShadowLog.getLogsForTag("FFmpegCommand").isEmpty());

        String info = "";
        for (int mask : new int[]{0, 1, 5, 6}) {
            JsPromise p = new JsPromise();
            // The value is read without await, so the result must already be set by the time
            // GetMediaInfo returns.
            lib.GetMediaInfo(wav.getPath(), mask, p);
            info += p.value + " ";
        }
        // duration, width (none in a WAV), channels, sample rate
        assertEquals("2000 -1 1 8000 ", info);
    }

    @Test
    public void failingCommandReportsError() throws Exception {
        JsHost js = new JsHost();
        js.<AudioLibraryModule>module("AudioLibrary").setDebug(true);
        ShadowLog.clear();
        // The input does not exist, and the command has no leading ffmpeg word.
        List<ReadableMap> ev = run(js, "-i " + tmp.getRoot() + "/missing.wav " + tmp.getRoot() + "/out.mp3");
        ReadableMap err = ev.get(ev.size() - 1);
        assertEquals(1, err.getInt("errorCode"));
        assertTrue(err.getString("errorMsg"), err.getString("errorMsg").endsWith("missing.wav: No such file or directory"));
        // debug logs what ffmpeg prints
        assertEquals(err.getString("errorMsg"), ShadowLog.getLogsForTag("FFmpegCommand").get(0).msg);
    }
}
