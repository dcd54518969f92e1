/*
 * Wraps the ad network behind static calls used by the splash and game screens. Every load path
 * first calls getAdConfig, so the network is started with its key before the first load, and a
 * static flag keeps that to one start per process. Splash and banner loads are gated by
 * okToShowAd, but the promote unit is not. The banner view is kept in a static field, so that
 * pause can hide it and a later resume can show the same view instead of loading a second one.
 */
package com.pelmedex;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.adnetwork.AdNetwork;

/**
 * The app's ad layer over the ad network: the splash ad, the game screen's banner and the promote
 * unit in the prompt slot.
 */
public class AdInstanceImpl {
    private static final String TAG = "AdInstanceImpl";
    /** How long the splash ad stays on screen before it counts as dismissed. */
    static final long SPLASH_AD_MILLIS = 3000;

    private static boolean networkStarted = false;
    private static View bannerView = null;

    /**
     * onAdShow or onAdFailed fires synchronously inside showSplashAd, while onAdDismissed comes
     * later through the ad view's message queue. onAdClicked fires whenever the ad's click
     * listener runs.
     */
    public interface AdCallback {
        void onAdShow();
        void onAdClicked();
        void onAdFailed();
        void onAdDismissed();
    }

    /**
     * Shared click listener for the banner and promote loads; it only logs.
     */
    private static final View.OnClickListener logClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.i(TAG, "ad clicked");
        }
    };

    /**
     * Starts the ad network with the key from AdInstanceID, once per process.
     */
    public static void getAdConfig(Context context) {
        // This check-then-set on the static flag is what limits the network to one start. It hands
        // the network the application context rather than the activity it was given.
        if (!networkStarted) {
            AdNetwork.start(context.getApplicationContext(), AdInstanceID.getTTKey(context));
            networkStarted = true;
        }
    }

    /**
     * Ads are allowed only while the device has a connected network.
     */
    public static boolean okToShowAd(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when there is no network, and that yields false here;
        // SplashTest's goOffline relies on this.
        return info != null && info.isConnected();
    }

    /**
     * Returns false, showing nothing, when ads are not allowed. Otherwise the callback hears that
     * the ad was shown and then dismissed, or clicked, or that it failed.
     */
    public static boolean showSplashAd(Activity activity, ViewGroup container, final AdCallback callback) {
        if (!okToShowAd(activity)) {
            return false;
        }
        getAdConfig(activity);
        View ad = AdNetwork.load(activity, AdInstanceID.getTTSplash(), container, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onAdClicked();
            }
        });
        // A null view counts as a failed load. The method still returns true, because the callback
        // has been told.
        if (ad == null) {
            callback.onAdFailed();
        } else {
            callback.onAdShow();
            // The delay is posted on the ad view itself, so dismissal runs on that view's looper
            // 3000 ms after the show.
            ad.postDelayed(new Runnable() {
                @Override
                public void run() {
                    callback.onAdDismissed();
                }
            }, SPLASH_AD_MILLIS);
        }
        return true;
    }

    /**
     * Shows the banner in the container: loaded on the first resume, shown again on later ones.
     */
    public static void activityResume(Activity activity, ViewGroup bannerContainer) {
        // The banner is shown again only when it still sits in this very container. A different
        // container, such as the one in a newly created game activity, falls through to a fresh
        // load that replaces the static reference.
        if (bannerView != null && bannerView.getParent() == bannerContainer) {
            bannerView.setVisibility(View.VISIBLE);
        } else if (okToShowAd(activity)) {
            getAdConfig(activity);
            bannerView = AdNetwork.load(activity, AdInstanceID.getTTBanner(), bannerContainer, logClick);
        }
    }

    /**
     * Hides the banner until the next resume.
     */
    public static void activityPause(Activity activity) {
        if (bannerView != null) {
            bannerView.setVisibility(View.GONE);
        }
    }

    /**
     * Puts the promote unit into the prompt layout.
     */
    public static void addPromoteView(Activity activity, ViewGroup promptLayout) {
        // There is no connectivity check here, unlike the splash and banner paths.
        getAdConfig(activity);
        AdNetwork.load(activity, AdInstanceID.getTTInt(), promptLayout, logClick);
    }
}
