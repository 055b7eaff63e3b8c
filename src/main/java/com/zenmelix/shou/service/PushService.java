/*
 * Watches the live status of every account the signed-in user follows and keeps one shared
 * notification (id 2) listing those who are currently live. onCreate registers a receiver for the
 * notification's click and delete broadcasts, then fetches the followed list and attaches one
 * realtime listener per user at rooms/<id>/live/status. Each listener change adds a user to
 * liveUsers or removes one, and that list drives the notification text; a click or dismiss clears
 * it. Follow, unfollow and quit requests arrive as start intents carrying an "action" extra, and
 * onDestroy detaches all listeners.
 */
package com.zenmelix.shou.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.text.TextUtils;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.zenmelix.shou.ScreenActivity;
import com.zenmelix.shou.VideoPlayerActivity;
import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import tv.two33.android.R;

public class PushService extends Service {
    NotificationManager notificationManager;
    /**
     * Keyed by user id and holds every watched user, live or not, so watchUser can skip
     * duplicates; unwatchAll sets it to null.
     */
    HashMap<String, LiveUser> liveUserMap;
    volatile boolean running;
    /**
     * Users currently shown in the notification, oldest first; showNotification moves a repeated
     * user to the end.
     */
    volatile ArrayList<LiveUser> liveUsers = new ArrayList<LiveUser>();
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || context == null) {
                return;
            }
            // Only broadcasts aimed at this package are handled, which matches the setPackage
            // calls on both notification intents.
            if (!TextUtils.equals(intent.getPackage(), context.getPackageName())) {
                return;
            }
            // Click and delete both dismiss the notification, but only a click opens a screen: the
            // player when exactly one user is live, otherwise ScreenActivity.
            notificationManager.cancel(2);
            if ("NOTIFICATION_CLICKED".equals(intent.getAction())) {
                if (liveUsers.size() == 1) {
                    VideoPlayerActivity.startByUserId(context, liveUsers.get(0).userId);
                } else {
                    ScreenActivity.start(context, "intent_extra_from_push");
                }
            }

            // After either action the list is emptied, so the next live event builds a fresh
            // single-user notification.
            liveUsers.clear();
        }
    };
    private UserAPI userApi;

    /**
     * Runs when a user goes offline or is unfollowed. If others remain, the notification is
     * rebuilt quietly around the oldest remaining user, and one remaining user brings back the
     * single-user text. Matching relies on LiveUser.equals comparing user ids.
     */
    void removeLiveUser(LiveUser liveUser) {
        liveUsers.remove(liveUser);
        switch (liveUsers.size()) {
            case 0:
                notificationManager.cancel(2);
                break;
            default:
                showNotification(liveUsers.get(0), true);
                break;
        }
    }

    private void loadFollowing() {
        // Without a token nothing is fetched, and only later follow requests add watchers.
        if (userApi.hasToken()) {
            final String userId = userApi.getAccount().id;
            userApi.getFollowing(userId, new Callback<List<User>>() {
                @Override
                public void success(List<User> userList, Response response) {
                    // Results arriving after onDestroy are dropped, because by then unwatchAll has
                    // set liveUserMap to null.
                    if (running) {
                        for (User user : userList) {
                            watchUser(user);
                        }
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    error.printStackTrace();
                    // A failed fetch stops the whole service.
                    stopSelf();
                }
            });
        }
    }

    public static void start(Context context) {
        context.startService(new Intent(context, PushService.class));
    }

    /**
     * Handled in onStartCommand; the user travels as a Serializable extra.
     */
    public static void follow(Context context, User user) {
        if (context != null) {
            context.startService(new Intent(context, PushService.class).
                    putExtra("action", "com.zenmelix.shou.action.follow").
                    putExtra("user", (Serializable) user));
        }
    }

    void watchUser(User user) {
        final String userId = user.id;
        // A user who is already watched keeps the existing listener and stored fields.
        if (!liveUserMap.containsKey(userId)) {
            LiveUser liveUser = new LiveUser();
            liveUser.userId = userId;
            liveUser.displayName = user.display_name;
            liveUser.username = user.username;
            liveUser.live = user.is_live;
            // The first snapshot only reports the current state, so this flag suppresses a
            // notification for users who were already live at startup.
            liveUser.initialCallback = true;
            // For user id "42" this listens at <firebase_url>/rooms/42/live/status.
            liveUser.ref = new Firebase(getString(R.string.firebase_url) + "/rooms/" + user.id).child("live/status");
            liveUser.listener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Boolean live = (Boolean) dataSnapshot.getValue();
                    // A missing status node gives null and changes nothing.
                    if (live != null) {
                        // The user is looked up again by id, so a callback that fires after an
                        // unfollow has removed the entry is ignored.
                        if (liveUserMap.containsKey(userId)) {
                            LiveUser liveUser = liveUserMap.get(userId);
                            liveUser.live = live;
                            // The first snapshot only reports the current state; later changes notify.
                            if (liveUser.initialCallback) {
                                liveUser.initialCallback = false;
                            } else {
                                if (live) {
                                    showNotification(liveUser, false);
                                } else {
                                    // If the user was not in liveUsers, the remove does nothing,
                                    // but the notification is still cancelled or rebuilt.
                                    removeLiveUser(liveUser);
                                }
                            }
                        }
                    }
                }

                @Override
                public void onCancelled(FirebaseError firebaseError) {
                }
            };
            liveUser.ref.addValueEventListener(liveUser.listener);
            liveUserMap.put(userId, liveUser);
        }
    }

    // When appear is true the notification is refreshed without ticker, sound or vibration.
    void showNotification(LiveUser liveUser, boolean appear) {
        // Users lacking an id or username never appear in the notification.
        if (TextUtils.isEmpty(liveUser.userId) ||
                TextUtils.isEmpty(liveUser.username)) {
            return;
        }
        // Removing before adding moves a repeated user to the end without creating a duplicate.
        liveUsers.remove(liveUser);
        liveUsers.add(liveUser);
        Notification.Builder builder = new Notification.Builder(this);

        String content = getString(R.string.notification_push_live_title, liveUser.getDisplayName());
        if (!appear) {
            builder.setTicker(content);
        }

        // With three live users, the title is formatted with "3" and the text reads "A , B , C".
        if (liveUsers.size() == 1) {
            builder.setContentTitle(content);
            builder.setContentText(getString(R.string.user_link, liveUser.username));
        } else {
            builder.setContentTitle(getString(R.string.notification_push_multi_live_title, liveUsers.size() + ""));
            String[] names = new String[liveUsers.size()];
            for (int i = 0, size = liveUsers.size(); i < size; ++i) {
                names[i] = liveUsers.get(i).getDisplayName();
            }
            builder.setContentText(TextUtils.join(" , ", names));
        }
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
        builder.setSmallIcon(R.drawable.ic_action_cast);
        if (!appear) {
            builder.setDefaults(Notification.DEFAULT_ALL);
        }
        builder.setWhen(System.currentTimeMillis());

        Intent openIntent = new Intent("NOTIFICATION_CLICKED");
        openIntent.setPackage(getPackageName());
        // Request code 2 with FLAG_UPDATE_CURRENT reuses one pending intent across rebuilds.
        builder.setContentIntent(PendingIntent.getBroadcast(this, 2, openIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        Intent dismissIntent = new Intent("NOTIFICATION_DELETED");
        dismissIntent.setPackage(getPackageName());
        builder.setDeleteIntent(PendingIntent.getBroadcast(this, 2, dismissIntent, 0));

        notificationManager.notify(2, builder.build());
    }

    /**
     * The null check makes a second call harmless.
     */
    private void unwatchAll() {
        if (liveUserMap != null) {
            for (LiveUser liveUser : liveUserMap.values()) {
                liveUser.ref.removeEventListener(liveUser.listener);
            }
            liveUserMap.clear();
            liveUserMap = null;
        }
    }

    /**
     * The quit request goes through onStartCommand, which calls stopSelf. If the service is not
     * running, it is created first (running onCreate) and then stopped.
     */
    public static void stop(Context context) {
        context.startService(new Intent(context, PushService.class).putExtra("action", "com.zenmelix.shou.action.quit"));
    }

    public static void unfollow(Context context, User user) {
        if (context != null) {
            context.startService(new Intent(context, PushService.class).
                    putExtra("action", "com.zenmelix.shou.action.unfollow").
                    putExtra("user", (Serializable) user));
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        userApi = new UserAPI(this);
        liveUserMap = new HashMap<String, LiveUser>();
        running = true;

        IntentFilter filter = new IntentFilter();
        filter.addAction("NOTIFICATION_DELETED");
        filter.addAction("NOTIFICATION_CLICKED");
        registerReceiver(notificationReceiver, filter);
        loadFollowing();
    }

    @Override
    public void onDestroy() {
        running = false;
        unregisterReceiver(notificationReceiver);
        unwatchAll();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getStringExtra("action");
            if ("com.zenmelix.shou.action.quit".equals(action)) {
                stopSelf();
            } else if ("com.zenmelix.shou.action.follow".equals(action)) {
                User user = (User) intent.getSerializableExtra("user");
                if (user != null) {
                    watchUser(user);
                }
            } else if ("com.zenmelix.shou.action.unfollow".equals(action)) {
                User user = (User) intent.getSerializableExtra("user");
                if (user != null) {
                    // Unfollow matches on username rather than id and takes the first match.
                    synchronized (liveUserMap) {
                        LiveUser found = null;
                        for (LiveUser liveUser : liveUserMap.values()) {
                            if (TextUtils.equals(liveUser.username, user.username)) {
                                found = liveUser;
                                break;
                            }
                        }
                        if (found != null) {
                            // The entry leaves the map before its listener is detached, so any
                            // late callback finds no entry.
                            liveUserMap.remove(found.userId);
                            found.ref.removeEventListener(found.listener);
                            removeLiveUser(found);
                        }
                    }
                }
            }
        }
        // START_NOT_STICKY: the system does not recreate the service on its own after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Per-user watch state: the realtime reference and listener, plus the names used in
     * notification text.
     */
    static class LiveUser {
        public String userId;
        public Firebase ref;
        public ValueEventListener listener;
        public String displayName;
        public String username;
        public boolean live;
        /**
         * True until the listener's first snapshot arrives.
         */
        public boolean initialCallback;

        public String getDisplayName() {
            return TextUtils.isEmpty(displayName) ? username : displayName;
        }

        @Override
        public boolean equals(Object o) {
            // Equality uses userId alone, and a null userId never equals anything; remove on
            // liveUsers depends on this.
            if (o == null || getClass() != o.getClass()) return false;
            return userId != null && userId.equals(((LiveUser) o).userId);
        }
    }
}
