// Stand-in for the analytics SDK behind IAppAnalytics: writes each event id and map to the log.
package com.priratra.sdk;

import android.util.Log;

import com.priratra.globallibs.base.IAppAnalytics;

import java.util.Map;

public class AnalyticsStub implements IAppAnalytics {
    static final String TAG = "AnalyticsStub";

    @Override
    public void preInit() {
        Log.i(TAG, "preInit");
    }

    @Override
    public void init() {
        Log.i(TAG, "init");
    }

    @Override
    public void event(String eventId, Map<String, String> map) {
        Log.i(TAG, "event " + eventId + " " + map);
    }
}
