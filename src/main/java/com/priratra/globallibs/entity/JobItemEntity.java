package com.priratra.globallibs.entity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A job of JobList or a tag of TagList: a tag has only id, title and (withtagcnt) tagcnt.
 */
public class JobItemEntity {
    public int id;
    public String title;
    public int jobtype;
    public int status;
    public int tag;
    public int tagcnt;
    // 任务列表：{id, query_data, result_url}
    public JSONArray tasks;

    public JobItemEntity(JSONObject obj) {
        id = obj.optInt("id");
        title = obj.optString("title");
        jobtype = obj.optInt("jobtype");
        status = obj.optInt("status");
        tag = obj.optInt("tag");
        tagcnt = obj.optInt("tagcnt");
        tasks = obj.optJSONArray("tasks");
    }

    public static List<JobItemEntity> getList(JSONArray arr) {
        List<JobItemEntity> list = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject obj = arr.optJSONObject(i);
            if (obj != null) list.add(new JobItemEntity(obj));
        }
        return list;
    }
}
