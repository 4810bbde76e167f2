/*
 * Static helpers that hand each message to android.util.Log under the one TAG, so callers pass
 * only the text. Callers can use isLoggable to test a level first and skip building a message that
 * would be dropped.
 */
package com.elvatec.android.chat.util;

/**
 * The chat code's logging: android.util.Log under one tag.
 */
public class Log {
    private static final String TAG = "ElvatecChat";

    public static boolean isLoggable(int level) {
        // Whether android.util.Log would output messages at this level under TAG.
        return android.util.Log.isLoggable(TAG, level);
    }

    public static void v(String message) {
        android.util.Log.v(TAG, message);
    }

    public static void d(String message) {
        android.util.Log.d(TAG, message);
    }

    public static void w(String message) {
        android.util.Log.w(TAG, message);
    }

    public static void e(String message) {
        android.util.Log.e(TAG, message);
    }

    public static void e(String message, Throwable error) {
        android.util.Log.e(TAG, message, error);
    }
}
