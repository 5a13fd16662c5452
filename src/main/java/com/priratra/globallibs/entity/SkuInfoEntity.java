/*
 * Reads one SKU's id and type from its JSON object, each 0 when missing.
 */
package com.priratra.globallibs.entity;

import org.json.JSONObject;

/**
 * One SKU of ListSku.
 */
public class SkuInfoEntity {
    public int id;
    public int type;

    public SkuInfoEntity(JSONObject obj) {
        id = obj.optInt("id");
        type = obj.optInt("type");
    }
}
