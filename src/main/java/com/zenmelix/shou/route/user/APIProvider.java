/*
 * Exposes the local SQLite cache of users, casts and following relations through a content
 * provider, so other code reads and writes it by URI instead of opening the database. A static
 * UriMatcher turns each incoming URI into a match code. query, insert, update, delete and getType
 * switch on that code to pick a table, and for item URIs they add an _id condition taken from the
 * last path segment. The schema strings defined here are run by DatabaseHelper, whose single
 * instance is created in onCreate and shared by every operation. Successful writes call
 * notifyChange on the written URI, and writes to following also notify the matching followers URI,
 * so cursors returned by query get refreshed.
 */
package com.zenmelix.shou.route.user;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import io.vec.util.LogUtils;

/**
 * All CRUD operations for all tables related to the API are done here.
 */
public class APIProvider extends ContentProvider {

    /**
     * Authority under which every pattern is registered in the matcher; a URI with any other
     * authority matches nothing, and every operation throws IllegalArgumentException for it.
     */
    public final static String AUTHORITY = "tv.two33.android.provider.api";

    public final static String TABLE_USERS = "users";
    public final static String TABLE_CASTS = "casts";
    public final static String TABLE_FOLLOWING = "following";

    /**
     * Base content URIs for the three tables; appending a numeric id, for example castsUri plus
     * "/42", addresses one row by its _id.
     */
    public final static Uri castsUri = Uri.parse("content://" + AUTHORITY + "/" + TABLE_CASTS);
    public final static Uri usersUri = Uri.parse("content://" + AUTHORITY + "/" + TABLE_USERS);
    public final static Uri followingUri = Uri.parse("content://" + AUTHORITY + "/" + TABLE_FOLLOWING);
    /**
     * followersUri names no table of its own: query serves it by joining following to users on
     * from_id, and insert, update and delete have no case for it, so they throw.
     */
    public final static Uri followersUri = Uri.parse("content://" + AUTHORITY + "/" + "followers");

    // User table columns
    public static final String _ID = "_id";
    /**
     * Stored as text; the from_id and to_id columns of the following table hold these values, and
     * the joins in query match against this column rather than users._id.
     */
    public static final String USER_ID = "user_id";
    public static final String USER_TOKEN = "user_token";
    public static final String WEB_URL = "web_url";
    public static final String EMAIL = "email";
    public static final String USERNAME = "username";
    public static final String DISPLAY_NAME = "display_name";
    public static final String BIOGRAPHY = "biography";
    public static final String AVATAR_SMALL = "avatar_small";
    public static final String AVATAR_MEDIUM = "avatar_medium";
    public static final String AVATAR_LARGE = "avatar_large";
    public static final String NUM_VIEWS = "num_views";
    public static final String NUM_VIDEOS = "num_videos";
    public static final String NUM_FOLLOWING = "num_following";
    public static final String NUM_FOLLOWERS = "num_followers";
    public static final String IS_FOLLOWED_BY = "is_followed_by";
    public static final String IS_FOLLOWING = "is_following";
    public static final String FIREBASE_JWT = "firebase_jwt";
    // Casts table columns
    public static final String CAST_ID = "cast_id";
    public static final String CAST_TOKEN = "cast_token";
    public static final String CAST_TITLE = "cast_title";
    public static final String STAGE = "stage";
    public static final String DURATION = "duration";
    public static final String VIDEO_WIDTH = "video_width";
    public static final String VIDEO_HEIGHT = "video_height";
    public static final String THUMBNAIL = "thumbnail";
    public static final String PLAYBACK_URL = "playback_url";
    public static final String CREATED_AT = "created_at";
    public static final String UPDATED_AT = "updated_at";
    /**
     * picks is part of the unique index in DatabaseHelper together with cast_id and cast_token, so
     * the same cast can be stored once for each distinct picks value.
     */
    public static final String PICKS = "picks";
    /**
     * These user fields are stored inside each cast row; query never joins casts with users, so a
     * casts cursor carries user data only through these columns.
     */
    public static final String USER_AVATAR = "user_avatar";
    public static final String APP_ICON = "app_icon";
    public static final String USER_NAME = "user_name";
    public static final String USER_IS_FOLLOWING = "user_is_following";
    public static final String USER_DISPLAY_NAME = "user_display_name";
    // Following/Followers relations table columns
    public static final String FROM_ID = "from_id";
    public static final String TO_ID = "to_id";
    public static final String FOLLOWED_AT = "followed_at";

