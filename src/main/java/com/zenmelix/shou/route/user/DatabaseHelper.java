/*
 * Creates and versions the api.db file behind APIProvider, running the provider's table
 * definitions plus the unique indexes that its ignore-on-conflict writes rely on to reject
 * duplicates. Any version change drops and rebuilds all three tables, discarding the cached data.
 */
package com.zenmelix.shou.route.user;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * User database helper
 */
class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "api.db";
    /**
     * Raising this number is the only way schema changes reach existing databases, since onCreate
     * runs only for a new file; any change wipes all cached rows.
     */
    private static final int DATABASE_VERSION = 18;

    DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Create users table.
        db.execSQL(APIProvider.createUsersTable);
        // Because of these indexes, a second insert with an existing user_id or username is
        // ignored instead of replacing the first row.
        db.execSQL("CREATE UNIQUE INDEX index_users_user_id ON users(user_id);");
        db.execSQL("CREATE UNIQUE INDEX index_users_username ON users(username);");
        db.execSQL("CREATE INDEX index_users_is_following ON users(is_following);");
        db.execSQL("CREATE INDEX index_users_is_followed_by ON users(is_followed_by);");
        // Create casts table.
        db.execSQL(APIProvider.createCastsTable);
        db.execSQL("CREATE INDEX index_casts_user_id ON casts(user_id);");
        // Uniqueness applies to the triple, so the same cast_id and cast_token can be stored once
        // for each picks value.
        db.execSQL("CREATE UNIQUE INDEX index_casts_cast_id ON casts(cast_id, cast_token, picks);");
        // Create following relations table.
        db.execSQL(APIProvider.createFollowingTable);
        db.execSQL("CREATE INDEX index_following_from ON following(from_id);");
        db.execSQL("CREATE INDEX index_following_to ON following(to_id);");
        db.execSQL("CREATE INDEX index_following_followed_at ON following(followed_at);");
        // Permits at most one row per (from_id, to_id) pair.
        db.execSQL("CREATE UNIQUE INDEX index_following_from_to ON following(from_id, to_id);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop all tables and recreate them
        db.execSQL("DROP TABLE IF EXISTS " + APIProvider.TABLE_USERS);
        db.execSQL("DROP TABLE IF EXISTS " + APIProvider.TABLE_CASTS);
        db.execSQL("DROP TABLE IF EXISTS " + APIProvider.TABLE_FOLLOWING);
        onCreate(db);
    }
}
