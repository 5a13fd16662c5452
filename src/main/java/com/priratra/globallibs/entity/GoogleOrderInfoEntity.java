/*
 * Holds one purchase and builds the JSON array for a list of them, one object per purchase in list
 * order.
 */
package com.priratra.globallibs.entity;

import com.priratra.globallibs.AppUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * A Google Play purchase to sync to the server.
 */
public class GoogleOrderInfoEntity {
    public String orderId;
    public String productId;
    public String purchaseToken;

    public GoogleOrderInfoEntity(String orderId, String productId, String purchaseToken) {
        this.orderId = orderId;
        this.productId = productId;
        this.purchaseToken = purchaseToken;
    }

    public static JSONArray getJsonList(List<GoogleOrderInfoEntity> list) {
        JSONArray arr = new JSONArray();
        try {
            for (GoogleOrderInfoEntity o : list) {
                arr.put(new JSONObject().put("orderid", o.orderId).put("productid", o.productId).put("token", o.purchaseToken));
            }
        } catch (Exception e) {
            // An exception ends the loop and is passed to AppUtil.t; the purchases already added
            // are still returned.
            AppUtil.t(e);
        }
        return arr;
    }
}
