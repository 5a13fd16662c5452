/*
 * Drives the audio recorder native module through JsHost. Robolectric's ShadowAudioRecord is fed
 * by a source that sleeps as long as real audio would take. The first test starts recording,
 * checks the foreground NotificationService started for it and waits for a position event. It then
 * pauses for a second, resumes and stops, and checks the written file's length against the elapsed
 * time. The second test expects a pause before start, and a folder that cannot be made, to reject
 * with code "1". The source is cleared after each test.
 */
package com.velritec.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.coder.ffmpeg.jni.FFmpegCommand;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.velritec.testing.JsHost;
import com.velritec.testing.JsPromise;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RNAudioRecorderModuleTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void clearSource() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void recordsWithNotificationUntilStop() throws Exception {
        // A microphone hands samples at 16 kHz 16-bit: 32 bytes a millisecond.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] b, int off, int n, boolean blocking) {
                try {
                    // Sleeping n / 32 ms keeps reads at real-time pace; for example, 3200 bytes
                    // take 100 ms.
                    Thread.sleep(n / 32);
                } catch (InterruptedException e) {
                    return 0;
                }
                return n;
            }
        });
        JsHost js = new JsHost();
        RNAudioRecorderModule rec = js.module("RNAudioRecorderModule");
        String dir = tmp.getRoot() + "/rec";
        rec.init();
        JsPromise p = new JsPromise();
        long t0 = System.currentTimeMillis();
        rec.startRecorder(dir, new JavaOnlyMap(), false, p);
        assertEquals("file:///" + dir, p.await().value);

        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        ServiceController<NotificationService> sc =
                Robolectric.buildService(NotificationService.class, app.getNextStartedService()).create().startCommand(0, 1);
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification n = shadowOf(sc.get()).getLastForegroundNotification();
        assertEquals("正在录音", shadowOf(n).getContentText());
        assertEquals(n, shadowOf(nm).getAllNotifications().get(0));
        // The service's channel has low importance.
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel(n.getChannelId()).getImportance());

        List<ReadableMap> ev = js.events("RNAudioRecorderModule-recordback");
        // Polls up to 300 times at 10 ms for the first progress event; its currentPosition must be
        // at least 1000.
        for (int i = 0; i < 300 && ev.isEmpty(); i++, ev = js.events("RNAudioRecorderModule-recordback")) Thread.sleep(10);
        assertTrue(Long.parseLong(ev.get(0).getString("currentPosition")) >= 1000);

        rec.pauseRecorder(p = new JsPromise());
        // Pause, resume and stop each resolve with 1.
        assertEquals(1, p.await().value);
        Thread.sleep(1000);
        rec.resumeRecorder(p = new JsPromise());
        assertEquals(1, p.await().value);
        rec.stopRecorder(p = new JsPromise());
        assertEquals(1, p.await().value);
        // took covers start to stop, including the paused second.
        long took = System.currentTimeMillis() - t0;

        // stopping reaches the service as a start intent; it leaves the foreground and its notification goes
        sc.withIntent(app.getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(sc.get()).isStoppedBySelf());
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

        rec.getFilePath(p = new JsPromise());
        File f = new File((String) p.value);
        assertEquals(dir, f.getParent());
        // a playable WAV, without the paused second
        int ms = FFmpegCommand.getMediaInfo(f.getPath(), 0);
        // The length must be at least 250 and more than 500 below took, because the paused 1000 ms
        // is not recorded; for example, if took is 3000, the length must be under 2500.
        assertTrue(ms + " of " + took, ms >= 250 && ms < took - 500);
    }

    @Test
    public void controlErrorsReject() throws Exception {
        RNAudioRecorderModule rec = new JsHost().module("RNAudioRecorderModule");
        rec.init();
        JsPromise p = new JsPromise();
        rec.pauseRecorder(p);
        // Pausing before any start rejects.
        assertEquals("1", p.await().code);

        // a record dir that cannot be made
        rec.startRecorder(tmp.newFile() + "/rec", new JavaOnlyMap(), false, p = new JsPromise());
        assertEquals("1", p.await().code);
        assertTrue(p.message, p.message.contains("FileNotFoundException"));
    }
}
