/*
 * Receiver bound to one activity. start stores the activity and registers for the reset action,
 * onReceive finishes it, and stop unregisters and forgets it. start must run before stop, on the
 * same activity.
 */
package com.renratia.broadcast;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Finishes the activity it was started with when the kiosk sends its reset broadcast, so that the
 * next guest starts fresh.
 */
public class ZioskResetReceiver extends BroadcastReceiver {
    public static final String ACTION_RESET = "com.ziosk.intent.action.RESET";

    private Activity activity;

    /**
     * Exported: the kiosk system sends the broadcast from outside the app.
     */
    public void start(Activity activity) {
        this.activity = activity;
        IntentFilter filter = new IntentFilter(ACTION_RESET);
        // From API 33, a receiver registered at run time must state whether it is exported. Older
        // versions take the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
        } else {
            activity.registerReceiver(this, filter);
        }
    }

    public void stop() {
        activity.unregisterReceiver(this);
        activity = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast that arrives after stop finds no activity and is ignored.
        if (activity != null) {
            activity.finish();
        }
    }
}
