/*
 * Static file helpers: closing a Closeable quietly, human-readable byte counts, emptying
 * directories, and replacing characters that file names can't hold.
 */
package io.vec.util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Closing streams and cursors, and file helpers.
 */
public final class IOUtils {

    private IOUtils() {
    }

    /**
     * Closes the stream or cursor (a Cursor is a Closeable); null and errors on close are ignored.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // Nothing to do: the resource is given up either way.
        }
    }

    /**
     * A byte count for people, in steps of 1024: "512 B", "1.5 KB", "12.0 MB".
     */
    public static String formatFileSize(long size) {
        // Below 1 KB the exact count is shown, without decimals.
        if (size < 1024) {
            return size + " B";
        }
        // exp is the whole power of 1024 under size. E.g. 1536 gives a log ratio of about 1.06, so
        // exp is 1; 1536/1024 = 1.5 and the letter is K at index 0.
        int exp = (int) (Math.log(size) / Math.log(1024));
        // Locale.US keeps the decimal separator a dot on every device.
        return String.format(Locale.US, "%.1f %cB", size / Math.pow(1024, exp), "KMGTPE".charAt(exp - 1));
    }

    /**
     * Deletes what the directory holds and keeps the directory. Without recursive only its files
     * go; with it, subdirectories and their contents too.
     */
    public static void cleanDirectory(File directory, boolean recursive) {
        // listFiles returns null when the path is not a readable directory, and then nothing
        // happens.
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                if (recursive) {
                    // Empties the subdirectory first, since File.delete can't remove a directory
                    // that still has entries.
                    cleanDirectory(file, true);
                    file.delete();
                }
            } else {
                file.delete();
            }
        }
    }

    /**
     * The name with each character that file systems reject (/ \ : * ? " < > | and control
     * characters) replaced by '_'.
     */
    public static String sanitizeFileName(String name) {
        // The backslash is escaped twice, once for Java and once for the regex. trim then drops
        // leading and trailing spaces.
        return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
    }
}
