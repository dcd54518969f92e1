/*
 * Single-method callback that receives the activity together with the request code, the result
 * code and the result intent.
 */
package com.renratia.activity;

import android.app.Activity;
import android.content.Intent;

/**
 * Handed in by Unity's plugins through RenraTiaUnityInterface.setActivityObserver, to hear the
 * results of activities they start.
 */
public interface ActivityObserver {
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
