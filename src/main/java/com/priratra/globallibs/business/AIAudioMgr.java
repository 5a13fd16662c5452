/*
 * Holds speech-recognition settings fetched through MainService, and builds the JSON parameters
 * and upload chain for submitting recognition jobs through JobMgr. loadCfg fills the config fields
 * that getAliAppID, getAsrCfg and getAliToken read, so those return nothing useful until it has
 * succeeded. Static helpers manage a transcription session as a fixed-name pcm file and txt file
 * in external storage, which are created, looked up and deleted by name. pcm2Aac converts recorded
 * pcm into an aac file under the cache directory, either on the caller's thread or on a new one.
 */
package com.priratra.globallibs.business;

import android.net.Uri;

import com.priratra.globallibs.AppUtil;
import com.priratra.globallibs.audio.PCMToAAC;
import com.priratra.globallibs.file.FileUtil;
import com.priratra.globallibs.listener.IExecListener;
import com.priratra.globallibs.listener.IGetDataListener;
import com.priratra.globallibs.listener.IUploadListener;

import java.io.File;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 录音转文字相关业务
 */
public class AIAudioMgr {

    /**
     * The session files share this base name and differ only by extension, so every session helper
     * finds the same files without storing paths.
     */
    static final String TMP_FILE_NAME = "real_audio";
    static final String TMP_AAC_EXT = "aac";
    static final String TMP_AUDIO_EXT = "pcm";
    static final String TMP_TXT_EXT = "txt";

    /**
     * Created lazily by getInstance and reused after that; the public constructor still allows
     * separate instances that do not share these fields.
     */
    private static AIAudioMgr _instance;

    private int freeTimes;
    private JSONArray asrCfg;  // tencent asr cfg
    private String aliToken;
    private JSONObject languageCfg;
    final String ZH_KEY = "ZH";
    final String EN_KEY = "EN";
    public AIAudioMgr() {

    }

    public static AIAudioMgr getInstance() {
        if (_instance == null) {
            _instance = new AIAudioMgr();
        }
        return _instance;
    }

