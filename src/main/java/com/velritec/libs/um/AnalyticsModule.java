/*
 * Exposes analytics calls to JavaScript as the native module "UMAnalyticsModule" and forwards each
 * one to AppUtil together with the stored React context. onEvent passes only an event id, while
 * onEventWithMap first converts the JavaScript map into a Map<String, String>. initOAID has an
 * empty body.
 */
package com.velritec.libs.um;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.priratra.globallibs.AppUtil;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsModule extends ReactContextBaseJavaModule {
    /**
     * Kept from the constructor because every AppUtil call in this module needs a context.
     */
    private ReactApplicationContext context;

    public AnalyticsModule(ReactApplicationContext reactContext) {
        super(reactContext);
        context = reactContext;
    }

    @Override
    public String getName() {
        return "UMAnalyticsModule";
    }

    @ReactMethod
    public void initOAID(Promise promise) {
    }

    @ReactMethod
    public void onEvent(String eventId) {
        AppUtil.umEvent(context, eventId);
    }

    @ReactMethod
    public void onEventWithMap(String eventId, ReadableMap eventMap) {
        // AppUtil takes only string values. Arrays and maps are sent in their toString form, whole
        // numbers without a fraction, and null-typed entries are left out of the map.
        Map<String, String> map = new HashMap<>();
        ReadableMapKeySetIterator it = eventMap.keySetIterator();
        // Each key is read once, and its ReadableType picks the matching getter.
        while (it.hasNextKey()) {
            String key = it.nextKey();
            if (ReadableType.Array == eventMap.getType(key)) {
                map.put(key, eventMap.getArray(key).toString());
            } else if (ReadableType.Boolean == eventMap.getType(key)) {
                map.put(key, String.valueOf(eventMap.getBoolean(key)));
            } else if (ReadableType.Number == eventMap.getType(key)) {
                double num = eventMap.getDouble(key);
                // Casting to long and comparing tells whole numbers apart: 3.0 casts to 3 and
                // matches, giving "3", while 2.5 casts to 2, does not match, and stays "2.5".
                map.put(key, num == (long) num ? String.valueOf((long) num) : String.valueOf(num));
            } else if (ReadableType.String == eventMap.getType(key)) {
                map.put(key, eventMap.getString(key));
            } else if (ReadableType.Map== eventMap.getType(key)) {
                map.put(key, eventMap.getMap(key).toString());
            }
        }

        AppUtil.umEventWithMap(context, eventId, map);
    }
}
