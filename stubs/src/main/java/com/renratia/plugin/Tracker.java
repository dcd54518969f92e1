/*
 * Stand-in for the analytics service's client, which these machines don't have. Events wait in a
 * cache until sendCachedData hands them on; here handing on means logging each one under the tag
 * "Tracker".
 */
package com.renratia.plugin;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Tracker {
    public static final String TAG = "Tracker";

    private static final List<String> cachedEvents = new ArrayList<>();

    public static synchronized void cacheEvent(String event) {
        cachedEvents.add(event);
    }

    public static synchronized void sendCachedData() {
        for (String event : cachedEvents) {
            Log.i(TAG, "send " + event);
        }
        cachedEvents.clear();
    }
}