    /**
     * Format arguments fill the placeholders in order, so each type line belongs to the column at
     * the same position in the argument list. For example, the ninth line, TEXT NOT NULL, applies
     * to AVATAR_SMALL, and the last three lines apply to AVATAR_LARGE, AVATAR_MEDIUM and
     * FIREBASE_JWT. Reordering either list silently changes column types. A row missing user_id,
     * username, biography or any avatar is skipped by the ignore policy in insert.
     */
    static final String createUsersTable =
            String.format("CREATE TABLE IF NOT EXISTS %s (" +
                            "%s INTEGER PRIMARY KEY," +
                            "%s TEXT NOT NULL," +
                            "%s TEXT," +
                            "%s TEXT," +
                            "%s TEXT," +
                            "%s TEXT NOT NULL," +
                            "%s TEXT," +
                            "%s TEXT NOT NULL," +
                            "%s TEXT NOT NULL," +
                            "%s INTEGER," +
                            "%s INTEGER," +
                            "%s INTEGER," +
                            "%s INTEGER," +
                            "%s INTEGER," +
                            "%s INTEGER," +
                            "%s TEXT NOT NULL," +
                            "%s TEXT NOT NULL," +
                            "%s TEXT);",
                    TABLE_USERS,
                    _ID,
                    USER_ID,
                    USER_TOKEN,
                    WEB_URL,
                    EMAIL,
                    USERNAME,
                    DISPLAY_NAME,
                    BIOGRAPHY,
                    AVATAR_SMALL,
                    NUM_VIEWS,
                    NUM_VIDEOS,
                    NUM_FOLLOWING,
                    NUM_FOLLOWERS,
                    IS_FOLLOWED_BY,
                    IS_FOLLOWING,
                    AVATAR_LARGE,
                    AVATAR_MEDIUM,
                    FIREBASE_JWT
            );

    /**
     * Uses the same positional pairing. NOT NULL covers user_id, cast_id, cast_token, stage,
     * thumbnail, created_at, updated_at, user_avatar, app_icon and user_name. duration is REAL,
     * and stage, the video size, picks and user_is_following are integers.
     */
    static final String createCastsTable =
            String.format("CREATE TABLE IF NOT EXISTS %s (" +
                            "%s INTEGER PRIMARY KEY," +
                            "%s TEXT NOT NULL," +
                            "%s TEXT NOT NULL," +
                            "%s TEXT NOT NULL," +
                            "%s TEXT," +
                            "%s INTEGER NOT NULL," +
                            "%s REAL," +
                            "%s INTEGER," +
                            "%s INTEGER," +
                            "%s TEXT NOT NULL," +
                            "%s TEXT," +
                            "%s TEXT NOT NULL," +
                            "%s TEXT NOT NULL," +
                            "%s INTEGER," +
                            "%s TEXT NOT NULL," +
                            "%s TEXT NOT NULL," +
                            "%s TEXT NOT NULL," +
                            "%s INTEGER," +
                            "%s TEXT);",
                    TABLE_CASTS,
                    _ID,
                    USER_ID,
                    CAST_ID,
                    CAST_TOKEN,
                    CAST_TITLE,
                    STAGE,
                    DURATION,
                    VIDEO_WIDTH,
                    VIDEO_HEIGHT,
                    THUMBNAIL,
                    PLAYBACK_URL,
                    CREATED_AT,
                    UPDATED_AT,
                    PICKS,
                    USER_AVATAR,
                    APP_ICON,
                    USER_NAME,
                    USER_IS_FOLLOWING,
                    USER_DISPLAY_NAME
            );

    /**
     * Every relation row needs all three values; the unique index on (from_id, to_id) in
     * DatabaseHelper, with the ignore conflict policy, keeps a repeated pair from being stored
     * twice.
     */
    static final String createFollowingTable =
            String.format("CREATE TABLE IF NOT EXISTS %s (" +
                            "%s INTEGER PRIMARY KEY," +
                            "%s TEXT NOT NULL," +
                            "%s TEXT NOT NULL," +
                            "%s TEXT NOT NULL);",
                    TABLE_FOLLOWING,
                    _ID,
                    FROM_ID,
                    TO_ID,
                    FOLLOWED_AT
            );

