/*
 * Stand-in for the TT/QQ ad SDKs, which these machines don't have. Started with an app key, it
 * places a plain placeholder view for an ad slot into a container; it serves nothing while it has
 * no key or when the slot id is empty.
 */
package com.adnetwork;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class AdNetwork {
    public static final String TAG = "AdNetwork";

    private static String appKey = "";

    public static void start(Context context, String key) {
        appKey = key;
        Log.i(TAG, "started with key " + key);
    }

    /**
     * Places the ad for the slot into the container and returns it, or returns null when nothing
     * is served. A tap on the ad goes to clickListener.
     */
    public static View load(Context context, String slotId, ViewGroup container, View.OnClickListener clickListener) {
        if (appKey.isEmpty() || slotId.isEmpty()) {
            Log.i(TAG, "no ad for slot '" + slotId + "'");
            return null;
        }
        TextView ad = new TextView(context);
        ad.setText("AD " + slotId);
        ad.setGravity(Gravity.CENTER);
        ad.setTextColor(Color.BLACK);
        ad.setBackgroundColor(0xFFFFC107);
        ad.setOnClickListener(clickListener);
        container.addView(ad, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Log.i(TAG, "showing ad for slot " + slotId);
        return ad;
    }
}
