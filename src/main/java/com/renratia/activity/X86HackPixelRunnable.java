/*
 * When run, logs and then adds a prepared view to a container; setView queues it on the UI thread
 * to place a 1x1 pixel over the player on x86 devices.
 */
package com.renratia.activity;

import android.view.ViewGroup;
import android.widget.ImageView;

import com.renratia.Logging;

class X86HackPixelRunnable implements Runnable {

    final RenraTiaUnityInterface owner;
    final ViewGroup container;
    final ImageView view;

    X86HackPixelRunnable(RenraTiaUnityInterface owner, ViewGroup container, ImageView view) {
        this.owner = owner;
        this.container = container;
        this.view = view;
    }

    @Override
    public void run() {
        Logging.log(RenraTiaUnityInterface.TAG, "x86 hack pixel added");
        container.addView(view);
    }
}
