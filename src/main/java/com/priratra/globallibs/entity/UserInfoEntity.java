/*
 * Takes the whole response and reads uid and the visitor flag from its nested data object.
 */
package com.priratra.globallibs.entity;

import org.json.JSONObject;

/**
 * The server's user info (GetUInfo's "data").
 */
public class UserInfoEntity {
    public int uid;
    private boolean visitor;

    public UserInfoEntity(JSONObject obj) {
        JSONObject data = obj.optJSONObject("data");
        // A missing uid reads as 0 and a missing flag as false.
        uid = data.optInt("uid");
        visitor = data.optBoolean("visitor");
    }

    // 游客（未绑定手机或微信）
    public boolean isVisitor() {
        return visitor;
    }
}
