/*
 * Keeps the signed-in account and cached user profiles on the device, and forwards follow, listing
 * and profile calls to a REST interface built from the base adapter. The account lives in a
 * Session key-value store and is mirrored in memory by mCurrentUser: getAccount fills that cache
 * lazily, saveAccount replaces it and clearAccount resets it. Profiles are also written to a
 * content provider table keyed by user_id. Each save first queries for an existing row's _id and
 * then either updates that row or inserts a new one. Remote calls return either Observables or
 * results through Retrofit callbacks.
 */
package com.zenmelix.shou.api;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.zenmelix.shou.api.model.Cast;
import com.zenmelix.shou.api.model.Image;
import com.zenmelix.shou.api.model.Preference;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.route.user.APIProvider;

import io.vec.util.IOUtils;
import io.vec.util.LogUtils;
import io.vec.util.kv.Session;

import java.util.List;

import retrofit.Callback;

import rx.Observable;

public class UserAPI extends BaseAPI {

    /**
     * Retrofit-generated proxy; every remote method of this class passes its arguments to it
     * unchanged.
     */
    private IUserAPI mUserAPI;
    private static final String LOG_TAG = "UserAPI";
    /**
     * Persistent key-value store holding the account fields under the same keys that saveAccount
     * writes, getAccount reads and clearAccount removes.
     */
    private Session mSession;
    /**
     * In-memory copy of the account; null means getAccount must rebuild it from the session on its
     * next call.
     */
    private User mCurrentUser;

    /**
     * The session and the REST proxy are built once here and reused for the object's lifetime.
     */
    public UserAPI(Context context) {
        super(context);
        mSession = new Session(context);
        mUserAPI = getRestAdapter().create(IUserAPI.class);
    }

    /**
     * Save user in Provider (async)
     */
    public void saveUserInProviderAsync(final User user) {

        // The update-or-insert decision is made in onQueryComplete, so the write starts only after
        // the lookup has finished. AsyncQueryHandler delivers that callback on the thread that
        // created it, so that thread needs a Looper.
        AsyncQueryHandler queryHandler = new AsyncQueryHandler(mContext.getContentResolver()) {

            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                // The user passed as the query cookie is read back here; it is the same object as
                // the method parameter.
                final User user = (User) cookie;
                ContentValues values = new ContentValues();

                values.put("user_id", user.id);
                values.put("web_url", user.web_url);
                values.put("biography", user.biography);
                values.put("username", user.username);
                values.put("display_name", user.display_name);

                // Without an avatar, the three avatar columns are left out of the values. An
                // update then keeps the URLs the row already had, and an insert leaves them unset.
                if (user.avatar != null) {
                    values.put("avatar_large", user.avatar.large_url);
                    values.put("avatar_medium", user.avatar.medium_url);
                    values.put("avatar_small", user.avatar.small_url);
                }

                values.put("num_videos", user.num_videos);
                values.put("num_followers", user.num_followers);
                values.put("num_following", user.num_following);
                values.put("num_views", user.num_views);
                values.put("is_followed_by", user.is_followed_by);
                values.put("is_following", user.is_following);
                values.put("firebase_jwt", user.firebase_jwt);

                // A matching row means this user is already cached. Its _id is column 0 of the
                // projection and is appended to the URI, so id 7 gives usersUri/7, and only that
                // row is updated.
                if (cursor != null && cursor.moveToFirst()) {
                    Uri uri = ContentUris.withAppendedId(APIProvider.usersUri, cursor.getInt(0));
                    // No update or insert callback is overridden, so the token and cookie are
                    // unused and the result of the write is ignored.
                    startUpdate(-1, null, uri, values, null, null);

                } else {
                    startInsert(-1, null, APIProvider.usersUri, values);
                }

                // Closed once its _id has been read, since the cursor is not used again.
                IOUtils.closeQuietly(cursor);
            }
        };

