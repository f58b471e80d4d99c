// Stand-in for the analytics library's EasyTracker: one log-writing Tracker for the process.
package com.google.analytics.tracking.android;

import android.content.Context;

public class EasyTracker extends Tracker {
    private static EasyTracker instance;

    /**
     * The context is ignored here, unlike the library, which reads its settings through it.
     */
    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }
}
