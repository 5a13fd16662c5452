/*
 * Tests JobMgr and ApiTaskMgr against the StubServer. The tests cover job submission with file
 * uploads, saving jobs with result content, task edits, list filters, moving, renaming and
 * deleting, API tasks that poll for their result, uploads with cancel, and task result cache
 * paths. Each test runs as a fresh visitor from JobTestBase.
 */
package com.priratra.globallibs.business;

import static org.junit.Assert.*;

import android.net.Uri;

import com.priratra.globallibs.AppInfo;
import com.priratra.globallibs.entity.JobItemEntity;
import com.priratra.globallibs.file.FileUtil;
import com.priratra.globallibs.misc.MD5Util;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.util.*;

public class JobMgrTest extends JobTestBase {
    final JobMgr mgr = JobMgr.getInstance();

    @Test
    public void submitJobUploadsEachUriOnceAndSubmitsItsUrl() throws Exception {
        Uri uri = file("src", "hello");
        JSONObject r1 = ok(a -> mgr.submitJob("src.txt", 3, map("file", uri, "lang", "zh"), a));
        // The second job reuses the uri's earlier upload, so both tasks hold the same URL.
        JSONObject r2 = ok(a -> mgr.submitJob("again", 3, map("file", uri), a));
        JobItemEntity job = job(r1.getInt("data"));
        JSONObject query = job.tasks.getJSONObject(0).getJSONObject("query_data");
        assertEquals("src.txt 3 0 zh", job.title + " " + job.jobtype + " " + job.status + " " + query.get("lang"));
        String url = query.getString("file");
        assertTrue(url.matches(AppInfo.getSetting("OSS_URL") + "user_storage/voicer/" + MainService.getInstance().getUID() + "/.*\\.txt"));
        assertEquals("hello", text(url));
        assertEquals(url, job(r2.getInt("data")).tasks.getJSONObject(0).getJSONObject("query_data").getString("file"));
        Uri missing = FileUtil.file2uri(new File(AppInfo.appContext.getExternalCacheDir(), "missing.txt"));
        // A uri with no file behind it fails the submit, and the next submit still succeeds.
        fails(a -> mgr.submitJob("missing", 3, map("file", missing), a));
        ok(a -> mgr.submitJob("after", 3, map("file", uri), a));
    }

    @Test
    public void saveAddAndUpdateTaskUploadTheirResults() throws Exception {
        // saveJob pairs each params map with the result map at the same index and gives the job
        // status 1, whereas submitJob leaves status 0.
        int id = ((JSONObject) ok(a -> mgr.saveJob("memo", 5, Arrays.asList(map("p", 1), map("p", 2)), Arrays.asList(map("t", "a"), map("t", "b")), a))).getInt("data");
        ok(a -> mgr.addTask(id, map("p", 3), map("t", "c"), a));
        JobItemEntity job = job(id);
        assertEquals(1, job.status);
        String results = "";
        // Each result is stored as JSON at its result_url; reading them in task order gives "abc",
        // so addTask appends.
        for (int i = 0; i < 3; i++) results += new JSONObject(text(job.tasks.getJSONObject(i).getString("result_url"))).get("t");
        assertEquals("abc", results);
        int taskid = job.tasks.getJSONObject(0).getInt("id");
        ok(a -> mgr.updateJobTask(id, taskid, map("p", 4), map("t", "d"), a));
        JSONObject task = job(id).tasks.getJSONObject(0);
        assertEquals(4, task.getJSONObject("query_data").getInt("p"));
        assertEquals("{\"t\":\"d\"}", text(task.getString("result_url")));
        // An unknown job id is refused with "no such job".
        assertEquals("no such job", fails(a -> mgr.updateJobTask(id + 100, taskid, map(), null, a)));
        int empty = ((JSONObject) ok(a -> mgr.saveJob("empty", 5, new ArrayList<>(), new ArrayList<>(), a))).getInt("data");
        // Empty lists save a job with no tasks.
        assertEquals(0, job(empty).tasks.length());
    }