        // The user travels as the cookie so the callback can build the column values from it.
        queryHandler.startQuery(
            -1,
            user,
            APIProvider.usersUri,
            new String[] { "_id" },
            "user_id = ?",
            new String[] { user.id },
            null
        );
    }

    /**
     * Save user in Provider (sync)
     */
    private void saveUserInProvider(User user) {

        // Runs the same lookup-then-update-or-insert as the async version, but on the calling
        // thread, so saveAccount returns only after the provider write. The field-to-column
        // mapping must stay in step with the async copy and with loadUserFromProvider.
        ContentResolver contentResolver = mContext.getContentResolver();
        Cursor cursor = contentResolver.query(
            APIProvider.usersUri,
            new String[] { "_id" },
            "user_id = ?",
            new String[]{user.id},
            null
        );

        ContentValues values = new ContentValues();

        values.put("user_id", user.id);
        values.put("web_url", user.web_url);
        values.put("biography", user.biography);
        values.put("username", user.username);
        values.put("display_name", user.display_name);

        if (user.avatar != null) {
            values.put("avatar_large", user.avatar.large_url);
            values.put("avatar_medium", user.avatar.medium_url);
            values.put("avatar_small", user.avatar.small_url);
        }

        values.put("num_videos", user.num_videos);
        values.put("num_followers", user.num_followers);
        values.put("num_following", user.num_following);
        values.put("num_views", user.num_views);
        values.put("is_followed_by", user.is_followed_by);
        values.put("is_following", user.is_following);
        values.put("firebase_jwt", user.firebase_jwt);

        // An existing row with this user_id is updated through its _id; otherwise a new row is
        // inserted.
        if (cursor != null && cursor.moveToFirst()) {
            Uri uri = ContentUris.withAppendedId(APIProvider.usersUri, cursor.getInt(0));
            contentResolver.update(uri, values, null, null);

        } else {
            contentResolver.insert(APIProvider.usersUri, values);
        }

        IOUtils.closeQuietly(cursor);
    }

    /**
     * Signs out locally by removing the account keys from the session and dropping the cache. The
     * next getAccount then builds a User whose strings are null and counts 0, and hasToken returns
     * false. The pref_key_ entries and provider rows are left as they are.
     */
    public void clearAccount() {
        String[] keys = new String[] {
            "user_id", "user_token", "email", "biography",
            "username", "display_name",
            "avatar_large", "avatar_medium", "avatar_small", "avatar_small",
            "num_views", "num_followers", "num_following", "num_videos",
            "web_url", "firebase_jwt"
        };


        for (String key: keys) {
            mSession.remove(key);
        }

        mCurrentUser = null;
    }


    public void follow(String id, Callback<User> callback) {
        mUserAPI.follow(id, callback);
    }

    /**
     * Returns the cached account, rebuilding it from the session on first use or after
     * clearAccount. The result is never null, even when no one has signed in.
     */
    public User getAccount() {
        if (mCurrentUser == null) {
            User account = new User();

            account.id = mSession.getString("user_id", null);
            account.token = mSession.getString("user_token", null);
            account.web_url = mSession.getString("web_url", null);
            account.email = mSession.getString("email", null);
            account.biography = mSession.getString("biography", null);
            account.username = mSession.getString("username", null);
            account.display_name = mSession.getString("display_name", null);

            // An avatar object is attached even when all three URLs are missing, so callers can
            // read avatar fields without a null check.
            account.avatar = new Image();
            account.avatar.small_url = mSession.getString("avatar_small", null);
            account.avatar.medium_url = mSession.getString("avatar_medium", null);
            account.avatar.large_url = mSession.getString("avatar_large", null);

            account.num_videos = mSession.getInt("num_videos", 0);
            account.num_followers = mSession.getInt("num_followers", 0);
            account.num_following = mSession.getInt("num_following", 0);
            account.num_views = mSession.getInt("num_views", 0);
            account.firebase_jwt = mSession.getString("firebase_jwt", null);

            mCurrentUser = account;

            // Preferences never saved fall back to defaults: source engine 2, encoding engine 1,
            // resolution 720, swap off and audio source 0.
            Preference userPreference = new Preference();

            userPreference.video_source_engine = mSession.getInt("pref_key_video_source_engine", 2);
            userPreference.video_encoding_engine = mSession.getInt("pref_key_video_encoding_engine", 1);
            userPreference.video_resolution = mSession.getInt("pref_key_video_resolution", 720);
            userPreference.video_swap_uv = mSession.getBoolean("pref_key_video_swap_uv", false);
            userPreference.audio_source = mSession.getInt("pref_key_audio_source", 0);

            mCurrentUser.preference = userPreference;
        }

        return mCurrentUser;
    }

    public Observable<List<User>> getFollowers(String id) {
        return mUserAPI.followers(id);
    }

    public Observable<List<User>> getFollowing(String id) {
        return mUserAPI.following(id);
    }

    public void getFollowing(String id, Callback<List<User>> callback) {
        mUserAPI.following(id, callback);
    }

    public Observable<List<Cast>> getVideos(String id) {
        return mUserAPI.casts(id);
    }

    /**
     * True only when id, token and username are all non-empty; after clearAccount all three are
     * null, so the result is false.
     */
    public boolean hasToken() {
        User account = getAccount();

        if (account != null && !TextUtils.isEmpty(account.id) && !TextUtils.isEmpty(account.token) && !TextUtils.isEmpty(account.username)) {
            return true;
        }

        return false;
    }

    /**
     * Compares against the stored account id. TextUtils.equals treats two nulls as equal, so with
     * no signed-in account a null userId also matches.
     */
    public boolean isMe(String userId) {
        return TextUtils.equals(getAccount().id, userId);
    }

    public Observable<List<User>> listForApp(String appId) {
        return mUserAPI.listForApp(appId);
    }

    /**
     * Reads one cached profile by username. Returns null when the username is empty or no row
     * matches, and uses the first row if several match.
     */
    public User loadUserFromProvider(String username) {
        User user = null;

        if (!TextUtils.isEmpty(username)) {
            ContentResolver contentResolver = mContext.getContentResolver();
            Cursor cursor = contentResolver.query(
                APIProvider.usersUri,
                new String[]{
                    "user_id",
                    "username",
                    "display_name",
                    "biography",
                    "web_url",
                    "avatar_large",
                    "avatar_medium",
                    "avatar_small",
                    "num_views",
                    "num_followers",
                    "num_following",
                    "num_videos",
                    "is_followed_by",
                    "is_following",
                    "firebase_jwt"
                },
                "username = ?",
                new String[]{username},
                null
            );

            try {
                // The column indexes below follow the order of the projection above, so changing
                // one list requires changing the other.
                if (cursor != null && cursor.moveToFirst()) {
                    user = new User();
                    user.id = cursor.getString(0);
                    user.username = cursor.getString(1);
                    user.display_name = cursor.getString(2);
                    user.biography = cursor.getString(3);
                    user.web_url = cursor.getString(4);
                    user.avatar = new Image();
                    user.avatar.large_url = cursor.getString(5);
                    user.avatar.medium_url = cursor.getString(6);
                    user.avatar.small_url = cursor.getString(7);
                    user.num_views = cursor.getInt(8);
                    user.num_followers = cursor.getInt(9);
                    user.num_following = cursor.getInt(10);
                    user.num_videos = cursor.getInt(11);
                    // Boolean flags are read back as integers, and any non-zero value means true.
                    user.is_followed_by = cursor.getInt(12) != 0;
                    user.is_following = cursor.getInt(13) != 0;
                    user.firebase_jwt = cursor.getString(14);
                }
            } finally {
                IOUtils.closeQuietly(cursor);
            }
        }

        return user;
    }

    /**
     * Stores the account in the session, mirrors it to the provider, then caches the given object.
     * Later getAccount calls return this same instance without rereading the session.
     */
    public void saveAccount(User user) {
        LogUtils.log(LOG_TAG, "Trying to setup account information...");

        mSession.putString("user_id", user.id);
        mSession.putString("user_token", user.token);
        mSession.putString("web_url", user.web_url);
        mSession.putString("email", user.email);
        mSession.putString("biography", user.biography);
        mSession.putString("username", user.username);
        mSession.putString("display_name", user.display_name);

        // Without an avatar, the avatar keys already in the session stay unchanged.
        if (user.avatar != null) {
            mSession.putString("avatar_small", user.avatar.small_url);
            mSession.putString("avatar_medium", user.avatar.medium_url);
            mSession.putString("avatar_large", user.avatar.large_url);
        }

        mSession.putInt("num_videos", user.num_videos);
        mSession.putInt("num_followers", user.num_followers);
        mSession.putInt("num_following", user.num_following);
        mSession.putInt("num_views", user.num_views);
        mSession.putString("firebase_jwt", user.firebase_jwt);


        // Without preferences, the stored pref_key_ entries are kept. The cached user, however,
        // has a null preference until the cache is reset.
        if (user.preference != null) {
            mSession.putInt("pref_key_video_source_engine", user.preference.video_source_engine);
            mSession.putInt("pref_key_video_encoding_engine", user.preference.video_encoding_engine);
            mSession.putInt("pref_key_video_resolution", user.preference.video_resolution);
            mSession.putBoolean("pref_key_video_swap_uv", user.preference.video_swap_uv);
            mSession.putInt("pref_key_audio_source", user.preference.audio_source);
        }

        // Runs synchronously, so this method performs provider I/O on the calling thread.
        saveUserInProvider(user);

        mCurrentUser = user;

        LogUtils.log(LOG_TAG, "Trying to setup account information... DONE");
    }

    /**
     * Updates only the four counters, both in the session and in the matching provider row. If no
     * row with this user_id exists, nothing is inserted, and the cached account object is not
     * changed.
     */
    public void saveAccountNumbers(User user) {
        if (user != null && mSession != null) {
            mSession.putInt("num_videos", user.num_videos);
            mSession.putInt("num_followers", user.num_followers);
            mSession.putInt("num_following", user.num_following);
            mSession.putInt("num_views", user.num_views);

            ContentResolver contentResolver = mContext.getContentResolver();
            Cursor cursor = contentResolver.query(
                APIProvider.usersUri,
                new String[]{"_id"},
                "user_id = ?",
                new String[]{user.id},
                null
            );

            if (cursor != null && cursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                values.put("num_videos", user.num_videos);
                values.put("num_followers", user.num_followers);
                values.put("num_following", user.num_following);
                values.put("num_views", user.num_views);

                Uri uri = ContentUris.withAppendedId(APIProvider.usersUri, cursor.getInt(0));
                contentResolver.update(uri, values, null, null);
            }

            IOUtils.closeQuietly(cursor);
        }
    }

    /**
     * Queues an insert of one follow relation into the following table, with the timestamp stored
     * as the given string.
     */
    public void saveFollowingInProviderAsync(
        final String myUserID,
        final String followingUserID,
        final String followedAt) {

        ContentValues values = new ContentValues();
        values.put("from_id", myUserID);
        values.put("to_id", followingUserID);
        values.put("followed_at", followedAt);

        // No callbacks are overridden, so the insert runs in the background and its result is
        // discarded.
        AsyncQueryHandler queryHandler = new AsyncQueryHandler(mContext.getContentResolver()) {
        };

        queryHandler.startInsert(
            -1,
            null,
            APIProvider.followingUri,
            values
        );
    }

    public Observable<User> show(String id) {
        return mUserAPI.show(id);
    }

    public void unfollow(String id, Callback<User> callback) {
        mUserAPI.unfollow(id, callback);
    }
}
