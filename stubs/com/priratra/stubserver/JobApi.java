// Stand-in for the backend's job, tag, API task and voice config endpoints.
package com.priratra.stubserver;

import com.priratra.stubserver.StubServer.ApiError;
import com.priratra.stubserver.StubServer.Request;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Jobs and tags kept in memory per user. A task answers pending on its first query, then the URL
 * of a result JSON made from its own params, or "-1" for a task type it doesn't know. Voice Cfg3
 * answers cfg3.json beside this class.
 */
public class JobApi {
    static final Set<String> TASK_TYPES = new HashSet<>(Arrays.asList("bd_ocr", "oo_doc2pdf"));
    final StubServer s;
    final List<JSONObject> jobs = new ArrayList<>();
    final List<JSONObject> tags = new ArrayList<>();
    final Map<String, JSONObject> tasks = new HashMap<>();
    int lastId = 0;

    JobApi(StubServer s) {
        this.s = s;
    }

    public static void register(StubServer s) {
        JobApi a = new JobApi(s);
        s.add("/jobtask/SubmitJob", a::submitJob);
        s.add("/jobtask/ReSubmitJob", a::resubmitJob);
        s.add("/jobtask/JobList", a::jobList);
        s.add("/jobtask/RmJob", a::rmJob);
        s.add("/jobtask/UpdateJob", a::updateJob);
        s.add("/jobtask/UpdateTask", a::updateTask);
        s.add("/jobtask/AddTask", a::addTask);
        s.add("/customtags/CreateTag", a::createTag);
        s.add("/customtags/TagList", a::tagList);
        s.add("/customtags/UpdateTag", a::updateTag);
        s.add("/customtags/DeleteTag", a::deleteTag);
        s.add("/user/RequestTask", a::requestTask);
        s.add("/user/QueryTask", a::queryTask);
        s.add("/voice/Cfg3", r -> new JSONObject(StubServer.readResource("cfg3.json")));
    }

    // A job: {id, title, jobtype, status, tag, tasks: [{id, query_data, result_url}]}.
    JSONObject submitJob(Request r) throws Exception {
        JSONObject job = new JSONObject().put("id", ++lastId).put("uid", r.user()).put("title", r.need("filename")).put("tag", 0);
        jobs.add(submit(job, r));
        return StubServer.ok(job.getInt("id"));
    }

    JSONObject resubmitJob(Request r) throws Exception {
        submit(job(r), r);
        return StubServer.ok(null);
    }

    /** Sets jobtype and the tasks of jobparams; status 1 when the results came along, else 0. */
    JSONObject submit(JSONObject job, Request r) throws Exception {
        job.put("jobtype", Integer.parseInt(r.need("jobtype"))).put("status", r.get("jobresult") == null ? 0 : 1).put("tasks", new JSONArray());
        addTasks(job, r);
        return job;
    }

    JSONObject addTask(Request r) throws Exception {
        addTasks(job(r), r);
        return StubServer.ok(null);
    }

    /** A task for each of jobparams, with its jobresult URL if any. */
    void addTasks(JSONObject job, Request r) throws Exception {
        JSONArray params = new JSONArray(r.need("jobparams"));
        JSONArray results = new JSONArray(r.get("jobresult") == null ? "[]" : r.get("jobresult"));
        for (int i = 0; i < params.length(); i++) {
            job.getJSONArray("tasks").put(new JSONObject().put("id", ++lastId).put("query_data", params.get(i)).put("result_url", results.opt(i)));
        }
    }

