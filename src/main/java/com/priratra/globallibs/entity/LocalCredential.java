/*
 * Keeps the uid and token in memory and writes every update or clear to a private preferences
 * file, so AppInfo.init must have set appContext first.
 */
package com.priratra.globallibs.entity;

import android.content.Context;
import android.content.SharedPreferences;

import com.priratra.globallibs.AppInfo;

/**
 * The signed-in user's uid and token, kept in SharedPreferences.
 */
public class LocalCredential {
    private static final String PREFS = "priratra_credential";

    public int uid;
    public String token;

    private SharedPreferences prefs() {
        return AppInfo.appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void init() {
        // When nothing has been saved yet, this reads as uid 0 and a null token.
        uid = prefs().getInt("uid", 0);
        token = prefs().getString("token", null);
    }

    public void update(int uid, String token) {
        this.uid = uid;
        this.token = token;
        prefs().edit().putInt("uid", uid).putString("token", token).apply();
    }

    public void clear() {
        uid = 0;
        token = null;
        // Removes every key of this preferences file.
        prefs().edit().clear().apply();
    }
}
