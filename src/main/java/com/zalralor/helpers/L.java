/*
 * Forwards debug and error lines to android.util.Log under the caller's tag.
 */
package com.zalralor.helpers;

import android.util.Log;

/**
 * The app's log.
 */
public class L {

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
