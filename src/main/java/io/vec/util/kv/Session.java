/*
 * Reads and writes typed settings as text through a ContentResolver to SessionProvider. Typed
 * getters read the string and parse it, and typed putters store String.valueOf. Every call is a
 * separate provider query, insert or delete, so writes in one process can be seen by the others.
 * Observers are registered on the provider's URI, which every change notifies.
 */
package io.vec.util.kv;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;

import io.vec.util.IOUtils;

/**
 * Key-value settings kept in SessionProvider, so every process of the app reads the same values.
 * Values are stored as text; a missing key (or a null value) reads as the given default.
 */
public class Session {

    /**
     * The key is bound as a selection argument instead of being joined into the SQL text.
     */
    private static final String WHERE_KEY = SessionProvider.KEY + "=?";

    private final ContentResolver resolver;

    public Session(Context context) {
        resolver = context.getContentResolver();
    }

    public String getString(String key, String defaultValue) {
        Cursor cursor = resolver.query(SessionProvider.CONTENT_URI,
                new String[]{SessionProvider.VALUE}, WHERE_KEY, new String[]{key}, null);
        try {
            // The cursor is null when the provider cannot be reached, and that case also returns
            // the default.
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
            return defaultValue;
        } finally {
            IOUtils.closeQuietly(cursor);
        }
    }

    public int getInt(String key, int defaultValue) {
        String value = getString(key, null);
        // A stored value that is not a decimal int makes parseInt throw NumberFormatException.
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    public long getLong(String key, long defaultValue) {
        String value = getString(key, null);
        return value == null ? defaultValue : Long.parseLong(value);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = getString(key, null);
        // Any stored text other than "true" (in any case) reads as false, never as the default.
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public void putString(String key, String value) {
        ContentValues values = new ContentValues();
        values.put(SessionProvider.KEY, key);
        // A null value is stored as a NULL column, and getString then returns the default for it.
        values.put(SessionProvider.VALUE, value);
        // SessionProvider.insert replaces an existing row with the same key, so a put overwrites
        // the old value.
        resolver.insert(SessionProvider.CONTENT_URI, values);
    }

    public void putInt(String key, int value) {
        putString(key, String.valueOf(value));
    }

    public void putLong(String key, long value) {
        putString(key, String.valueOf(value));
    }

    public void putBoolean(String key, boolean value) {
        putString(key, String.valueOf(value));
    }

    public void remove(String key) {
        // If the key is missing, nothing is deleted, and no change is announced.
        resolver.delete(SessionProvider.CONTENT_URI, WHERE_KEY, new String[]{key});
    }

    /**
     * The observer is told of every write to the store, from any process.
     */
    public void registerObserver(ContentObserver observer, boolean notifyForDescendants) {
        resolver.registerContentObserver(SessionProvider.CONTENT_URI, notifyForDescendants, observer);
    }

    public void unregisterObserver(ContentObserver observer) {
        resolver.unregisterContentObserver(observer);
    }
}
