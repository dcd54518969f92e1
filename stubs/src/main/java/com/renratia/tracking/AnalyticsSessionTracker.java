/*
 * Stand-in for the analytics service's session tracker, which these machines don't have: starting a
 * session caches a session-start event for Tracker to send.
 */
package com.renratia.tracking;

import android.app.Activity;

import com.renratia.plugin.Tracker;

public class AnalyticsSessionTracker {

    public static void init(Activity activity) {
        Tracker.cacheEvent("session_start activity=" + activity.getClass().getSimpleName()
                + " time=" + System.currentTimeMillis());
    }
}
