/*
 * Stores key-value rows in one SQLite table and serves them to every process through the
 * ContentProvider calls. The URI passed to each call is ignored; the table is always "session",
 * and rows are picked by the selection alone. Each write that changes something calls notifyChange
 * on CONTENT_URI, which is what Session observers rely on.
 */
package io.vec.util.kv;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Key-value rows shared by all of the app's processes (the accessibility service and the
 * workers run in their own). Rows are addressed by selection on CONTENT_URI; every change is
 * announced on CONTENT_URI. A delete without selection removes every row (logout).
 */
public class SessionProvider extends ContentProvider {

    public static final String AUTHORITY = "tv.two33.android.provider.session";

    static final String TABLE_SESSION = "session";
    static final String KEY = "key";
    static final String VALUE = "value";

    /**
     * Session uses this URI both for data calls and for observer registration.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_SESSION);

    private SQLiteOpenHelper dbHelper;

    @Override
    public boolean onCreate() {
        // The helper opens the database lazily, on the first getReadableDatabase or
        // getWritableDatabase call.
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // The "dir" type means this URI names a set of rows, not a single row.
        return "vnd.android.cursor.dir/vnd.tv.two33.session";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Any selection and projection reaches SQLite unchanged, so callers are responsible for
        // building them, as Session does with its "key=?" selection.
        return db.query(TABLE_SESSION, projection, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * A row with the same key is replaced.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Because key is the primary key, an existing row with that key is replaced. A failed
        // insert returns -1, and then no change is announced.
        long rowId = db.insertWithOnConflict(TABLE_SESSION, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        if (rowId < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(CONTENT_URI, null);
        // The returned URI is CONTENT_URI with the key appended, for example ".../session/volume"
        // for the key "volume".
        return Uri.withAppendedPath(CONTENT_URI, values.getAsString(KEY));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count = db.update(TABLE_SESSION, values, selection, selectionArgs);
        // Updates that match no row announce no change, so observers do not wake up for nothing.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(CONTENT_URI, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // A null selection deletes all rows; "1" makes SQLite report how many went.
        int count = db.delete(TABLE_SESSION, selection == null ? "1" : selection, selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(CONTENT_URI, null);
        }
        return count;
    }

    static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            // Version 1 is the only schema, so onUpgrade has nothing to migrate.
            super(context, "session.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The TEXT PRIMARY KEY on key keeps keys unique, and the replace-on-conflict insert
            // depends on that.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_SESSION + " ("
                    + KEY + " TEXT PRIMARY KEY, "
                    + VALUE + " TEXT);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
