package com.renratia;

import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * What a device has and Robolectric leaves out: an external storage dir, which gives the app its
 * OBB dir. Background tasks run at once; their results still come through the main looper.
 */
class Device {

    static void setUp() {
        ShadowEnvironment.addExternalDir("sdcard");
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    }
}
