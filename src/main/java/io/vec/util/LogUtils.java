/*
 * Writes messages to Android's logcat at debug, info, verbose or error level. Every text call
 * passes through format, so the rule about '%' holds at all levels. Throwable calls log the stack
 * trace too, using the throwable's text as the message.
 */
package io.vec.util;

import android.util.Log;

/**
 * Logging to logcat under the caller's tag. Messages with arguments are String.format patterns;
 * a message without arguments is logged as it is, so a '%' in it needs no escaping.
 */
public final class LogUtils {

    private LogUtils() {
    }

    /**
     * With no arguments (an empty or null array), the text is returned as is, so "100%" logs
     * unchanged. With arguments, "%d items" and 3 give "3 items". A pattern that does not match
     * its arguments makes String.format throw.
     */
    static String format(String format, Object... args) {
        return args == null || args.length == 0 ? format : String.format(format, args);
    }

    /**
     * Same level as debug.
     */
    public static void log(String tag, String format, Object... args) {
        Log.d(tag, format(format, args));
    }

    public static void debug(String tag, String format, Object... args) {
        Log.d(tag, format(format, args));
    }

    public static void debug(String tag, Throwable throwable) {
        // String.valueOf gives the throwable's toString as the message, or "null" for a null
        // throwable.
        Log.d(tag, String.valueOf(throwable), throwable);
    }

    public static void info(String tag, String format, Object... args) {
        Log.i(tag, format(format, args));
    }

    public static void verbose(String tag, String format, Object... args) {
        Log.v(tag, format(format, args));
    }

    public static void error(String tag, String format, Object... args) {
        Log.e(tag, format(format, args));
    }

    /**
     * This overload does not format the message.
     */
    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    /**
     * Logs the throwable with its stack trace; logError, logException and exception do the same.
     */
    public static void error(String tag, Throwable throwable) {
        Log.e(tag, String.valueOf(throwable), throwable);
    }

    public static void logError(String tag, Throwable throwable) {
        error(tag, throwable);
    }

    public static void logException(String tag, Throwable throwable) {
        error(tag, throwable);
    }

    public static void exception(String tag, Throwable throwable) {
        error(tag, throwable);
    }
}