    @Test
    public void listsQueryMoveRenameAndDelete() throws Exception {
        int[] ids = {submit("job a"), submit("job b"), submit("other")};
        assertEquals("job a job b other", titles(ok(a -> mgr.getJobList(10, 1, a))));
        // getJobItem(int) answers at once from the list that the previous getJobList loaded; index
        // 1 is "job b".
        assertEquals("job b", mgr.getJobItem(1).title);
        // The keyword "job" filters the titles and drops "other".
        assertEquals("job a job b", titles(ok(a -> mgr.getJobList("job", -1, 10, 1, 1, a))));
        assertEquals("", titles(ok(a -> mgr.getJobList(null, -1, 10, 1, Arrays.asList(2), a))));
        assertEquals("other", titles(ok(a -> mgr.getJobList(2, 2, null, null, new int[]{0}, new int[]{1}, a))));
        assertEquals("job a other", titles(ok(a -> mgr.getJobs(new String[]{"" + ids[0], "" + ids[2]}, a))));
        ok(a -> mgr.updateJob("" + ids[1], "renamed", a));
        assertEquals("renamed", ((JobItemEntity) ok(a -> mgr.queryJob(ids[1], a))).title);
        ok(a -> mgr.moveJob(ids[0], 7, a));
        ok(a -> mgr.moveJob(new int[]{ids[1]}, 7, a));
        // Both moveJob forms, a single id and an array, put jobs under tag 7, and the tag list
        // finds both.
        assertEquals("job a renamed", titles(ok(a -> mgr.getJobListByTag(10, 1, new int[]{7}, a))));
        ok(a -> mgr.delJobItem("" + ids[0], a));
        // After deletion getJobItem answers null without failing, while queryJob fails with a null
        // reason, which Answer turns into "null".
        assertNull(job(ids[0]));
        assertEquals("null", fails(a -> mgr.queryJob(ids[0], a)));
        ok(a -> mgr.delJobItems(Arrays.asList("" + ids[1], "" + ids[2]), a));
        assertEquals("", titles(ok(a -> mgr.getJobList(10, 1, a))));
    }

    @Test
    public void apiTasksUploadTheirUrisAndPollToTheResultOrNull() throws Exception {
        ApiTaskMgr api = ApiTaskMgr.getInstance();
        Uri image = file("scan", "image");
        JSONObject result = ok(a -> api.ocr(map("image", image, "language_type", "CHN_ENG"), a));
        JSONObject params = result.getJSONObject("taskparams").getJSONObject("params");
        assertEquals("bd_ocr CHN_ENG", result.get("tasktype") + " " + params.get("language_type"));
        assertTrue(result.getJSONObject("taskparams").getString("apiUrl").endsWith("/ocr/v1/general_basic"));
        assertEquals("image", text(params.getString("image")));
        result = ok(a -> api.accurateOcr(map("image", image), a));
        assertEquals(params.get("image"), result.getJSONObject("taskparams").getJSONObject("params").get("image"));
        assertTrue(result.getJSONObject("taskparams").getString("apiUrl").endsWith("/ocr/v1/accurate_basic"));
        result = ok(a -> api.text2word(map("url", "http://127.0.0.1/a.docx"), a));
        assertEquals("oo_doc2pdf http://127.0.0.1/a.docx", result.get("tasktype") + " " + result.getJSONObject("taskparams").get("url"));
        // An unknown task type answers success with a null result.
        assertNull(ok(a -> mgr.execTask("no_such_type", new JSONObject(), a)));
        assertEquals("not logged in", fails(a -> { // a failed status query ends the polling
            mgr.execTask("bd_ocr", new JSONObject(), a);
            // The logout follows submission at once, so the later status query is made while
            // logged out.
            MainService.getInstance().logout();
        }));
    }

    @Test
    public void uploadsAnswerTheirUrlsAndCancelEndsTheCurrentOne() throws Exception {
        assertEquals("text", text(ok(a -> mgr.uploadContent("text", a))));
        Uri x = file("x", "X"), y = file("y", "Y");
        assertEquals("X", text(ok(a -> mgr.uploadFile(x, a))));
        // uploadFiles answers with the URLs in the same order as the uris it was given.
        List<String> urls = ok(a -> mgr.uploadFiles(Arrays.asList(y, x), Arrays.asList(FileUtil.getFileInfo(y), FileUtil.getFileInfo(x)), a));
        assertEquals("Y X", text(urls.get(0)) + " " + text(urls.get(1)));
        assertEquals("cancelled", fails(a -> {
            mgr.uploadFile(x, a);
            // Cancelling right after starting ends that upload with the reason "cancelled".
            mgr.cancelUpload();
        }));
    }

    @Test
    public void taskResultPathIsNamedByTheParamsMd5() throws Exception {
        String path = mgr.getTaskResultFPath("{\"k\":1}", "pdf");
        // The file sits in the app cache directory and is named task_result_, then the MD5 of the
        // params text, then the extension.
        assertEquals(AppInfo.appContext.getCacheDir() + "/task_result_" + MD5Util.md5("{\"k\":1}") + ".pdf", path);
        // The JSONObject form gives the same path because {"k":1} serializes to the same text.
        assertEquals(path, mgr.getTaskResultFPath(new JSONObject().put("k", 1), "pdf"));
    }
}
