/*
 * Turns job data maps into JSON for upload, replacing every Uri value with the URL of the uploaded
 * file. Callers add maps with addJobMap, which records each Uri value as pending in uriMap, then
 * call process, which uploads the pending files one by one through JobMgr and reports through the
 * stored listener. Only after that does convert produce JSON with the URLs in place. convertResult
 * converts result maps the same way, uploads each serialized JSON as content and hands back the
 * URL or URLs. uriMap persists across jobs, so a file already uploaded is not uploaded again.
 */
package com.priratra.globallibs.business;

import android.net.Uri;

import com.priratra.globallibs.AppUtil;
import com.priratra.globallibs.listener.IExecListener;
import com.priratra.globallibs.listener.IUploadListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskDataConverter {
    private static TaskDataConverter _instance;

    public static TaskDataConverter getInstance() {
        if (_instance == null) {
            _instance = new TaskDataConverter();
        }
        return _instance;
    }

    /**
     * Maps each Uri to its uploaded URL; a null value marks a file still waiting for upload.
     */
    HashMap<Uri, String> uriMap = new HashMap<>();

    public void addJobMap(List<HashMap<String, Object>> jobdata_list) {
        for (HashMap<String, Object> map : jobdata_list) {
            addJobMap(map);
        }
    }

    /**
     * A null map is ignored; otherwise only values that are Uri instances are recorded, and keys
     * do not matter.
     */
    public void addJobMap(HashMap<String, Object> jobdata) {
        if (jobdata == null) return;
        // Clears the stored listener, so process must be called after the last addJobMap to set a
        // new one.
        listener = null;
        for (Map.Entry<String, Object> entry : jobdata.entrySet()) {
            if (entry.getValue() instanceof Uri) {
                Uri value = (Uri) entry.getValue();
                // The containsKey check keeps a URL already uploaded from being reset to null and
                // uploaded again.
                if (!uriMap.containsKey(value)) {
                    uriMap.put(value, null);
                }
            }
        }
    }

    IExecListener<Boolean> listener;

    /**
     * Replaces any earlier listener; uploads that were still running report to the new one.
     */
    public void process(IExecListener<Boolean> listener) {
        this.listener = listener;
        __process();
    }

    /**
     * Uploads one pending Uri at a time. Each success stores the URL and rescans from the start,
     * and the listener succeeds only when no null URL remains. A failure stops the chain and
     * drops the Uris still pending, so they don't fail the next job.
     */
    private void __process() {
        // Each pass scans from the start, skipping entries that already have a URL, so at most one
        // upload is in flight at a time.
        for (Map.Entry<Uri, String> entry : uriMap.entrySet()) {
            Uri fileuri = entry.getKey();
            String fileurl = entry.getValue();
            if (fileurl == null) {
                JobMgr.getInstance().uploadFile(fileuri, new IUploadListener() {
                    @Override
                    public void onSuccess(String url) {
                        uriMap.put(fileuri, url);
                        __process();
                    }

                    @Override
                    public void onFailure(Object errObj) {
                        uriMap.values().removeAll(Collections.singleton(null));
                        listener.onFailure(errObj);
                    }
                });
                //这里直接返回了，下次递归再触发 上传成功的回调执行
                return;
            }
        }
        //上面循环结束了说明uri都转换成了url
        listener.onSuccess(true);
    }

    /**
     * A Uri value is looked up in uriMap, and a Uri with no URL yet puts null, which org.json
     * treats as removing the key, so unprocessed files are left out of the JSON.
     */
    public JSONObject convert(HashMap<String, Object> jobdata) {
        if (jobdata == null) return null;
        JSONObject object = new JSONObject();
        for (Map.Entry<String, Object> entry : jobdata.entrySet()) {
            String key = entry.getKey();
            try {
                if (entry.getValue() instanceof Uri) {
                    Uri value = (Uri) entry.getValue();
                    //直接通过URI找到对应的URL
                    object.put(key, uriMap.get(value));
                } else {
                    object.put(key, entry.getValue());
                }
            } catch (Exception e) {
                // A put that throws is passed to AppUtil.t and only that key is skipped; the rest
                // of the map is still converted.
                AppUtil.t(e);
            }
        }
        return object;
    }


    /**
     * Builds one JSON object per map, in list order, so index i of the array matches map i.
     */
    public JSONArray convert(List<HashMap<String, Object>> jobdata_list) {
        JSONArray array = new JSONArray();
        for (HashMap<String, Object> map : jobdata_list) {
            JSONObject json = this.convert(map);
            array.put(json);
        }
        return array;
    }


    /**
     * A null map succeeds with a null URL and no upload; otherwise the converted JSON text is
     * uploaded as content and its URL is returned.
     */
    public void convertResult(HashMap<String, Object> resultMap, IExecListener<String> listener) {
        if (resultMap == null) {
            listener.onSuccess(null);
            return;
        }
        String s = this.convert(resultMap).toString();
        JobMgr.getInstance().uploadContent(s, new IUploadListener() {
            @Override
            public void onSuccess(String url) {
                listener.onSuccess(url);
            }

            @Override
            public void onFailure(Object errObj) {
                listener.onFailure(errObj);
            }
        });
    }

    public void convertResult(List<HashMap<String, Object>> resultMap_list, IExecListener<JSONArray> listener) {
        // A one-element array lets the callbacks decrement the count. Success fires once every
        // upload has succeeded, with each URL at the index of its map; an empty list succeeds at
        // once with an empty array.
        int[] total = new int[]{resultMap_list.size()};
        JSONArray jsonArr = new JSONArray();
        String[] urls = new String[total[0]];
        if (urls.length == 0) listener.onSuccess(jsonArr);
        for (int i = 0; i < urls.length; i++) {
            int index = i;
            // Every upload starts at once, so callbacks can arrive in any order; storing by index
            // keeps the URL order. For three maps, the count falls from 3 to 0 and success fires
            // on the third callback.
            this.convertResult(resultMap_list.get(i), new IExecListener<String>() {
                @Override
                public void onSuccess(String url) {
                    total[0]--;
                    urls[index] = url;
                    if (total[0] == 0) {
                        for (String u : urls) jsonArr.put(u);
                        listener.onSuccess(jsonArr);
                    }
                }

                @Override
                public void onFailure(Object reasonObj) {
                    // Each failed upload calls onFailure, so the listener may be called more than
                    // once, and success never fires because the count does not reach zero.
                    listener.onFailure(reasonObj);
                }
            });
        }
    }
}
