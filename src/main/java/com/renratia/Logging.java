/*
 * Static helpers that send debug and error lines to android.util.Log under the caller's tag.
 */
package com.renratia;

import android.util.Log;

public class Logging {

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logError(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * True when debug logging is switched on for the tag "Logging" (adb shell setprop
     * log.tag.Logging DEBUG).
     */
    public static boolean isDebuggingEnabled() {
        // The tag is the class's simple name, so renaming the class changes which property
        // switches this on.
        return Log.isLoggable(Logging.class.getSimpleName(), Log.DEBUG);
    }
}
