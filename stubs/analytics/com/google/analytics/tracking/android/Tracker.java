// Stand-in for the analytics library's tracker, which no registry here serves: it writes each
// hit to the log instead of sending it.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final Map<String, String> fields = new HashMap<String, String>();

    /** Sets a field that every later hit carries. */
    public void set(String key, String value) {
        fields.put(key, value);
    }

    public void send(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<String, String>(fields);
        sent.putAll(hit);
        Log.i("Analytics", "hit " + sent);
    }
}