    /**
     * Returns NO_MATCH for any URI not registered below, which falls into the default branch of
     * every switch.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Codes only need to be distinct. A new URI needs a new code here, an addURI line, and a case
     * in each operation that should accept it.
     */
    private static final int matchUsers = 0;
    private static final int matchUser = 1;
    private static final int matchCasts = 2;
    private static final int matchCast = 3;
    private static final int matchFollowing = 4;
    private static final int matchFollowers = 5;
    private static final int matchFollow = 6;

    static {
        // "#" matches one segment of digits only, so users/5 gives matchUser while users/abc or
        // users/5/x match nothing; those digits are later concatenated into WHERE clauses as the
        // _id value.
        uriMatcher.addURI(AUTHORITY, TABLE_USERS, matchUsers);
        uriMatcher.addURI(AUTHORITY, TABLE_USERS + "/#", matchUser);
        uriMatcher.addURI(AUTHORITY, TABLE_CASTS, matchCasts);
        uriMatcher.addURI(AUTHORITY, TABLE_CASTS + "/#", matchCast);
        uriMatcher.addURI(AUTHORITY, TABLE_FOLLOWING, matchFollowing);
        // Followers has only a list form; there is no followers/# pattern, so an item URI such as
        // followers/7 is unknown to every operation.
        uriMatcher.addURI(AUTHORITY, "followers", matchFollowers);
        uriMatcher.addURI(AUTHORITY, TABLE_FOLLOWING + "/#", matchFollow);
    }


    /**
     * SQLiteOpenHelper opens the file lazily on the first getReadableDatabase or
     * getWritableDatabase call, so onCreate below does no disk work.
     */
    private DatabaseHelper dbHelper;