    JSONObject jobList(Request r) throws Exception {
        Set<String> ids = set(r.get("id")), status = set(r.get("status")), tag = set(r.get("tag")), type = set(r.get("jobtype"));
        String title = r.get("title");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject j : mine(jobs, r.user(), "id", ids)) {
            if (in(status, j, "status") && in(tag, j, "tag") && in(type, j, "jobtype") && (title == null || j.getString("title").contains(title))) {
                found.add(j);
            }
        }
        return StubServer.ok(page(found, r));
    }

    JSONObject rmJob(Request r) throws Exception {
        List<JSONObject> gone = r.get("tagid") != null ? mine(jobs, r.user(), "tag", set(r.get("tagid"))) : mine(jobs, r.user(), "id", set(r.need("jobid")));
        jobs.removeAll(gone);
        return StubServer.ok(gone.size());
    }

    // Renames a job, or moves the listed jobs to a tag (0 for none).
    JSONObject updateJob(Request r) throws Exception {
        for (JSONObject j : mine(jobs, r.user(), "id", set(r.need("jobid")))) {
            if (r.get("title") != null) j.put("title", r.get("title"));
            if (r.get("tag") != null) j.put("tag", r.getInt("tag", 0));
        }
        return StubServer.ok(null);
    }

    JSONObject updateTask(Request r) throws Exception {
        JSONArray list = job(r).getJSONArray("tasks");
        for (int i = 0; i < list.length(); i++) {
            JSONObject t = list.getJSONObject(i);
            if (String.valueOf(t.getInt("id")).equals(r.get("taskid"))) {
                if (r.get("query_data") != null) t.put("query_data", new JSONObject(r.get("query_data")));
                if (r.get("result_url") != null) t.put("result_url", r.get("result_url"));
                return StubServer.ok(null);
            }
        }
        throw new ApiError(3, "no such task");
    }

    JSONObject createTag(Request r) throws Exception {
        JSONObject tag = new JSONObject().put("id", ++lastId).put("uid", r.user()).put("title", r.need("title"));
        tags.add(tag);
        return StubServer.ok(tag.getInt("id"));
    }

    // withtagcnt=1 adds each tag's job count as tagcnt.
    JSONObject tagList(Request r) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject t : mine(tags, r.user(), "id", null)) {
            JSONObject o = new JSONObject(t.toString());
            if (r.getInt("withtagcnt", 0) == 1) {
                o.put("tagcnt", mine(jobs, r.user(), "tag", set(t.optString("id"))).size());
            }
            list.add(o);
        }
        return StubServer.ok(page(list, r));
    }

    JSONObject updateTag(Request r) throws Exception {
        List<JSONObject> found = mine(tags, r.user(), "id", set(r.need("id")));
        if (found.isEmpty()) throw new ApiError(3, "no such tag");
        found.get(0).put("title", r.need("title"));
        return StubServer.ok(null);
    }

    JSONObject deleteTag(Request r) throws Exception {
        tags.removeAll(mine(tags, r.user(), "id", set(r.need("id"))));
        return StubServer.ok(null);
    }

    JSONObject requestTask(Request r) throws Exception {
        String id = String.valueOf(++lastId);
        tasks.put(id, new JSONObject().put("uid", r.user()).put("tasktype", r.need("tasktype"))
                .put("taskparams", new JSONObject(r.need("taskparams"))).put("queried", false));
        return StubServer.ok(id);
    }

    JSONObject queryTask(Request r) throws Exception {
        JSONObject task = tasks.get(r.need("taskid"));
        if (task == null || task.getInt("uid") != r.user()) throw new ApiError(3, "no such task");
        if (!TASK_TYPES.contains(task.getString("tasktype"))) return StubServer.ok("-1");
        if (!task.getBoolean("queried")) {
            task.put("queried", true);
            return StubServer.ok("pending");
        }
        JSONObject result = new JSONObject().put("tasktype", task.get("tasktype")).put("taskparams", task.get("taskparams"));
        return StubServer.ok(s.putFile("task_result/" + r.get("taskid") + ".json", result.toString().getBytes(StandardCharsets.UTF_8)));
    }

    /** The job that jobid names, or a refusal. */
    JSONObject job(Request r) throws Exception {
        List<JSONObject> found = mine(jobs, r.user(), "id", set(r.need("jobid")));
        if (found.isEmpty()) throw new ApiError(3, "no such job");
        return found.get(0);
    }

    /** The user's items whose key is in the set (all of them for a null set). */
    static List<JSONObject> mine(List<JSONObject> list, int uid, String key, Set<String> set) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject o : list) {
            if (o.optInt("uid") == uid && in(set, o, key)) found.add(o);
        }
        return found;
    }

    static boolean in(Set<String> set, JSONObject o, String key) {
        return set == null || set.contains(o.optString(key));
    }

    /** A comma-separated list as a set; null when the param is absent. */
    static Set<String> set(String list) {
        return list == null ? null : new HashSet<>(Arrays.asList(list.split(",")));
    }

    /** Page pindex (from 1) of psize items; all of them without psize. */
    static JSONArray page(List<JSONObject> list, Request r) {
        int size = r.getInt("psize", list.size());
        int from = (Math.max(r.getInt("pindex", 1), 1) - 1) * size;
        JSONArray arr = new JSONArray();
        for (int i = from; i < Math.min(from + size, list.size()); i++) arr.put(list.get(i));
        return arr;
    }
}
