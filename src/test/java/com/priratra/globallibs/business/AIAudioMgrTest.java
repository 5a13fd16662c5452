package com.priratra.globallibs.business;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.priratra.globallibs.AppInfo;
import com.priratra.globallibs.entity.JobItemEntity;
import com.priratra.globallibs.file.FileUtil;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

public class AIAudioMgrTest extends JobTestBase {
    final AIAudioMgr mgr = AIAudioMgr.getInstance();

    @Test
    public void loadCfgGivesAsrCfgTokenAndAppIdByLanguage() throws Exception {
        assertTrue(ok(a -> mgr.loadCfg(a)));
        assertEquals(3, mgr.getAsrCfg().length());
        assertEquals("stub-ali-token", mgr.getAliToken());
        assertEquals("stub-appkey-en", mgr.getAliAppID("16k_en"));
        // 找不到语言时国内版默认中文
        assertEquals("stub-appkey-zh", mgr.getAliAppID("16k_fr"));
    }

    @Test
    public void submitRealtimeAsrSubmitsAType7JobWithTheContentAsResult() throws Exception {
        Uri audio = file("rec", "audio");
        JSONObject r1 = ok(a -> mgr.submitRealtimeAsr("talk", null, "hello", a));
        JSONObject r2 = ok(a -> mgr.submitRealtimeAsr("talk 2", audio, "bye", a));
        JobItemEntity job = job(r1.getInt("data"));
        assertEquals(7, job.jobtype);
        assertEquals(0, job.tasks.getJSONObject(0).getJSONObject("query_data").length());
        assertEquals("hello", text(job.tasks.getJSONObject(0).getString("result_url")));
        JSONObject task = job(r2.getInt("data")).tasks.getJSONObject(0);
        assertEquals("audio", text(task.getJSONObject("query_data").getString("url")));
        assertEquals("bye", text(task.getString("result_url")));
    }

    @Test
    public void buildParamsFillTheDefaults() throws Exception {
        JSONObject p = AIAudioMgr.buildAsrParams(new String[]{"u1", "u2"}).getJSONObject(1);
        assertEquals("u2 16k_zh 1", p.get("url") + " " + p.get("language") + " " + p.get("channel"));
        assertEquals("16k_en", AIAudioMgr.buildAsrParams("u", "16k_en").getJSONObject(0).get("language"));
        assertEquals(0, AIAudioMgr.buildAsrParams("u", null, 0).getInt("channel"));
        JSONObject ali = AIAudioMgr.buildAliAsrParams("u", "key", 42).getJSONObject(0);
        assertEquals("u key true 42", ali.get("file_link") + " " + ali.get("appkey") + " "
                + ali.get("enable_sample_rate_adaptive") + " " + ali.get("priratra_duration"));
    }

    @Test
    public void transcribeSessionLastsUntilFinished() throws Exception {
        File[] files = AIAudioMgr.createTranscribeFiles();
        Files.write(files[0].toPath(), new byte[]{1});
        assertArrayEquals(files, AIAudioMgr.checkLastTranscribeSession());
        assertEquals(0, AIAudioMgr.createTranscribeFiles()[0].length());
        AIAudioMgr.finishTranscribeSession();
        assertNull(AIAudioMgr.checkLastTranscribeSession());
        FileUtil.createExternalFile("real_audio", "pcm");
        assertNull(AIAudioMgr.checkLastTranscribeSession());
    }

    @Test
    public void pcm2AacWritesAdtsFrames() throws Exception {
        File pcm = FileUtil.createExternalFile("tone", "pcm");
        Files.write(pcm.toPath(), new byte[5000]);
        Uri uri = AIAudioMgr.pcm2Aac(pcm, 16000, 32000);
        byte[] aac;
        try (InputStream in = AppInfo.appContext.getContentResolver().openInputStream(uri)) {
            aac = in.readAllBytes();
        }
        int pos = 0;
        while (pos < aac.length) {
            assertEquals(0xFFF9, (aac[pos] & 0xFF) << 8 | aac[pos + 1] & 0xFF);
            assertEquals(8, aac[pos + 2] >> 2 & 0xF); // 16000 Hz
            pos += (aac[pos + 3] & 3) << 11 | (aac[pos + 4] & 0xFF) << 3 | (aac[pos + 5] & 0xFF) >> 5;
        }
        assertTrue(pos > 0 && pos == aac.length);
        assertEquals(uri, ok(a -> AIAudioMgr.pcm2Aac(pcm, 16000, 32000, a)));
    }
}
