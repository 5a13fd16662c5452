package com.priratra.globallibs.event;

import android.content.Intent;

import com.priratra.globallibs.AppInfo;

/**
 * App-wide events: a broadcast limited to this app's package, the event id in extra "id".
 */
public class AppEvent {
    public static final String ACTION = "com.priratra.globallibs.APP_EVENT";
    private static AppEvent _instance;

    public static AppEvent getInstance() {
        if (_instance == null) {
            _instance = new AppEvent();
        }
        return _instance;
    }

    public void send(int id) {
        AppInfo.appContext.sendBroadcast(new Intent(ACTION).setPackage(AppInfo.pkgName).putExtra("id", id));
    }
}