    @Override
    public boolean onCreate() {
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // dir types describe the list URIs and item types describe the # URIs; matchFollow shares
        // the following subtype with the list and differs only in the item prefix.
        switch (uriMatcher.match(uri)) {
            case matchUsers:
                return "vnd.android.cursor.dir/vnd.com.oxa7.users";
            case matchUser:
                return "vnd.android.cursor.item/vnd.com.oxa7.user";
            case matchCasts:
                return "vnd.android.cursor.dir/vnd.com.oxa7.casts";
            case matchCast:
                return "vnd.android.cursor.item/vnd.com.oxa7.cast";
            case matchFollowing:
                return "vnd.android.cursor.dir/vnd.com.oxa7.following";
            case matchFollowers:
                return "vnd.android.cursor.dir/vnd.com.oxa7.followers";
            case matchFollow:
                return "vnd.android.cursor.item/vnd.com.oxa7.following";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Each branch yields the number of rows removed; a null or empty selection on a list URI
        // removes every row of that table, as logout in AccountActivity does for all three tables.
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        int count = 0;

        // Only the list and item URIs of the three tables are handled; deleting through
        // followersUri reaches the default branch and throws.
        switch (uriMatcher.match(uri)) {
            case matchUsers:
                count = db.delete(TABLE_USERS, selection, selectionArgs);
                break;
            case matchUser:
                // Segment 0 is the table name and segment 1 is the id. A caller selection is ANDed
                // in parentheses: users/5 with "username=?" becomes "_id=5 AND (username=?)", and
                // selectionArgs bind only to the caller's part.
                count = db.delete(
                        TABLE_USERS,
                        _ID + "=" + uri.getPathSegments().get(1) +
                                (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ')'),
                        selectionArgs
                        );
                break;
            case matchCasts:
                count = db.delete(TABLE_CASTS, selection, selectionArgs);
                break;
            case matchCast:
                count = db.delete(
                        TABLE_CASTS,
                        _ID + "=" + uri.getPathSegments().get(1) +
                                (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ')'),
                        selectionArgs
                        );
                break;
            case matchFollowing:
                count = db.delete(TABLE_FOLLOWING, selection, selectionArgs);
                break;
            case matchFollow:
                count = db.delete(
                        TABLE_FOLLOWING,
                        _ID + "=" + uri.getPathSegments().get(1) +
                                (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ')'),
                        selectionArgs
                        );
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Observers are told only when rows were removed; the false argument asks for no
        // sync-adapter sync.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null, false);
            // The path is rewritten for following URIs, so .../following/7 becomes
            // .../followers/7. The authority contains no "/following", so only the path changes.
            if (uriMatcher.match(uri) == matchFollowing ||
                    uriMatcher.match(uri) == matchFollow) {
                // Notify all followers changes too
                Uri uriNotify = Uri.parse(uri.toString().replace("/" + TABLE_FOLLOWING, "/followers"));
                getContext().getContentResolver().notifyChange(uriNotify, null, false);
            }
        }
        else {
            // Zero rows is only logged, with the URI and selection; nothing is thrown, and the
            // caller receives 0.
            LogUtils.error("APIProvider", "Error %d in delete(%s, %s)", count, uri, selection);
        }

        return count;
    }

    @Override
    public Uri insert(Uri uri, ContentValues cv) {
        // Only the three list URIs accept inserts; item URIs and followersUri reach the default
        // branch and throw.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long rowId = 0;
        Uri _uri = null;

        switch (uriMatcher.match(uri)) {
            case matchUsers:
                // With CONFLICT_IGNORE, a row that breaks the unique user_id or username index, or
                // a NOT NULL column, is skipped and the existing row stays as it was.
                // insertWithOnConflict then returns -1, nothing is notified, and the method
                // returns null.
                rowId = db.insertWithOnConflict(TABLE_USERS, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
                if (rowId > 0) {
                    // For an INTEGER PRIMARY KEY table the row id is the _id itself, so row 12
                    // gives .../users/12, which matches the users/# pattern.
                    _uri = ContentUris.withAppendedId(usersUri, rowId);
                    getContext().getContentResolver().notifyChange(_uri, null, false);
                } else {
                    LogUtils.error("APIProvider", "Error %d in insert(%s)", rowId, uri);
                }
                break;
            case matchCasts:
                rowId = db.insertWithOnConflict(TABLE_CASTS, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
                if (rowId > 0) {
                    _uri = ContentUris.withAppendedId(castsUri, rowId);
                    // The two-argument notifyChange requests a sync-adapter sync, unlike the users
                    // branch above.
                    getContext().getContentResolver().notifyChange(_uri, null);
                } else {
                    LogUtils.error("APIProvider", "Error %d in insert(%s)", rowId, uri);
                }
                break;
            case matchFollowing:
                // A duplicate (from_id, to_id) pair is skipped the same way, but this branch logs
                // nothing when that happens.
                rowId = db.insertWithOnConflict(TABLE_FOLLOWING, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
                if (rowId > 0) {
                    _uri = ContentUris.withAppendedId(followingUri, rowId);
                    getContext().getContentResolver().notifyChange(_uri, null);
                    // The same row id is reused under followersUri; no followers/# pattern exists,
                    // but cursors on followersUri register for descendants and so still get the
                    // change.
                    _uri = ContentUris.withAppendedId(followersUri, rowId);
                    getContext().getContentResolver().notifyChange(_uri, null);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return _uri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // The builder holds the table or join and any fixed id condition; SQLiteQueryBuilder ANDs
        // the caller's selection with that condition when the query runs.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch (uriMatcher.match(uri)) {
            case matchUsers:
                qb.setTables(TABLE_USERS);
                break;
            case matchUser:
                qb.setTables(TABLE_USERS);
                // appendWhere text comes first; users/5 with selection "username=?" runs as "_id=5
                // AND (username=?)".
                qb.appendWhere(_ID + "=" + uri.getPathSegments().get(1));
                break;
            case matchCasts:
                qb.setTables(TABLE_CASTS);
                break;
            case matchCast:
                qb.setTables(TABLE_CASTS);
                qb.appendWhere(_ID + "=" + uri.getPathSegments().get(1));
                break;
            case matchFollowing:
                // Pairs each relation row with the user whose user_id equals to_id, so the cursor
                // holds that user's columns next to the relation's. Both tables have _id, so a
                // projection or selection naming it has to qualify it as following._id or
                // users._id, or SQLite rejects it as ambiguous.
                qb.setTables(TABLE_FOLLOWING +
                        " INNER JOIN " +
                        TABLE_USERS +
                        " ON (" +
                        TABLE_FOLLOWING + "." + TO_ID + " = " + TABLE_USERS + "." + APIProvider.USER_ID +
                        ")");
                break;
            case matchFollowers:
                // Same join on from_id instead, so each relation row brings the columns of the
                // user stored in from_id.
                qb.setTables(TABLE_FOLLOWING +
                        " INNER JOIN " +
                        TABLE_USERS +
                        " ON (" +
                        TABLE_FOLLOWING + "." + FROM_ID + " = " + TABLE_USERS + "." + APIProvider.USER_ID +
                        ")");
                break;
            case matchFollow:
                qb.setTables(TABLE_FOLLOWING +
                        " INNER JOIN " +
                        TABLE_USERS +
                        " ON (" +
                        TABLE_FOLLOWING + "." + TO_ID + " = " + TABLE_USERS + "." + APIProvider.USER_ID +
                        ")");
                // The id is the following row's _id, not a user id; it is qualified because both
                // joined tables have an _id column.
                qb.appendWhere(TABLE_FOLLOWING + "." + _ID + "=" + uri.getPathSegments().get(1));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // groupBy and having are null; the builder's tables, its fixed WHERE and the caller's
        // arguments form one SELECT on the readable database.
        Cursor c = qb.query(
                db,
                projection,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder
        );
        // Inserts, updates and deletes notify this URI or one under it, so loaders see the change.
        c.setNotificationUri(getContext().getContentResolver(), uri);

        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Routes the same way as delete. With CONFLICT_IGNORE, a row whose new values would
        // collide with a unique index is left unchanged and not counted.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count = 0;

        switch (uriMatcher.match(uri)) {
            case matchUsers:
                count = db.updateWithOnConflict(
                        TABLE_USERS,
                        values,
                        selection,
                        selectionArgs,
                        SQLiteDatabase.CONFLICT_IGNORE
                );
                break;
            case matchUser:
                // The caller's selection is ANDed with the id, as in delete, so both must hold for
                // the row to change.
                count = db.updateWithOnConflict(
                        TABLE_USERS,
                        values,
                        _ID + "=" + uri.getPathSegments().get(1) +
                                (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ')'),
                        selectionArgs,
                        SQLiteDatabase.CONFLICT_IGNORE
                );
                break;
            case matchCasts:
                count = db.updateWithOnConflict(
                        TABLE_CASTS,
                        values,
                        selection,
                        selectionArgs,
                        SQLiteDatabase.CONFLICT_IGNORE
                );
                break;
            case matchCast:
                count = db.updateWithOnConflict(
                        TABLE_CASTS,
                        values,
                        _ID + "=" + uri.getPathSegments().get(1) +
                                (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ')'),
                        selectionArgs,
                        SQLiteDatabase.CONFLICT_IGNORE
                );
                break;
            case matchFollowing:
                count = db.updateWithOnConflict(
                        TABLE_FOLLOWING,
                        values,
                        selection,
                        selectionArgs,
                        SQLiteDatabase.CONFLICT_IGNORE
                );
                break;
            case matchFollow:
                // following/3 with a null selection updates only the relation row whose _id is 3.
                count = db.updateWithOnConflict(
                        TABLE_FOLLOWING,
                        values,
                        _ID + "=" + uri.getPathSegments().get(1) +
                                (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ')'),
                        selectionArgs,
                        SQLiteDatabase.CONFLICT_IGNORE
                );
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        if (count > 0) {
            // This branch uses the two-argument form, unlike delete, and is skipped when no row
            // changed.
            getContext().getContentResolver().notifyChange(uri, null);
            // Following updates also notify the followers path, built by the same string
            // replacement as in delete.
            if (uriMatcher.match(uri) == matchFollowing ||
                    uriMatcher.match(uri) == matchFollow) {
                // Notify all followers changes too
                Uri uriNotify = Uri.parse(uri.toString().replace("/" + TABLE_FOLLOWING, "/followers"));
                getContext().getContentResolver().notifyChange(uriNotify, null);
            }
        }
        else {
            // A zero count is only logged; it covers both no matching rows and every match being
            // skipped for a conflict.
            LogUtils.error("APIProvider", "Error %d in update(%s, %s)", count, uri, selection);
        }

        return count;
    }
}
