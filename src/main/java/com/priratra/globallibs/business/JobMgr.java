/*
 * Wraps job and task operations behind a lazily created shared instance. Uploads go through one
 * AliOSS client under a per-user prefix, job queries and edits are forwarded to MainService, and
 * remote tasks are requested and then polled until a result URL arrives. Parameter maps are first
 * registered with the shared TaskDataConverter with addJobMap, then process must report success
 * before convert or convertResult runs, so every map-based execute, submit, save, update and add
 * follows that order. Every getJobList overload stores the list it receives in joblist, which
 * getJobItem(int) later reads by position.
 */
package com.priratra.globallibs.business;

import android.net.Uri;

import com.priratra.globallibs.AppInfo;
import com.priratra.globallibs.AppUtil;
import com.priratra.globallibs.entity.JobItemEntity;
import com.priratra.globallibs.file.FileInfo;
import com.priratra.globallibs.file.FileUtil;
import com.priratra.globallibs.listener.IExecListener;
import com.priratra.globallibs.listener.IGetDataListener;
import com.priratra.globallibs.listener.IMultipleUploadListener;
import com.priratra.globallibs.listener.IUploadListener;
import com.priratra.globallibs.misc.HelperFunc;
import com.priratra.globallibs.misc.MD5Util;
import com.priratra.globallibs.upload.AliOSS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JobMgr {
    //最近一次获取的job列表
    private List<JobItemEntity> joblist;
    /**
     * Status string from the task query that means the task failed; polling then ends with
     * onSuccess(null) rather than onFailure.
     */
    final String TASK_FAIL = "-1";
    private static JobMgr _instance;
    /**
     * Single upload client shared by every upload method here, so cancelUpload acts on whichever
     * upload this client is running.
     */
    private AliOSS oss;

    /**
     * Public, so a caller can build a separate manager with its own AliOSS client and joblist,
     * apart from the one getInstance returns.
     */
    public JobMgr() {
        oss = new AliOSS();
    }

    public static JobMgr getInstance() {
        if (_instance == null) {
            _instance = new JobMgr();
        }
        return _instance;
    }

    /**
     * 执行任务
     * tasktype 任务名称
     * taskparam 任务参数
     * listener 执行结果返回
     */
    public void execTask(String tasktype,
                         HashMap<String, Object> taskparam,
                         IGetDataListener<JSONObject> listener) {
        // The map is registered with the shared converter before process runs, and convert is only
        // reached from process's success callback, so if processing fails the listener gets the
        // reason and no task is requested.
        TaskDataConverter converter = TaskDataConverter.getInstance();
        converter.addJobMap(taskparam);
        TaskDataConverter.getInstance().process(new IExecListener<Boolean>() {
            @Override
            public void onSuccess(Boolean dataObj) {
                JSONObject object = converter.convert(taskparam);
                execTask(tasktype, object, listener);
            }

            @Override
            public void onFailure(Object reasonObj) {
                listener.onFailure(reasonObj);
            }
        });
    }

    public void execTask(String tasktype,
                         JSONObject taskparams,
                         IGetDataListener<JSONObject> listener) {
        // requestTask hands back a task id, which is then used for polling instead of a result;
        // failures before an id exists go straight to the listener.
        MainService.getInstance().requestTask(tasktype, taskparams, new IGetDataListener<String>() {
            @Override
            public void onSuccess(String taskid) {
                // The first status query waits one second after the id arrives, the same gap used
                // between later polls.
                AppUtil.runDelay(1000, () -> queryTaskResult(taskid, tasktype, listener));
            }

            @Override
            public void onFailure(Object reasonObj) {
                listener.onFailure(reasonObj);
            }
        });
    }


    /**
     * 该方法是循环调用
     * 查询任务用的 任务类型是 tasktype，任务id是 taskid
     * 返回的一般都是json结果地址
     */
    private void queryTaskResult(String taskid, String taskTyp, IGetDataListener<JSONObject> listener) {
        // Each call sends one query; the loop comes from the delayed self-call below, which passes
        // the same taskid, taskTyp and listener every round. On a URL result, the JSON is
        // downloaded and parsed by HelperFunc.getURLJson, and that object is what the caller
        // receives.
        MainService.getInstance().queryTask(taskid, taskTyp, new IGetDataListener<String>() {
            @Override
            public void onSuccess(String result) {
                // Only "-1" or a string starting with "http" ends polling. Any other value,
                // including null, schedules another query 1000 ms later. There is no retry limit,
                // so polling runs until the server returns one of the two or a query fails.
                if (TASK_FAIL.equals(result)) {
                    //任务失败
                    listener.onSuccess(null);
                } else if (result != null && result.startsWith("http")) {
                    //返回了任务数据 URL地址，解析json直接返回
                    HelperFunc.getURLJson(result, new IGetDataListener<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject json) {
                            listener.onSuccess(json);
                        }

                        @Override
                        public void onFailure(Object reasonObj) {
                            listener.onFailure(reasonObj);
                        }
                    });
                } else {
                    //还需要继续查询
                    AppUtil.runDelay(1000, () -> queryTaskResult(taskid, taskTyp, listener));
                }
            }

            @Override
            public void onFailure(Object reasonObj) {
                listener.onFailure(reasonObj);
            }
        });
    }


    /**
     * 上传文字内容(string) 比如文本识别的结果
     */
    public void uploadContent(String content, IUploadListener listener) {
        // Text is stored under user_storage/<appID>/<uid>/, with the uid read from MainService at
        // call time; for uid 42 the prefix ends in /42/.
        int uid = MainService.getInstance().getUID();
        String path = "user_storage/" + AppInfo.appID + "/" + uid + "/";
        oss.uploadContent(content, path, uid, listener);
    }

    /**
     * 上传Uri文件，适用于单文件 选择后立即执行
     */
    @Deprecated
    public void uploadTempFile(Uri uri, int uid, IUploadListener listener) {
        // Reads file info from the Uri, then keeps the caller's uid, so the upload lands in that
        // uid's temp_files folder.
        uploadTempFile(uri, FileUtil.getFileInfo(uri), uid, listener);
    }

    /**
     * 上传Uri文件，适用于单文件 选择后立即执行，uid从websvr获得
     */
    @Deprecated
    public void uploadTempFile(Uri uri, IUploadListener listener) {
        // Reads file info from the Uri and takes the uid from MainService through the
        // three-argument form.
        uploadTempFile(uri, FileUtil.getFileInfo(uri), listener);
    }

    /**
     * 上传本地路径的文件
     */
    @Deprecated
    public void uploadTempFile(String filepath, IUploadListener listener) {
        // Despite its name, this local-path form writes under user_storage/, while the Uri forms
        // of uploadTempFile use temp_files/.
        FileInfo finfo = FileUtil.getFileInfo(filepath);
        int uid = MainService.getInstance().getUID();
        String path = "user_storage/" + AppInfo.appID + "/" + uid + "/";
        oss.uploadFile(filepath, path, finfo, listener);
    }

    /**
     * 上传Uri文件，适用于单文件 选择后立即执行，uid从websvr获得
     */
    @Deprecated
    public void uploadTempFile(Uri uri, FileInfo finfo, IUploadListener listener) {
        int uid = MainService.getInstance().getUID();
        String path = "temp_files/" + AppInfo.appID + "/" + uid + "/";
        oss.uploadFile(uri, path, finfo, listener);
    }

    /**
     * 上传文件，使用指定的uid
     */
    @Deprecated
    public void uploadTempFile(Uri uri, FileInfo finfo, int uid, IUploadListener listener) {
        // The folder follows whatever uid the caller passes, not the id held by MainService.
        String path = "temp_files/" + AppInfo.appID + "/" + uid + "/";
        oss.uploadFile(uri, path, finfo, listener);
    }

    /**
     * 上传Uri文件，适用于单文件 选择后立即上传
     * 通过websvr 拿到 uid上传
     */
    public void uploadFile(Uri uri, IUploadListener listener) {
        // Resolves file info from the Uri before uploading.
        uploadFile(uri, FileUtil.getFileInfo(uri), listener);
    }

    /**
     * 上传文件
     * 通过websvr 拿到 uid上传
     */
    public void uploadFile(Uri uri, FileInfo finfo, IUploadListener listener) {
        // Current single-file upload: user_storage prefix with the uid from MainService.
        int uid = MainService.getInstance().getUID();
        String path = "user_storage/" + AppInfo.appID + "/" + uid + "/";
        oss.uploadFile(uri, path, finfo, listener);
    }

    /**
     * 上传多个文件，适用同一类型任务的文件
     */
    public void uploadFiles(List<Uri> uris, List<FileInfo> fileInfos, IMultipleUploadListener listener) {
        // Every file shares one prefix; both lists are handed to oss.uploadFiles as given.
        int uid = MainService.getInstance().getUID();
        String path = "user_storage/" + AppInfo.appID + "/" + uid + "/";
        oss.uploadFiles(uris, path, fileInfos, listener);
    }

    /**
     * 取消oss上传
     */
    public void cancelUpload() {
        oss.cancelCurrent();
    }

    /**
     * 提交job job字符串
     */
    public void submitJob(String filename, int jobtype, JSONArray jobparams, IGetDataListener listener) {
        // The JSON array is sent as is; unlike the map overloads, no converter step runs.
        MainService.getInstance().submitJob(filename, jobtype, jobparams, listener);
    }

    /**
     * 提交job 自定义任务名 job字符串 仅提交时使用 add newjob
     */
    @Deprecated
    public void submitJob(String filename, int jobtype, JSONArray jobparams, JSONArray jobresult, IGetDataListener listener) {
        MainService.getInstance().submitJob(filename, jobtype, jobparams, jobresult, listener);
    }

    /**
     * 重新提交job
     */
    @Deprecated
    public void resubmitJob(int jobid, int jobtype, JSONArray jobparams, IGetDataListener listener) {
        MainService.getInstance().resubmitJob(jobid, jobtype, jobparams, listener);
    }

    /**
     * 获取job实体
     */
    public void queryJob(int id, IGetDataListener<JobItemEntity> listener) {
        // Looks a job up through the id form of getJobList, so on success joblist is replaced by
        // this one-item list. An empty result becomes onFailure(null), whereas getJobItem(int,
        // listener) reports the same case as onSuccess(null).
        getJobList(null, -1, new String[]{Integer.toString(id)}, new IGetDataListener<List<JobItemEntity>>() {
            @Override
            public void onSuccess(List<JobItemEntity> dataObj) {
                if (dataObj.size() > 0) {
                    listener.onSuccess(dataObj.get(0));
                } else {
                    listener.onFailure(null);
                }
            }

            @Override
            public void onFailure(Object reasonObj) {
                listener.onFailure(reasonObj);
            }
        });
    }

    /**
     * 优先使用带分页的 job列表 不带分页
     */
    @Deprecated
    public void getJobList(String title,
                           int status,
                           String[] idlist,
                           IGetDataListener<List<JobItemEntity>> listener) {
        // Stores the list before forwarding it, so getJobItem(int) indexes into this result; a
        // failure leaves the previous list in place.
        MainService.getInstance().getJobList(title, status, idlist, new IGetDataListener<List<JobItemEntity>>() {
            @Override
            public void onSuccess(List<JobItemEntity> dataObj) {
                JobMgr.this.joblist = dataObj;
                listener.onSuccess(joblist);
            }

            @Override
            public void onFailure(Object reasonObj) {
                listener.onFailure(reasonObj);
            }
        });
    }


    /**
     * 优先使用带分页的 获取Job列表 最简单的查询 获取指定title以及指定状态与任务类型的job+tasks
     */
    @Deprecated
    public void getJobList(String title,
                           int status,
                           int pSize,
                           int pIndex,
                           int jobType,
                           IGetDataListener<List<JobItemEntity>> listener) {
        // Same caching as the other getJobList overloads, filtered by a single job type.
        MainService.getInstance().getJobList(title, status, pSize, pIndex, jobType, new IGetDataListener<List<JobItemEntity>>() {
            @Override
            public void onSuccess(List<JobItemEntity> dataObj) {
                JobMgr.this.joblist = dataObj;
                listener.onSuccess(joblist);
            }

            @Override
            public void onFailure(Object reasonObj) {
                listener.onFailure(reasonObj);
            }
        });
    }


    /**
     * 优先使用带分页的 同上，任务类型是多个任务类型
     */
    @Deprecated
    public void getJobList(String title,
                           int status,
                           int pSize,
                           int pIndex,
                           List<Integer> jobType,
                           IGetDataListener<List<JobItemEntity>> listener) {
        // Same as above with a list of job types.
        MainService.getInstance().getJobList(title, status, pSize, pIndex, jobType, new IGetDataListener<List<JobItemEntity>>() {
            @Override
            public void onSuccess(List<JobItemEntity> dataObj) {
                JobMgr.this.joblist = dataObj;
                listener.onSuccess(joblist);
            }

            @Override
            public void onFailure(Object reasonObj) {
                listener.onFailure(reasonObj);
            }
        });
    }

    /**
     * 获取Job列表 按title、tag、状态与任务类型查询 带分页
     */
    public void getJobList(int pSize,
                           int pIndex,
                           String title,
                           int[] tags,
                           int[] status,
                           int[] jobType,
                           IGetDataListener<List<JobItemEntity>> listener) {
        // Tags, statuses and job types are passed as arrays; getJobListByTag calls this with nulls
        // for the filters it does not use.
        MainService.getInstance().getJobList(pSize, pIndex, title, tags, status, jobType, new IGetDataListener<List<JobItemEntity>>() {
            @Override
            public void onSuccess(List<JobItemEntity> dataObj) {
                JobMgr.this.joblist = dataObj;
                listener.onSuccess(joblist);
            }

            @Override
            public void onFailure(Object reasonObj) {
                listener.onFailure(reasonObj);
            }
        });
    }


    /**
     * 获取job内容（根据多个IDs）
     */
    public void getJobs(String[] idlist, IGetDataListener<List<JobItemEntity>> listener) {
        // Goes to MainService directly, so joblist is not updated by this call.
        MainService.getInstance().getJobList(null, -1, idlist, listener);
    }

    /**
     * 获取Job内容 单个job
     */
    public void getJobItem(int jobid, IGetDataListener<JobItemEntity> listener) {
        // Also skips the joblist cache. A null or empty result is reported as onSuccess(null), so
        // callers must check for null.
        String[] ids = new String[]{String.valueOf(jobid)};
        MainService.getInstance().getJobList(null, -1, ids, new IGetDataListener<List<JobItemEntity>>() {
            @Override
            public void onSuccess(List<JobItemEntity> joblist) {
                if (null == joblist || joblist.size() == 0) {
                    listener.onSuccess(null);
                } else {
                    listener.onSuccess(joblist.get(0));
                }
            }

            @Override
            public void onFailure(Object reasonObj) {
                listener.onFailure(reasonObj);
            }
        });
    }

    /**
     * 根据tag查询jobs
     */
    public void getJobListByTag(int pSize,
                                int pIndex,
                                int[] tag_ids,
                                IGetDataListener<List<JobItemEntity>> listener) {
        // Passes null for title, status and job type, leaving tag_ids as the only filter given.
        getJobList(pSize, pIndex, null, tag_ids, null, null, listener);
    }

    /**
     * 查询jobs
     */
    public void getJobList(int pSize,
                           int pIndex,
                           IGetDataListener<List<JobItemEntity>> listener) {
        // Paged query with every filter null; the result replaces joblist.
        MainService.getInstance().getJobList(pSize, pIndex, null, null, null, null, new IGetDataListener<List<JobItemEntity>>() {
            @Override
            public void onSuccess(List<JobItemEntity> dataObj) {
                JobMgr.this.joblist = dataObj;
                listener.onSuccess(joblist);
            }

            @Override
            public void onFailure(Object reasonObj) {
                listener.onFailure(reasonObj);
            }
        });
    }

    /**
     * 删除指定的单个job的任务
     */
    public void delJobItem(String jobid,
                           IGetDataListener listener) {
        MainService.getInstance().delJobItem(jobid, listener);
    }

    /**
     * 删除多个job的任务
     */
    public void delJobItems(List<String> jobIds,
                            IGetDataListener listener) {
        MainService.getInstance().delJobItems(jobIds, listener);
    }

    /**
     * 获取指定的job
     */
    public JobItemEntity getJobItem(int itemindex) {
        // Index is a position in the list from the last successful getJobList call, not a job id;
        // joblist is null until such a call succeeds.
        return joblist.get(itemindex);
    }


    /**
     * 获取任务结果存放的临时缓存文件的地址
     */
    public String getTaskResultFPath(JSONObject taskparams, String format) {
        // The file name is the MD5 of the parameters' JSON text, so the same parameters map to the
        // same cache file. With format "json" the path is <cacheDir>/task_result_<md5>.json.
        String fname = MD5Util.md5(taskparams.toString());
        return AppInfo.appContext.getCacheDir() + "/task_result_" + fname + "." + format;
    }

    public String getTaskResultFPath(String taskparams, String format) {
        // Hashes the string directly, so passing taskparams.toString() gives the same path as the
        // JSONObject form.
        String fname = MD5Util.md5(taskparams);
        return AppInfo.appContext.getCacheDir() + "/task_result_" + fname + "." + format;
    }

    /**
     * 提交单个任务参数的job
     */
    public void submitJob(String filename, int jobtype, HashMap<String, Object> jobparam, IGetDataListener listener) {
        // Wraps the single map in a one-element list for the list form.
        List<HashMap<String, Object>> jobparams = new ArrayList<>();
        jobparams.add(jobparam);
        submitJob(filename, jobtype, jobparams, listener);
    }


    /**
     * 自定义任务 先判断任务类型提交任务
     * filename 本地上传的原文件名
     * jobtype 任务类型
     * jobparams 任务参数
     * listener 任务结果回调
     */
    public void submitJob(String filename, int jobtype, List<HashMap<String, Object>> jobparams, IGetDataListener listener) {
        // Register, process, then convert to a JSONArray; submission happens only after processing
        // succeeds, otherwise the reason goes to the listener.
        TaskDataConverter converter = TaskDataConverter.getInstance();
        converter.addJobMap(jobparams);
        TaskDataConverter.getInstance().process(new IExecListener<Boolean>() {
            @Override
            public void onSuccess(Boolean dataObj) {
                JSONArray array = converter.convert(jobparams);
                MainService.getInstance().submitJob(filename, jobtype, array, listener);
            }

            @Override
            public void onFailure(Object reasonObj) {
                listener.onFailure(reasonObj);
            }
        });
    }

    /**
     * 自定义任务 先判断任务类型保存任务
     * filename 本地上传的原文件名
     * jobtype 任务类型
     * jobparams 任务参数
     * jobresult 任务结果
     * listener 任务结果回调
     */
    public void saveJob(String filename, int jobtype, List<HashMap<String, Object>> jobparams, List<HashMap<String, Object>> jobresult, IGetDataListener listener) {
        // Parameters and results are registered before the single process call. Parameters are
        // then converted at once, while results go through convertResult, which calls back with a
        // JSONArray that is sent as the job result.
        TaskDataConverter converter = TaskDataConverter.getInstance();
        converter.addJobMap(jobparams);
        converter.addJobMap(jobresult);
        TaskDataConverter.getInstance().process(new IExecListener<Boolean>() {
            @Override
            public void onSuccess(Boolean dataObj) {
                JSONArray jobparams_json = converter.convert(jobparams);
                converter.convertResult(jobresult, new IExecListener<JSONArray>() {
                    @Override
                    public void onSuccess(JSONArray result_url) {
                        MainService.getInstance().submitJob(filename, jobtype, jobparams_json, result_url, listener);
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
     * 保存单个任务参数与结果的job
     */
    public void saveJob(String filename, int jobtype, HashMap<String, Object> jobparams, HashMap<String, Object> jobresult, IGetDataListener listener) {
        // Wraps each map in a one-element list so the list form can be reused.
        List<HashMap<String, Object>> jobparams2 = new ArrayList<>();
        List<HashMap<String, Object>> jobresult2 = new ArrayList<>();
        jobparams2.add(jobparams);
        jobresult2.add(jobresult);
        saveJob(filename, jobtype, jobparams2, jobresult2, listener);
    }


    /**
     * 移动文件夹
     *
     * @param jobid    jobid[]
     * @param tag      tag
     * @param listener
     */
    public void moveJob(int[] jobid, int tag, IGetDataListener listener) {
        // Changes the tag of every listed job in one request.
        MainService.getInstance().updateJobTag(jobid, tag, listener);
    }

    /**
     * 移动文件夹
     *
     * @param jobid    jobid
     * @param tag      tag
     * @param listener
     */
    public void moveJob(int jobid, int tag, IGetDataListener listener) {
        // Wraps the single id in a one-element array.
        int[] job_ids = new int[]{jobid};
        MainService.getInstance().updateJobTag(job_ids, tag, listener);
    }

    /**
     * 修改job的title
     *
     * @param jobid    被修改的jobid
     * @param title    新title
     * @param listener
     */
    public void updateJob(String jobid, String title, IGetDataListener listener) {
        MainService.getInstance().updateJob(jobid, title, listener);
    }

    /**
     * 修改任务， taskid任务id jobparams任务参数  jobresult 任务结果 listener 任务执行结果反馈
     */
    public void updateJobTask(int jobid, int taskid, HashMap<String, Object> jobparams, HashMap<String, Object> jobresult, IGetDataListener listener) {
        // Here convert yields a JSONObject and convertResult a String, matching the single-task
        // update call rather than the array forms used by saveJob and addTask.
        TaskDataConverter converter = TaskDataConverter.getInstance();
        converter.addJobMap(jobparams);
        converter.addJobMap(jobresult);
        TaskDataConverter.getInstance().process(new IExecListener<Boolean>() {
            @Override
            public void onSuccess(Boolean dataObj) {
                JSONObject jobparams_json = converter.convert(jobparams);
                converter.convertResult(jobresult, new IExecListener<String>() {
                    @Override
                    public void onSuccess(String result_url) {
                        MainService.getInstance().updateJobTask(jobid, taskid, jobparams_json, result_url, listener);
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
     * 向任务内容追加文件
     * jobid 任务id jobparams 任务参数
     */
    public void addTask(int jobid, List<HashMap<String, Object>> jobparams, List<HashMap<String, Object>> jobresult, IGetDataListener listener) {
        // Same conversion steps as saveJob, but the tasks are added to the existing job jobid
        // instead of creating a new job.
        TaskDataConverter converter = TaskDataConverter.getInstance();
        converter.addJobMap(jobparams);
        converter.addJobMap(jobresult);
        TaskDataConverter.getInstance().process(new IExecListener<Boolean>() {
            @Override
            public void onSuccess(Boolean dataObj) {
                JSONArray jobparams_json = converter.convert(jobparams);
                converter.convertResult(jobresult, new IExecListener<JSONArray>() {
                    @Override
                    public void onSuccess(JSONArray result_url) {
                        MainService.getInstance().addJobTask(jobid, jobparams_json, result_url, listener);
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
     * 同上 job任务id
     */
    public void addTask(int jobid, HashMap<String, Object> jobparams, HashMap<String, Object> jobresult, IGetDataListener listener) {
        // Wraps each map in a one-element list for the list form.
        List<HashMap<String, Object>> jobparams2 = new ArrayList<>();
        List<HashMap<String, Object>> jobresult2 = new ArrayList<>();
        jobparams2.add(jobparams);
        jobresult2.add(jobresult);
        addTask(jobid, jobparams2, jobresult2, listener);
    }
}
