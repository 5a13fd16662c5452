package com.priratra.globallibs.entity;

import org.json.JSONObject;

/**
 * The server's signature of an OSS upload (/user/OSSFileSign3).
 */
public class OSSSignEntity {
    public String sign;

    public OSSSignEntity(JSONObject obj) {
        sign = obj.optString("data");
    }
}
