/*
 * Supplies the app key and ad slot IDs for two ad networks. getTTKey reads four values from the
 * package-named SharedPreferences and sets configLoaded, which the other TT getters check, so it
 * must run before them. Until then, or when any of the four values is empty, every TT getter
 * returns a placeholder string. The QQ getters always return fixed placeholders.
 */
package com.pelmedex;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class AdInstanceID
{
    /**
     * Set only by getTTKey: true only when the key and all three slot IDs were found non-empty.
     */
    private static boolean 	configLoaded = false;
    private static String ttKey = "";
    private static String ttBannerId = "";
    private static String ttIntId = "";
    private static String ttSplashId = "";

    public static String getTTKey(Context context)
    {
        SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // A missing key reads as an empty string, which leaves configLoaded false.
        ttKey = sp.getString("tt_key", "");
        ttBannerId = sp.getString("tt_banner_id", "");
        ttIntId = sp.getString("tt_int_id", "");
        ttSplashId = sp.getString("tt_splash_id", "");
        // The config is all-or-nothing: with three values present and one empty, all four TT
        // getters fall back to placeholders.
        if (ttKey.isEmpty() || ttBannerId.isEmpty()
                || ttIntId.isEmpty() || ttSplashId.isEmpty()) {
            configLoaded = false;
        } else {
            configLoaded = true;
            Log.d("AdInstanceImpl", "TT use config");
        }
        return configLoaded ? ttKey : "YOUR_TT_APP_ID";
    }
    public static String getQQKey()
    {
        return "YOUR_QQ_APP_ID";
    }

    public static String getTTBanner()
    {
        return configLoaded ? ttBannerId : "YOUR_TT_BANNER_ID";
    }

    public static String getTTInt()
    {
        return configLoaded ? ttIntId : "YOUR_TT_INTERSTITIAL_ID";
    }

    public static String getTTSplash()
    {
        return configLoaded ? ttSplashId : "YOUR_TT_SPLASH_ID";
    }

    public static String getQQBanner()
    {
        return "YOUR_QQ_BANNER_ID";
    }
    public static String getQQInt()
    {
        return "YOUR_QQ_INTERSTITIAL_ID";
    }
    public static String getQQSplash()
    {
        return "YOUR_QQ_SPLASH_ID";
    }
}
