/*
 * Sends log output to android.util.Log, letting DefaultLogger decide which levels and components
 * get through. The constructor resolves the static Log.d, Log.i and Log.e methods once, and each
 * level override then calls its method with the component as the tag. If android.util.Log is not
 * on the classpath, construction fails with ClassNotFoundException, so a caller can fall back to
 * another logger. A failed reflective call is reported through DefaultLogger's own error output
 * and not through this class's error override.
 */
package com.firebase.client.utilities;

import com.firebase.client.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Logger that writes through android.util.Log, whose methods are looked up by reflection.
 */
public class AndroidLogger extends DefaultLogger {
    private final Method androidDebug;
    private final Method androidInfo;
    private final Method androidError;

    /**
     * All three lookups must succeed or the constructor throws, so a built instance always holds
     * non-null Method objects.
     */
    public AndroidLogger(Logger.Level logLevel, List<String> enabledComponents) throws ClassNotFoundException, NoSuchMethodException {
        super(logLevel, enabledComponents);
        Class<?> androidClazz = Class.forName("android.util.Log");
        this.androidDebug = androidClazz.getMethod("d", String.class, String.class);
        this.androidInfo = androidClazz.getMethod("i", String.class, String.class);
        this.androidError = androidClazz.getMethod("e", String.class, String.class);
    }

    // Only the message is logged; the component is passed to android.util.Log as the tag
    @Override
    protected String buildLogMessage(Logger.Level level, String component, String message, long msTimestamp) {
        return message;
    }

    @Override
    protected void debug(String component, String message) {
        try {
            // The receiver is null because the Log methods are static; the arguments are the tag
            // followed by the message.
            this.androidDebug.invoke(null, component, message);
        } catch (IllegalAccessException e) {
            // Calling super.error here, not this.error, keeps a failure from going back through
            // android.util.Log.
            super.error("LOGGER", "Failed to log debug message: " + e.toString());
        } catch (InvocationTargetException e) {
            // InvocationTargetException wraps anything thrown from inside the Log method itself.
            super.error("LOGGER", "Failed to log debug message: " + e.toString());
        }
    }

    @Override
    protected void error(String component, String message) {
        try {
            this.androidError.invoke(null, component, message);
        } catch (IllegalAccessException e) {
            super.error("LOGGER", "Failed to log error message: " + e.toString());
        } catch (InvocationTargetException e) {
            super.error("LOGGER", "Failed to log error message: " + e.toString());
        }
    }

    @Override
    protected void info(String component, String message) {
        try {
            this.androidInfo.invoke(null, component, message);
        } catch (IllegalAccessException e) {
            super.error("LOGGER", "Failed to log info message: " + e.toString());
        } catch (InvocationTargetException e) {
            super.error("LOGGER", "Failed to log info message: " + e.toString());
        }
    }
}
