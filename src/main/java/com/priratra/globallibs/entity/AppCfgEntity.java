package com.priratra.globallibs.entity;

import org.json.JSONObject;

/**
 * The app configuration the server hands out (/pub/Cfg2).
 */
public class AppCfgEntity {
    public JSONObject data;

    public AppCfgEntity(JSONObject obj) {
        data = obj.optJSONObject("data");
    }
}
