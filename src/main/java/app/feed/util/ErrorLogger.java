package app.feed.util;

import android.util.Log;

public class ErrorLogger {
    public static final String TAG = "ClassicCartoons";

    public static void logException(Exception e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }

    public static void logMessage(String message) {
        Log.d(TAG, message);
    }
}
