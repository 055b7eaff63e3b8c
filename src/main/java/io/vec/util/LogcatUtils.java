/*
 * Runs the logcat command once and gathers everything it prints into one string, which a crash
 * report can carry.
 */
package io.vec.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads this process's log buffer, for attaching to crash reports.
 */
public final class LogcatUtils {

    private LogcatUtils() {
    }

    /**
     * Returns the log lines written so far ("logcat -d"), one per line, or what could be read
     * before an error (an empty string where there is no logcat command).
     */
    public static String getLogcat() {
        StringBuilder builder = new StringBuilder();
        BufferedReader reader = null;
        try {
            // "-d" dumps the buffer and exits, so the read loop reaches end of stream. "-v time"
            // puts a timestamp at the start of every line.
            Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "time"});
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line).append('\n');
            }
        } catch (IOException e) {
            // Nothing more to read.
        } finally {
            // Runs on both the normal path and the error path, so the reader is closed either way.
            IOUtils.closeQuietly(reader);
        }
        return builder.toString();
    }
}
