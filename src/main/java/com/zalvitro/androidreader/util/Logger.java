package com.zalvitro.androidreader.util;

import android.util.Log;

/**
 * Writes the app's log messages to the Android log.
 */
public final class Logger {

    private Logger() {}

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    /**
     * The viewer and the flag and string loaders use this for failures that are logged and
     * otherwise ignored.
     */
    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
