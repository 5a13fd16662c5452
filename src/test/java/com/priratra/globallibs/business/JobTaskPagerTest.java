package com.priratra.globallibs.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class JobTaskPagerTest extends JobTestBase {
    final JobTaskPager pager = JobTaskPager.getInstance();

    String next() throws Exception {
        return titles(ok(a -> pager.nextJobList(a)));
    }

    @Test
    public void pagesTagsThenUntaggedJobsMixedAtTheSeam() throws Exception {
        int t1 = ok(a -> TagMgr.getInstance().createTag("t1", a));
        ok(a -> TagMgr.getInstance().createTag("t2", a));
        ok(a -> TagMgr.getInstance().createTag("t3", a));
        int tagged = submit("tagged");
        ok(a -> JobMgr.getInstance().moveJob(tagged, t1, a));
        for (String title : new String[]{"j1", "j2", "j3", "j4"}) submit(title);
        pager.reset(2);
        assertEquals("t1 t2", next());
        assertEquals("t3 j1", next());
        assertEquals("j2 j3", next());
        assertFalse(pager.loadEnded());
        assertEquals("j4", next());
        assertTrue(pager.loadEnded());
        assertEquals("null", fails(a -> pager.nextJobList(a)));
        pager.reset(5);
        assertEquals("t1 t2 t3 j1 j2", next());
        assertEquals("j3 j4", next());
        assertTrue(pager.loadEnded());
    }
}
