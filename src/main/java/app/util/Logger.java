/*
 * Thin static wrappers over android.util.Log at debug, info and error level, giving one place to
 * change logging; tag, message and throwable pass through unchanged.
 */
package app.util;

import android.util.Log;

public abstract class Logger {
    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void errorWithThrowable(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
