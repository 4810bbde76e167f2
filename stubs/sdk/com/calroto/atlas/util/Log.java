// Stands in for the chat UI kit's Log: android.util.Log under the kit's tag.
package com.calroto.atlas.util;

public class Log {
    public static final String TAG = "Atlas";

    public static boolean isLoggable(int level) {
        return android.util.Log.isLoggable(TAG, level);
    }

    public static void e(String message, Throwable error) {
        android.util.Log.e(TAG, message, error);
    }
}
