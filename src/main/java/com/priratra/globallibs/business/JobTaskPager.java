/*
 * Pages through one combined list in which tag entries come first and jobs with tag id 0 follow,
 * keeping every loaded item in memory and handing out fixed-size pages. nextJobList advances the
 * page count; when allList is too short it calls loadMore up to twice. Each loadMore fetches one
 * server page, from the tag source until a short page ends it, then from the job source. All state
 * lives in the shared instance, so reset must run before a new browse.
 */
package com.priratra.globallibs.business;

import com.priratra.globallibs.AppUtil;
import com.priratra.globallibs.entity.JobItemEntity;
import com.priratra.globallibs.listener.IExecListener;
import com.priratra.globallibs.listener.IGetDataListener;

import java.util.ArrayList;
import java.util.List;

public class JobTaskPager {
    private static JobTaskPager _instance;
    /**
     * Last server page asked for from each source; increased before a fetch, so the first request
     * is page 1, and decreased again if that fetch fails.
     */
    private int tag_pIndex = 0;
    private int job_pIndex = 0;

    /**
     * Pages already handed out; page n covers allList items (n-1)*pSize up to n*pSize.
     */
    private int pIndex = 0;
    private int pSize = 10;
    //tag_job是否完成了
    boolean isTagListEnd = false;
    boolean isJobListEnd = false;
    // 从JobMgr中获取的实际数据列表
    private List<JobItemEntity> allList = new ArrayList<>();
    final int[] NONE_TAG = new int[]{0};

    public static JobTaskPager getInstance() {
        if (_instance == null) {
            _instance = new JobTaskPager();
        }
        return _instance;
    }

    /**
     * 加载数据方法，先加载tag，tag加载完后再加载job
     */
    private void loadMore(IExecListener execListener) {
        // 如果不能进行下一页加载，直接返回
        if (loadEnded()) {
            execListener.onSuccess(null);
            return;
        }
        AppUtil.h("pIndex=" + pIndex);
        if (isTagListEnd) {
            AppUtil.h("加载job 当前下标：" + job_pIndex);
            //现在开始加载job
            job_pIndex++;
            JobMgr.getInstance().getJobListByTag(pSize, job_pIndex, NONE_TAG, new IGetDataListener<List<JobItemEntity>>() {
                @Override
                public void onSuccess(List<JobItemEntity> joblist) {
                    allList.addAll(joblist);
                    // A short or empty job page ends the job source, since any size below pSize
                    // counts as short.
                    if (joblist.size() < pSize) {
                        isJobListEnd = true;
                    }
                    execListener.onSuccess(null);
                }

                @Override
                public void onFailure(Object reasonObj) {
                    job_pIndex--;
                    execListener.onFailure(reasonObj);
                }
            });
        } else {
            tag_pIndex++;
            AppUtil.h("加载tag 当前下标：" + tag_pIndex);
            //现在开始加载tag
            TagMgr.getInstance().getTagListWithTagCnt(tag_pIndex, pSize, new IGetDataListener<List<JobItemEntity>>() {
                @Override
                public void onSuccess(List<JobItemEntity> tagData) {
                    // A short or empty tag page ends the tag source, so the next loadMore switches
                    // to jobs.
                    if (tagData.size() > 0) {
                        allList.addAll(tagData);
                        if (tagData.size() < pSize) {
                            isTagListEnd = true;
                        }
                    } else {
                        isTagListEnd = true;
                    }
                    execListener.onSuccess(null);
                }

                @Override
                public void onFailure(Object reasonObj) {
                    tag_pIndex--;
                    execListener.onFailure(reasonObj);
                }
            });
        }
    }

    /**
     * 判断的数据加载情况是否已经无法继续加载数据
     */
    public boolean loadEnded() {
        return isJobListEnd && isTagListEnd;
    }

    /**
     * 下一页数据
     *
     * @param listener
     */
    public void nextJobList(IGetDataListener<List<JobItemEntity>> listener) {
        // Fails once both lists have ended and every loaded item has been handed out.
        if (loadEnded() && allList.size() <= pIndex * pSize) {
            listener.onFailure(null);
            return;
        }
        // pIndex advances before any loading and is rolled back if a load fails, so the same page
        // is asked for again.
        pIndex++;
        int total = pIndex * pSize;
        AppUtil.h("需要 total = " + total + ", alllist = " + allList.size());
        if (allList.size() >= total) {
            // 情况一，已经加载了下一组数据
            AppUtil.h("已经加载过了");
            listener.onSuccess(getPage());
        } else {
            // 情况二，还没有加载下一组数据，或者已经到达数据末尾
            loadMore(new IExecListener() {
                @Override
                public void onSuccess(Object dataObj) {
                    // A second load tops up a page when tags ran short. With pSize 10, tags return
                    // 4, so a job page is fetched, giving 14 items for page one.
                    if (allList.size() < total) {
                        loadMore(new IExecListener() {
                            @Override
                            public void onSuccess(Object dataObj1) {
                                listener.onSuccess(getPage());
                            }

                            @Override
                            public void onFailure(Object reasonObj) {
                                pIndex--;
                                listener.onFailure(reasonObj);
                            }
                        });
                    } else {
                        listener.onSuccess(getPage());
                    }
                }

                @Override
                public void onFailure(Object reasonObj) {
                    pIndex--;
                    listener.onFailure(reasonObj);
                }
            });
        }
    }

    /**
     * 从数据列表中获取某一页的数据
     */
    private List<JobItemEntity> getPage() {
        int end = pIndex * pSize;
        int start = (pIndex - 1) * pSize;
        // The last page may be short: with 14 items and pIndex 2 it returns items 10 to 13.
        if (allList.size() <= end) {
            // 数据末尾不足一页
            return new ArrayList<>(allList.subList(start, allList.size()));
        }
        return new ArrayList<>(allList.subList(start, end));
    }

    //重置Pager的状态
    public void reset(int psize) {
        // Clears indices, flags and items so paging restarts from the first tag page with the new
        // page size.
        pSize = psize;
        pIndex = 0;
        tag_pIndex = 0;
        job_pIndex = 0;
        isTagListEnd = false;
        isJobListEnd = false;
        allList.clear();
    }
}
