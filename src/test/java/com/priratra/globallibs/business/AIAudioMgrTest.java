/*
 * Tests AIAudioMgr against the StubServer: loading the speech-recognition config, submitting
 * realtime results as type 7 jobs, building request parameters with defaults, tracking a
 * transcription session by its files, and encoding PCM to AAC. Jobs are read back through the
 * JobTestBase helpers, and uploaded content is fetched from its URL.
 */
package com.priratra.globallibs.business;

import static org.junit.Assert.*;

import android.net.Uri;

import com.priratra.globallibs.AppInfo;
import com.priratra.globallibs.file.FileUtil;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class AIAudioMgrTest extends JobTestBase {
    final AIAudioMgr mgr = AIAudioMgr.getInstance();

    @Test
    public void loadCfgGivesAsrCfgTokenAndAppIdByLanguage() throws Exception {
        assertTrue(ok(a -> mgr.loadCfg(a)));
        assertEquals(3, mgr.getAsrCfg().length());
        assertEquals("stub-ali-token", mgr.getAliToken());
        assertEquals("stub-appkey-en", mgr.getAliAppID("16k_en"));
        // A language other than English, here 16k_fr, is expected to get the same key as Chinese.
        assertEquals("stub-appkey-zh", mgr.getAliAppID("16k_fr"));
    }

    @Test
    public void submitRealtimeAsrSubmitsAType7JobWithTheContentAsResult() throws Exception {
        Uri audio = file("rec", "audio");
        // With no audio uri the task's query_data stays an empty object, and only the content is
        // uploaded, as the result.
        JSONObject r1 = ok(a -> mgr.submitRealtimeAsr("talk", null, "hello", a));
        JSONObject r2 = ok(a -> mgr.submitRealtimeAsr("talk 2", audio, "bye", a));
        var job = job(r1.getInt("data"));
        JSONObject task = job.tasks.getJSONObject(0);
        assertEquals("7 {} hello", job.jobtype + " " + task.get("query_data") + " " + text(task.getString("result_url")));
        task = job(r2.getInt("data")).tasks.getJSONObject(0);
        assertEquals("audio bye", text(task.getJSONObject("query_data").getString("url")) + " " + text(task.getString("result_url")));
    }

    @Test
    public void buildParamsFillTheDefaults() throws Exception {
        // Each URL in the array gets its own parameter object, with language 16k_zh and channel 1
        // filled in.
        assertEquals("{\"language\":\"16k_zh\",\"channel\":1,\"url\":\"u2\"}", AIAudioMgr.buildAsrParams(new String[]{"u1", "u2"}).get(1).toString());
        // An explicit channel 0 is kept rather than replaced by the default.
        assertEquals(0, AIAudioMgr.buildAsrParams("u", null, 0).get("channel"));
        assertEquals("[{\"file_link\":\"u\",\"appkey\":\"k\",\"enable_sample_rate_adaptive\":true,\"priratra_duration\":42}]",
                AIAudioMgr.buildAliAsrParams("u", "k", 42).toString());
    }

    @Test
    public void transcribeSessionLastsUntilFinished() throws Exception {
        File[] files = AIAudioMgr.createTranscribeFiles();
        Files.write(files[0].toPath(), new byte[]{1});
        // The session counts as unfinished once its first file holds data, and the same files are
        // handed back.
        assertArrayEquals(files, AIAudioMgr.checkLastTranscribeSession());
        // Creating the files again starts over with an empty first file.
        assertEquals(0, AIAudioMgr.createTranscribeFiles()[0].length());
        AIAudioMgr.finishTranscribeSession();
        assertNull(AIAudioMgr.checkLastTranscribeSession());
        FileUtil.createExternalFile("real_audio", "pcm");
        // A PCM file made outside createTranscribeFiles does not revive a finished session.
        assertNull(AIAudioMgr.checkLastTranscribeSession());
    }

    @Test
    public void pcm2AacWritesAdtsFrames() throws Exception {
        File pcm = FileUtil.createExternalFile("tone", "pcm");
        Files.write(pcm.toPath(), new byte[5000]);
        Uri uri = AIAudioMgr.pcm2Aac(pcm, 16000, 32000);
        byte[] aac = AppInfo.appContext.getContentResolver().openInputStream(uri).readAllBytes();
        int pos = 0;
        while (pos < aac.length) {
            assertEquals(0xFFF9, (aac[pos] & 0xFF) << 8 | aac[pos + 1] & 0xFF);
            assertEquals(8, aac[pos + 2] >> 2 & 0xF); // 16000 Hz
            // The 13-bit ADTS frame length, split over bytes 3 to 5, moves pos to the next frame
            // header.
            pos += (aac[pos + 3] & 3) << 11 | (aac[pos + 4] & 0xFF) << 3 | (aac[pos + 5] & 0xFF) >> 5;
        }
        // Ending exactly at the file length shows the frames cover the whole file, with no
        // trailing bytes.
        assertTrue(pos > 0 && pos == aac.length);
        // The listener form answers with the same uri for the same input.
        assertEquals(uri, ok(a -> AIAudioMgr.pcm2Aac(pcm, 16000, 32000, a)));
    }
}
