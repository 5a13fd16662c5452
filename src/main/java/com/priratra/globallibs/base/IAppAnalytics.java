package com.priratra.globallibs.base;

import java.util.Map;

/**
 * The analytics SDK as the library uses it; the app hands in the implementation.
 */
public interface IAppAnalytics {
    void preInit();

    void init();

    void event(String eventId, Map<String, String> map);
}
