/*
 * Test setup for Robolectric, called at the start of each test before any activity is built.
 */
package com.renratia;

import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * What a device has and Robolectric leaves out: an external storage dir, which gives the app its
 * OBB dir; each run gets a new one, as Robolectric keeps the dirs of earlier tests. Background
 * tasks run at once; their results still come through the main looper.
 */
public class Device {
    private static int storageCount = 0;

    public static void setUp() {
        ShadowEnvironment.reset();
        // The prefix increment makes the first dir sdcard1, then sdcard2, and so on across tests
        // in one JVM.
        ShadowEnvironment.addExternalDir("sdcard" + ++storageCount);
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    }
}
