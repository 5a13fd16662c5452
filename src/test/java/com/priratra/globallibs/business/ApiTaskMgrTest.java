package com.priratra.globallibs.business;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;

public class ApiTaskMgrTest extends JobTestBase {
    final ApiTaskMgr mgr = ApiTaskMgr.getInstance();

    @Test
    public void ocrUploadsTheImageAndRunsBdOcrToItsResult() throws Exception {
        Uri image = file("scan", "image");
        JSONObject result = ok(a -> mgr.ocr(map("image", image, "language_type", "CHN_ENG"), a));
        assertEquals("bd_ocr", result.getString("tasktype"));
        JSONObject params = result.getJSONObject("taskparams").getJSONObject("params");
        assertEquals("CHN_ENG", params.getString("language_type"));
        assertEquals("image", text(params.getString("image")));
        JSONObject accurate = ok(a -> mgr.accurateOcr(map("image", image), a));
        assertEquals("bd_ocr", accurate.getString("tasktype"));
        assertEquals(params.getString("image"), accurate.getJSONObject("taskparams").getJSONObject("params").getString("image"));
    }

    @Test
    public void text2wordRunsDoc2pdf() throws Exception {
        JSONObject result = ok(a -> mgr.text2word(map("url", "http://127.0.0.1/a.docx"), a));
        assertEquals("oo_doc2pdf", result.getString("tasktype"));
        assertEquals("http://127.0.0.1/a.docx", result.getJSONObject("taskparams").getString("url"));
    }
}