    /**
     * 加载cfg
     */
    public void loadCfg(IGetDataListener<Boolean> listener) {
        // 刷新配置文件（asr）
        MainService.getInstance().getTencentAsrCfg(new IGetDataListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject dataObj) {
                // Each field uses an opt* getter, so a missing key yields 0, an empty string or
                // null instead of throwing, and onSuccess is still reported.
                freeTimes = dataObj.optInt("freetimes");
                aliToken = dataObj.optString("ali_token");
                asrCfg = dataObj.optJSONArray("voice_cfg");
                languageCfg = dataObj.optJSONObject("language_cfg");
                listener.onSuccess(true);
            }

            @Override
            public void onFailure(Object reasonObj) {
                listener.onFailure(false);
            }
        });
    }

    /**
     * 获取ali key
     * @param language ------ 当前语言支持
     */
    public String getAliAppID(String language) {
        // languageCfg is null until loadCfg succeeds, so this loop needs that call to have
        // completed first.
        for (Iterator<String> it = languageCfg.keys(); it.hasNext(); ) {
            String key = it.next();
            // The language tag is matched by substring against each lowercased key, and the first
            // match in key order wins. For example, "en_us" contains "en", so key "EN" returns its
            // value.
            if (language.contains(key.toLowerCase())) {
                return languageCfg.optString(key);
            }
        }
        // 找不到语言默认
        if (AppUtil.isGoogle()) {
            return languageCfg.optString(EN_KEY);
        }
        return languageCfg.optString(ZH_KEY);
    }


    /**
     * 获取配置
     */
    public JSONArray getAsrCfg() {
        return asrCfg;
    }

    /**
     * 获取ali token
     */
    public String getAliToken() {
        return this.aliToken;
    }


    public void submitRealtimeAsr(String title, Uri audiofile, String content, IGetDataListener listener) {
        // The text content is uploaded first, then the optional audio file, and only then is the
        // job submitted. A failure at either upload goes straight to the listener, and no job is
        // submitted.
        JobMgr.getInstance().uploadContent(content, new IUploadListener() {
            @Override
            public void onSuccess(String result_url) {
                // The job result holds exactly one entry: the URL of the uploaded content.
                JSONArray jobresult = new JSONArray();
                jobresult.put(result_url);
                if (audiofile == null) {
                    submitRealtimeAsr(title, null, jobresult, listener);
                } else {
                    JobMgr.getInstance().uploadFile(audiofile, new IUploadListener() {
                        @Override
                        public void onSuccess(String audiourl) {
                            submitRealtimeAsr(title, audiourl, jobresult, listener);
                        }

                        @Override
                        public void onFailure(Object errObj) {
                            listener.onFailure(errObj);
                        }
                    });
                }
            }

            @Override
            public void onFailure(Object errObj) {
                listener.onFailure(errObj);
            }
        });
    }

    private void submitRealtimeAsr(String title, String audiourl, JSONArray jobresult, IGetDataListener listener) {
        // params always has exactly one object; it stays empty when there is no audio URL.
        JSONArray params = new JSONArray();
        JSONObject p0 = new JSONObject();
        if (audiourl != null) {
            try {
                p0.put("url", audiourl);
            } catch (JSONException e) {
                AppUtil.e(e);
            }
        }
        params.put(p0);


        // The job type is fixed at 7 for every realtime submission.
        JobMgr.getInstance().submitJob(
                title,
                7,
                params,
                jobresult,
                listener
        );
    }

    /**
     * 根据模板的参数，创建给api需要的参数
     */
    public static JSONArray buildAsrParams(String[] videoUrls) {
        JSONArray jobparams = new JSONArray();
        for (int i = 0; i < videoUrls.length; i++) {
            // Each URL gets the default language and channel because null and -1 are passed.
            jobparams.put(buildAsrParams(videoUrls[i], null, -1));
        }
        return jobparams;
    }

    public static JSONArray buildAsrParams(String videoUrl, String language) {
        JSONArray jobparams = new JSONArray();
        jobparams.put(buildAsrParams(videoUrl, language, -1));
        return jobparams;
    }

    public static JSONObject buildAsrParams(String videoUrl, String language, int channel) {
        JSONObject jobj = new JSONObject();

        // Defaults: a null language becomes "16k_zh" and any negative channel becomes 1. For
        // example, (url, null, -1) gives {"language":"16k_zh","channel":1,"url":url}.
        if (language == null) {
            language = "16k_zh";
        }
        try {

            if (channel < 0) {
                channel = 1;
            }

            jobj.put("language", language);
            jobj.put("channel", channel);
            jobj.put("url", videoUrl);
        } catch (Exception ex) {
            AppUtil.e(ex);
        }
        return jobj;
    }


    /**
     * Wraps the single parameter object in a one-element array, the same shape that the
     * tencent-style builders return.
     */
    public static JSONArray buildAliAsrParams(String videoUrl, String appkey, long duration) {
        JSONArray jobparams = new JSONArray();
        jobparams.put(buildAliAsrParams(videoUrl, appkey, -1, duration));
        return jobparams;
    }

    /**
     * duration is sent as priratra_duration. Sample-rate adaptation is always switched on.
     */
    public static JSONObject buildAliAsrParams(String videoUrl, String appkey, int channel, long duration) {
        // The JSON puts are caught together, so a failure leaves a partly filled object that is
        // still returned.
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("file_link", videoUrl);
            jobj.put("appkey", appkey);
            jobj.put("enable_sample_rate_adaptive", true);
            jobj.put("priratra_duration", duration);
        } catch (Exception ex) {
            AppUtil.e(ex);
        }
        return jobj;
    }

    /**
     * 创建音频转写会话
     *
     * @return files[0] => 语音文件
     * files[1] => 转写结果文件
     */
    public static File[] createTranscribeFiles() {
        // 清除残留文件
        FileUtil.clearExternalFile(TMP_FILE_NAME, TMP_AUDIO_EXT);
        // Leftover pcm and txt files are removed first, so a new session never starts with old
        // recording or transcript data.
        FileUtil.clearExternalFile(TMP_FILE_NAME, TMP_TXT_EXT);

        File audioFile = FileUtil.createExternalFile(TMP_FILE_NAME, TMP_AUDIO_EXT);
        File txtFile = FileUtil.createExternalFile(TMP_FILE_NAME, TMP_TXT_EXT);
        // A null return means at least one file could not be created; callers get either both
        // files or neither.
        if (!audioFile.exists() || !txtFile.exists()) {
            return null;
        }

        return new File[]{audioFile, txtFile};
    }

    /**
     * 检测当前是否存在转写会话
     *
     * @return null 不存在会话
     * files[0] => 语音文件
     * files[1] => 转写结果文件
     */
    public static File[] checkLastTranscribeSession() {
        // Only checks for existing files and creates nothing; the session counts as live only if
        // both files exist.
        File audioFile = FileUtil.getExternalFile(TMP_FILE_NAME, TMP_AUDIO_EXT);
        File txtFile = FileUtil.getExternalFile(TMP_FILE_NAME, TMP_TXT_EXT);
        if (!audioFile.exists() || !txtFile.exists()) {
            return null;
        }
        return new File[]{audioFile, txtFile};
    }

    /**
     * 彻底关闭会话，并清除文件
     */
    public static void finishTranscribeSession() {
        // The aac output is deleted along with the pcm and txt files, and files that do not exist
        // are skipped.
        File audioFile = FileUtil.getExternalFile(TMP_FILE_NAME, TMP_AUDIO_EXT);
        File txtFile = FileUtil.getExternalFile(TMP_FILE_NAME, TMP_TXT_EXT);
        File aacFile = FileUtil.getExternalFile(TMP_FILE_NAME, TMP_AAC_EXT);
        if (audioFile.exists()) {
            audioFile.delete();
        }
        if (txtFile.exists()) {
            txtFile.delete();
        }
        if (aacFile.exists()) {
            aacFile.delete();
        }
    }

    /**
     * 将pcm转换成Aac文件
     *
     * @param pcmfile    pcm源文件
     * @param sampleRate 采样率
     * @param bitRate    比特率
     * @param listener   转换完成后回调AAC文件的Uri，文件存放在缓存目录下
     */
    public static void pcm2Aac(File pcmfile, int sampleRate, int bitRate, IExecListener<Uri> listener) {
        // The conversion runs on a new thread, and the listener is called on that thread rather
        // than the caller's.
        AppUtil.newThread(() -> {
            Uri rst = pcm2Aac(pcmfile, sampleRate, bitRate);
            listener.onSuccess(rst);
        });
    }

    public static Uri pcm2Aac(File pcmfile, int sampleRate, int bitRate) {
        // Every conversion writes to the same fixed cache path, so a later conversion overwrites
        // the earlier aac file.
        String filename = FileUtil.getExternalCacheFilePath(TMP_FILE_NAME, TMP_AAC_EXT);
        new PCMToAAC(filename, sampleRate, bitRate).convert(pcmfile);
        return FileUtil.file2uri(new File(filename));
    }
}
