/*
 * Tests tag management and the job pager on the shared job test base. Jobs are submitted, tags are
 * created and assigned, and each result list is compared as its space-joined titles. The first
 * test lists, counts, searches, renames and deletes tags, and expects jobs filed under a deleted
 * tag to be gone too. The pager test pages through tags and then untagged jobs, and checks that a
 * load that fails keeps the pager's position.
 */
package com.priratra.globallibs.business;

import static org.junit.Assert.*;

import com.priratra.globallibs.entity.JobItemEntity;
import com.priratra.globallibs.entity.LocalCredential;

import org.junit.Test;

import java.util.List;

public class TagMgrTest extends JobTestBase {
    final TagMgr tags = TagMgr.getInstance();
    final JobTaskPager pager = JobTaskPager.getInstance();

    @Test
    public void tagsListSearchRenameMoveAndDelete() throws Exception {
        // The value that ok gives back is the new tag's id, which later calls use to name the tag.
        int work = ok(a -> tags.createTag("work", a));
        int home = ok(a -> tags.createTag("home", a));
        int j1 = submit("report"), j2 = submit("report draft"), j3 = submit("notes");
        ok(a -> tags.updateJobTag(new int[]{j1, j2}, work, a));
        assertEquals("work home", titles(ok(a -> tags.getTagList(1, 10, a))));
        List<JobItemEntity> counted = ok(a -> tags.getTagListWithTagCnt(1, 10, a));
        // Counts follow list order: j1 and j2 were assigned to work, and none to home.
        assertEquals("2 0", counted.get(0).tagcnt + " " + counted.get(1).tagcnt);
        assertEquals("report report draft", titles(ok(a -> tags.search("report", a))));
        // Limited to the work tag, only the title containing "draft" matches.
        assertEquals("report draft", titles(ok(a -> tags.search("draft", work, a))));
        assertEquals("report report draft", titles(ok(a -> tags.getJobFromTag(1, 10, work, a))));
        ok(a -> tags.updateTag(home, "house", a));
        ok(a -> tags.deleteTag(new int[]{work}, a));
        assertEquals("house", titles(ok(a -> tags.getTagList(1, 10, a))));
        // Only j3 is returned: deleting the work tag also removed j1 and j2, which were filed
        // under it.
        assertEquals("notes", titles(ok(a -> JobMgr.getInstance().getJobs(new String[]{"" + j1, "" + j2, "" + j3}, a))));
        // An empty tag name is refused, and fails reports this as the string "false".
        assertEquals("false", fails(a -> tags.createTag("", a)));
        // work was deleted above, so renaming it is refused.
        assertEquals("no such tag", fails(a -> tags.updateTag(work, "x", a)));
    }

    String next() throws Exception {
        return titles(ok(a -> pager.nextJobList(a)));
    }

    @Test
    public void pagerGivesTagsThenUntaggedJobsMixedAtTheSeam() throws Exception {
        int t1 = ok(a -> tags.createTag("t1", a));
        for (String t : new String[]{"t2", "t3"}) ok(a -> tags.createTag(t, a));
        int tagged = submit("tagged");
        ok(a -> JobMgr.getInstance().moveJob(tagged, t1, a));
        for (String title : new String[]{"j1", "j2", "j3", "j4"}) submit(title);
        // "tagged" was moved into t1, so it is not among the untagged jobs. With three tags and
        // four jobs, a page size of 2 gives pages of 2, 2, 2 and 1, and the second page spans both
        // kinds.
        pager.reset(2);
        assertEquals("t1 t2", next());
        assertEquals("t3 j1", next());
        assertEquals("j2 j3", next());
        assertFalse(pager.loadEnded());
        assertEquals("j4", next());
        assertTrue(pager.loadEnded());
        // Past the last page, another load fails with "null".
        assertEquals("null", fails(a -> pager.nextJobList(a)));
        // reset starts again from the first page with the new size: 5 then 2 covers all seven
        // items.
        pager.reset(5);
        assertEquals("t1 t2 t3 j1 j2", next());
        assertEquals("j3 j4", next());
        pager.reset(2); // a failed load answers, and the same page comes when asked again
        // The current uid and token are kept here so they can be restored after the logout makes
        // the next load fail.
        LocalCredential me = new LocalCredential();
        me.init();
        MainService.getInstance().logout();
        fails(a -> pager.nextJobList(a));
        MainService.getInstance().updateCredential(me.uid, me.token);
        assertEquals("t1 t2", next());
    }
}
