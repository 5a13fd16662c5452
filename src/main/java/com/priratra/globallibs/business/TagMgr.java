/*
 * Wraps MainService calls for creating, listing, renaming and deleting tags and for searching and
 * tagging jobs. Each method forwards its arguments and relays the service callback to the caller,
 * mostly unchanged. createTag turns the answer into an integer and hides the failure reason.
 * deleteTag chains two service calls in order: it detaches the jobs from the tags first, then
 * deletes the tags themselves.
 */
package com.priratra.globallibs.business;

import com.priratra.globallibs.entity.JobItemEntity;
import com.priratra.globallibs.listener.IGetDataListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TagMgr {
    private static TagMgr _instance;

    private List<JobItemEntity> jobList = new ArrayList<>();

    /**
     * Created on the first getInstance call and then reused for all later calls.
     */
    public static TagMgr getInstance() {
        if (_instance == null) {
            _instance = new TagMgr();
        }
        return _instance;
    }

    /**
     * The caller receives the integer under "data" of the server answer, or 0 when it is missing
     * or not a number.
     */
    public void createTag(String title, IGetDataListener<Integer> listener) {
        MainService.getInstance().createTag(title, new IGetDataListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject dataObj) {
                listener.onSuccess(dataObj.optInt("data"));
            }

            @Override
            public void onFailure(Object reasonObj) {
                // The failure reason is dropped and replaced with Boolean false, so callers cannot
                // see why creation failed.
                listener.onFailure(false);
            }
        });
    }

    public void getTagList(int pindex, int psize, IGetDataListener<List<JobItemEntity>> listener) {
        // Passes 0 as the third service argument; getTagListWithTagCnt differs only in passing 1.
        MainService.getInstance().getTagList(pindex, psize, 0, new IGetDataListener<List<JobItemEntity>>() {
            @Override
            public void onSuccess(List<JobItemEntity> dataObj) {
                listener.onSuccess(dataObj);
            }

            @Override
            public void onFailure(Object reasonObj) {
                listener.onFailure(reasonObj);
            }
        });
    }
    /**
     * Same call as getTagList with the third service argument set to 1, so paging works the same
     * in both.
     */
    public void getTagListWithTagCnt(int pindex, int psize, IGetDataListener<List<JobItemEntity>> listener) {
        MainService.getInstance().getTagList(pindex, psize, 1, new IGetDataListener<List<JobItemEntity>>() {
            @Override
            public void onSuccess(List<JobItemEntity> dataObj) {
                listener.onSuccess(dataObj);
            }

            @Override
            public void onFailure(Object reasonObj) {
                listener.onFailure(reasonObj);
            }
        });
    }

    public void search(String title, IGetDataListener<List<JobItemEntity>> listener) {
        // Title-only search passes -1 and null for the other two service arguments.
        MainService.getInstance().getJobList(title, -1, null, new IGetDataListener<List<JobItemEntity>>() {
            @Override
            public void onSuccess(List<JobItemEntity> dataObj) {
                listener.onSuccess(dataObj);
            }

            @Override
            public void onFailure(Object reasonObj) {
                listener.onFailure(reasonObj);
            }
        });
    }
    public void search(String title,int tagId, IGetDataListener<List<JobItemEntity>> listener) {
        // Uses a different getJobList overload with the fixed arguments 200 and 1 ahead of the
        // title and tag id.
        MainService.getInstance().getJobList(200, 1,title,tagId, new IGetDataListener<List<JobItemEntity>>() {
            @Override
            public void onSuccess(List<JobItemEntity> dataObj) {
                listener.onSuccess(dataObj);
            }

            @Override
            public void onFailure(Object reasonObj) {
                listener.onFailure(reasonObj);
            }
        });
    }

    /**
     * 更新标签
     *
     * @param id     标签ID
     * @param title  标签新命名
     * @param listen 返回监听
     */
    public void updateTag(int id, String title, IGetDataListener<JSONObject> listen) {
        MainService.getInstance().updateTag(id, title, new IGetDataListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject dataObj) {
                listen.onSuccess(dataObj);
            }

            @Override
            public void onFailure(Object reasonObj) {
                listen.onFailure(reasonObj);
            }
        });
    }

    /**
     * 删除标签
     *
     * @param ids    标签ID集合
     * @param listen 返回监听
     */
    public void deleteTag(int[] ids, IGetDataListener<JSONObject> listen) {
        // Deletion takes two steps on the same id array: the jobs are unlinked from the tags
        // first, and only on success are the tags deleted.
        MainService.getInstance().deleteJobForTag(ids, new IGetDataListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject dataObj) {
                // The caller receives the answer of this second call; the first call's answer is
                // discarded.
                MainService.getInstance().deleteTag(ids, new IGetDataListener<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject dataObj) {
                        listen.onSuccess(dataObj);
                    }

                    @Override
                    public void onFailure(Object reasonObj) {
                        listen.onFailure(reasonObj);
                    }
                });
            }

            @Override
            public void onFailure(Object reasonObj) {
                // If unlinking fails, the tags are never deleted and the caller gets the first
                // call's failure.
                listen.onFailure(reasonObj);
            }
        });
    }

    /**
     * 更新任务的标签
     *
     * @param jobId  任务ID集合
     * @param tagId  标签ID
     * @param listen 返回监听
     */
    public void updateJobTag(int[] jobId, int tagId, IGetDataListener<JSONObject> listen) {
        // Applies one tag id to every job id in the array with a single service call.
        MainService.getInstance().updateJobTag(jobId, tagId, new IGetDataListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject dataObj) {
                listen.onSuccess(dataObj);
            }

            @Override
            public void onFailure(Object reasonObj) {
                listen.onFailure(reasonObj);
            }
        });
    }

    /**
     * 获取标签下的任务列表
     *
     * @param pIndex 分页信息
     * @param pSize  分页信息
     * @param tagId  标签ID
     * @param listen 返回监听
     */
    public void getJobFromTag(int pIndex, int pSize, int tagId, IGetDataListener<List<JobItemEntity>> listen) {
        // Pages through the jobs of one tag; the list from the service reaches the caller
        // unchanged.
        MainService.getInstance().getJobFromTag(pIndex, pSize, tagId, new IGetDataListener<List<JobItemEntity>>() {
            @Override
            public void onSuccess(List<JobItemEntity> dataObj) {
                listen.onSuccess(dataObj);
            }

            @Override
            public void onFailure(Object reasonObj) {
                listen.onFailure(reasonObj);
            }
        });
    }
}
