package com.priratra.globallibs.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.priratra.globallibs.AppInfo;
import com.priratra.globallibs.entity.JobItemEntity;
import com.priratra.globallibs.file.FileUtil;
import com.priratra.globallibs.misc.MD5Util;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class JobMgrTest extends JobTestBase {
    final JobMgr mgr = JobMgr.getInstance();

    @Test
    public void submitJobUploadsEachUriOnceAndSubmitsItsUrl() throws Exception {
        Uri uri = file("src", "hello");
        JSONObject r1 = ok(a -> mgr.submitJob("src.txt", 3, map("file", uri, "lang", "zh"), a));
        JSONObject r2 = ok(a -> mgr.submitJob("again", 3, map("file", uri), a));
        JobItemEntity job = job(r1.getInt("data"));
        assertEquals("src.txt 3 0", job.title + " " + job.jobtype + " " + job.status);
        JSONObject query = job.tasks.getJSONObject(0).getJSONObject("query_data");
        assertEquals("zh", query.getString("lang"));
        String url = query.getString("file");
        String dir = AppInfo.getSetting("OSS_URL") + "user_storage/voicer/" + MainService.getInstance().getUID() + "/";
        assertTrue(url, url.startsWith(dir) && url.endsWith(".txt"));
        assertEquals("hello", text(url));
        assertEquals(url, job(r2.getInt("data")).tasks.getJSONObject(0).getJSONObject("query_data").getString("file"));
    }

    @Test
    public void saveAddAndUpdateTaskUploadTheirResults() throws Exception {
        JSONObject saved = ok(a -> mgr.saveJob("memo", 5, map("p", 1), map("text", "one"), a));
        int id = saved.getInt("data");
        ok(a -> mgr.addTask(id, map("p", 2), map("text", "two"), a));
        JobItemEntity job = job(id);
        assertEquals(1, job.status);
        assertEquals("one", json(job.tasks.getJSONObject(0).getString("result_url")).getString("text"));
        assertEquals("two", json(job.tasks.getJSONObject(1).getString("result_url")).getString("text"));
        int taskid = job.tasks.getJSONObject(0).getInt("id");
        ok(a -> mgr.updateJobTask(id, taskid, map("p", 3), map("text", "three"), a));
        JSONObject task = job(id).tasks.getJSONObject(0);
        assertEquals(3, task.getJSONObject("query_data").getInt("p"));
        assertEquals("three", json(task.getString("result_url")).getString("text"));
        assertEquals("no such job", fails(a -> mgr.updateJobTask(id + 100, taskid, map(), null, a)));
    }

    @Test
    public void listsQueryMoveRenameAndDelete() throws Exception {
        int[] ids = {submit("job a"), submit("job b"), submit("other")};
        List<JobItemEntity> all = ok(a -> mgr.getJobList(10, 1, a));
        assertEquals("job a job b other", titles(all));
        assertEquals("job b", mgr.getJobItem(1).title);
        assertEquals("job a job b", titles(ok(a -> mgr.getJobList("job", -1, 10, 1, 1, a))));
        assertEquals("", titles(ok(a -> mgr.getJobList(null, -1, 10, 1, Arrays.asList(2, 3), a))));
        assertEquals("other", titles(ok(a -> mgr.getJobList(2, 2, null, null, new int[]{0}, new int[]{1}, a))));
        assertEquals("job a other", titles(ok(a -> mgr.getJobs(new String[]{"" + ids[0], "" + ids[2]}, a))));
        ok(a -> mgr.updateJob("" + ids[1], "renamed", a));
        assertEquals("renamed", ((JobItemEntity) ok(a -> mgr.queryJob(ids[1], a))).title);
        ok(a -> mgr.moveJob(ids[0], 7, a));
        ok(a -> mgr.moveJob(new int[]{ids[1]}, 7, a));
        assertEquals("job a renamed", titles(ok(a -> mgr.getJobListByTag(10, 1, new int[]{7}, a))));
        ok(a -> mgr.delJobItem("" + ids[0], a));
        assertNull(job(ids[0]));
        assertEquals("null", fails(a -> mgr.queryJob(ids[0], a)));
        ok(a -> mgr.delJobItems(Arrays.asList("" + ids[1], "" + ids[2]), a));
        assertEquals("", titles(ok(a -> mgr.getJobList(10, 1, a))));
    }

    @Test
    public void execTaskGivesNullForAFailedTask() throws Exception {
        JSONObject result = ok(a -> mgr.execTask("no_such_type", new JSONObject(), a));
        assertNull(result);
    }

    @Test
    public void uploadsAnswerTheirUrlsAndCancelEndsTheCurrentOne() throws Exception {
        assertEquals("some text", text(ok(a -> mgr.uploadContent("some text", a))));
        Uri x = file("x", "X"), y = file("y", "Y");
        assertEquals("X", text(ok(a -> mgr.uploadFile(x, a))));
        List<String> urls = ok(a -> mgr.uploadFiles(Arrays.asList(y, x), Arrays.asList(FileUtil.getFileInfo(y), FileUtil.getFileInfo(x)), a));
        assertEquals("Y X", text(urls.get(0)) + " " + text(urls.get(1)));
        assertEquals("cancelled", fails(a -> {
            mgr.uploadFile(x, a);
            mgr.cancelUpload();
        }));
    }

    @Test
    public void taskResultPathIsTheCacheFileNamedByTheParamsMd5() throws Exception {
        JSONObject params = new JSONObject().put("k", 1);
        String path = AppInfo.appContext.getCacheDir() + "/task_result_" + MD5Util.md5("{\"k\":1}") + ".pdf";
        assertEquals(path, mgr.getTaskResultFPath(params, "pdf"));
        assertEquals(path, mgr.getTaskResultFPath(params.toString(), "pdf"));
    }
}
