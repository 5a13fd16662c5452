/*
 * Checks that the analytics native module, found in JsHost under the name "UMAnalyticsModule",
 * writes each event as a log line under the "AnalyticsStub" tag. onEvent logs the name with a null
 * map, onEventWithMap logs the converted map, and AppUtil.initSDK logs "init".
 */
package com.velritec.libs.um;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.priratra.globallibs.AppUtil;
import com.velritec.testing.JsHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsModuleTest {

    static List<String> logged() {
        List<String> list = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AnalyticsStub")) list.add(item.msg);
        return list;
    }

    @Test
    public void eventsReachAnalyticsStandIn() throws Exception {
        AnalyticsModule um = new JsHost().module("UMAnalyticsModule");
        // The log is cleared after the module is built, so only this test's lines are at indexes 0
        // to 2.
        ShadowLog.clear();
        um.onEvent("record_start");
        um.onEventWithMap("record_stop", JavaOnlyMap.of("s", "x", "n", 3.7, "b", true,
                "a", JavaOnlyArray.of(1, 2), "m", JavaOnlyMap.of("k", "v"), "z", null));
        // An event without a map shows "null" in place of it.
        assertEquals("event record_start null", logged().get(0));
        String e = logged().get(1);
        assertTrue(e, e.startsWith("event record_stop {"));
        // numbers keep their fraction; null entries are left out
        for (String kv : new String[]{"s=x", "n=3.7", "b=true", "a=[1, 2]", "m={k=v}"}) assertTrue(e, e.contains(kv));
        assertFalse(e, e.contains("z="));

        AppUtil.initSDK();
        assertEquals("init", logged().get(2));
    }
}
