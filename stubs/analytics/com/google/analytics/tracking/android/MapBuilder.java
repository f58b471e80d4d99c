// Stand-in for the analytics library's MapBuilder: builds the parameter map of one hit.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
    private final Map<String, String> map = new HashMap<String, String>();

    /**
     * Keys are plain names here, unlike the library's own hit parameter keys.
     */
    private MapBuilder set(String key, Object value) {
        if (value != null) {
            map.put(key, value.toString());
        }
        return this;
    }

    public static MapBuilder createAppView() {
        return new MapBuilder().set("type", "appview");
    }

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        return new MapBuilder().set("type", "event").set("category", category).set("action", action)
                .set("label", label).set("value", value);
    }

    public static MapBuilder createTiming(String category, Long intervalInMilliseconds, String name, String label) {
        return new MapBuilder().set("type", "timing").set("category", category)
                .set("milliseconds", intervalInMilliseconds).set("name", name).set("label", label);
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(map);
    }
}
