/*
 * Passes each message and its tag straight to the platform log, at warning, info or debug level.
 */
package com.elrilor.view.plugplay.utils.logger;

import android.util.Log;

/**
 * The bidder's log.
 */
public class BFALogger {
    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }
}
