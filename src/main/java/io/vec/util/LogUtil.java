/*
 * Gives callers a second set of logging names; every call goes straight to the matching LogUtils
 * method, and nothing is formatted or filtered here.
 */
package io.vec.util;

/**
 * The logging calls of the io.vec.ngl classes; each goes to the LogUtils call of the same level.
 */
public final class LogUtil {

    private LogUtil() {
    }

    public static void debug(String tag, String format, Object... args) {
        LogUtils.debug(tag, format, args);
    }

    /**
     * Same level as debug.
     */
    public static void logf(String tag, String format, Object... args) {
        LogUtils.debug(tag, format, args);
    }

    public static void info(String tag, String format, Object... args) {
        LogUtils.info(tag, format, args);
    }

    public static void verbose(String tag, String format, Object... args) {
        LogUtils.verbose(tag, format, args);
    }

    public static void error(String tag, String format, Object... args) {
        LogUtils.error(tag, format, args);
    }

    /**
     * log and logException both log at error level with the stack trace.
     */
    public static void log(String tag, Throwable throwable) {
        LogUtils.error(tag, throwable);
    }

    public static void logException(String tag, Throwable throwable) {
        LogUtils.error(tag, throwable);
    }
}
