/*
 * Sends OCR and document-conversion requests through JobMgr.execTask. For OCR, the task parameters
 * are first registered with the shared TaskDataConverter and processed, then converted into
 * request params. The converted params are wrapped with an endpoint chosen by the OCR variant and
 * sent as a "bd_ocr" task. text2word skips conversion and sends its parameters directly as an
 * "oo_doc2pdf" task. Results and failures from each stage are passed unchanged to the caller's
 * listener.
 */
package com.priratra.globallibs.business;

import com.priratra.globallibs.AppUtil;
import com.priratra.globallibs.entity.JobItemEntity;
import com.priratra.globallibs.listener.IExecListener;
import com.priratra.globallibs.listener.IGetDataListener;
import com.priratra.globallibs.upload.AliOSS;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ApiTaskMgr {
    private static ApiTaskMgr _instance;
    final String GENERAL_OCR = "https://aip.baidubce.com/rest/2.0/ocr/v1/general_basic";
    final String ACCURATE_OCR = "https://aip.baidubce.com/rest/2.0/ocr/v1/accurate_basic";
    private List<JobItemEntity> joblist;
    private AliOSS oss = new AliOSS();
    public ApiTaskMgr() {
    }

    /**
     * 获取单例
     */
    public static ApiTaskMgr getInstance() {
        // Created lazily on first call and reused after that.
        if (_instance == null) {
            _instance = new ApiTaskMgr();
        }
        return _instance;
    }

    /**
     * 执行百度OCR任务，type为1时为增值版
     */
    private void __ocr(int type, HashMap<String, Object> taskparam, IGetDataListener<JSONObject> listener) {
        // The map is added to the shared converter before process runs, and convert is called only
        // once process succeeds, so this order must be kept.
        TaskDataConverter converter = TaskDataConverter.getInstance();
        converter.addJobMap(taskparam);
        TaskDataConverter.getInstance().process(new IExecListener<Boolean>() {
            @Override
            public void onSuccess(Boolean retCode) {
                JSONObject params = converter.convert(taskparam);
                JSONObject jobj = new JSONObject();
                try {
                    // Type 1 selects the accurate endpoint; any other value, including 0, selects
                    // the general one.
                    if (type == 1) {
                        jobj.put("apiUrl", ACCURATE_OCR);
                    } else {
                        jobj.put("apiUrl", GENERAL_OCR);
                    }
                    jobj.put("params", params);
                } catch (Exception ex) {
                    // If building the request fails, the method logs the error and returns, and on
                    // that path the listener gets no callback.
                    AppUtil.t(ex);
                    return;
                }

                // The request object carries both the endpoint and the converted params, so one
                // task name covers both OCR variants.
                JobMgr.getInstance().execTask("bd_ocr", jobj, new IGetDataListener<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject dataObj) {
                        listener.onSuccess(dataObj);
                    }

                    @Override
                    public void onFailure(Object reasonObj) {
                        listener.onFailure(reasonObj);
                    }
                });
            }

            @Override
            public void onFailure(Object reasonObj) {
                listener.onFailure(reasonObj);
            }
        });
    }

    /**
     * 增值版
     */
    public void accurateOcr(HashMap<String, Object> taskparam, IGetDataListener<JSONObject> listener) {
        // Passes the accurate variant (type 1) and forwards both callbacks unchanged.
        __ocr(1, taskparam, new IGetDataListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject dataObj) {
                listener.onSuccess(dataObj);
            }

            @Override
            public void onFailure(Object reasonObj) {
                listener.onFailure(reasonObj);
            }
        });
    }

    public void ocr(HashMap<String, Object> taskparam, IGetDataListener<JSONObject> listener) {
        // Passes type 0, which selects the general endpoint.
        __ocr(0, taskparam, new IGetDataListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject dataObj) {
                listener.onSuccess(dataObj);
            }

            @Override
            public void onFailure(Object reasonObj) {
                listener.onFailure(reasonObj);
            }
        });
    }

    public void text2word(HashMap<String, Object> taskparam, IGetDataListener<JSONObject> listener) {
        // The raw parameter map goes straight to execTask without converter processing, unlike the
        // OCR path.
        JobMgr.getInstance().execTask("oo_doc2pdf", taskparam, new IGetDataListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject dataObj) {
                listener.onSuccess(dataObj);
            }

            @Override
            public void onFailure(Object reasonObj) {
                listener.onFailure(reasonObj);
            }
        });
    }
}
