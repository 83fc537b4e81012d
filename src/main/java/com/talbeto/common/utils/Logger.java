/*
 * Thin wrappers that pass tag and message unchanged to android.util.Log at debug and error level.
 */
package com.talbeto.common.utils;

import android.util.Log;

public class Logger {
    public static void trace(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
