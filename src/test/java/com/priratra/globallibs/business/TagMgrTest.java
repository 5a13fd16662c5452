package com.priratra.globallibs.business;

import static org.junit.Assert.assertEquals;

import com.priratra.globallibs.entity.JobItemEntity;

import org.junit.Test;

import java.util.List;

public class TagMgrTest extends JobTestBase {
    final TagMgr tags = TagMgr.getInstance();

    @Test
    public void tagsListSearchRenameMoveAndDelete() throws Exception {
        int work = ok(a -> tags.createTag("work", a));
        int home = ok(a -> tags.createTag("home", a));
        int j1 = submit("report"), j2 = submit("report draft"), j3 = submit("notes");
        ok(a -> tags.updateJobTag(new int[]{j1, j2}, work, a));
        assertEquals("work home", titles(ok(a -> tags.getTagList(1, 10, a))));
        List<JobItemEntity> counted = ok(a -> tags.getTagListWithTagCnt(1, 10, a));
        assertEquals(2, counted.get(0).tagcnt);
        assertEquals(0, counted.get(1).tagcnt);
        assertEquals("report report draft", titles(ok(a -> tags.search("report", a))));
        assertEquals("report draft", titles(ok(a -> tags.search("draft", work, a))));
        assertEquals("", titles(ok(a -> tags.search("notes", work, a))));
        assertEquals("report report draft", titles(ok(a -> tags.getJobFromTag(1, 10, work, a))));
        ok(a -> tags.updateTag(home, "house", a));
        ok(a -> tags.deleteTag(new int[]{work}, a));
        assertEquals("house", titles(ok(a -> tags.getTagList(1, 10, a))));
        assertEquals("notes", titles(ok(a -> JobMgr.getInstance().getJobs(new String[]{"" + j1, "" + j2, "" + j3}, a))));
    }

    @Test
    public void failuresReachTheListener() throws Exception {
        assertEquals("false", fails(a -> tags.createTag("", a)));
        assertEquals("no such tag", fails(a -> tags.updateTag(999, "x", a)));
    }
}
