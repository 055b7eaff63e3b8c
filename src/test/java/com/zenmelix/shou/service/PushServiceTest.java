/*
 * Drives the whole path from following a user to watching that user's stream. One signed-up user
 * becomes the star, and a second is saved as the account and follows the star. PushService is then
 * created, and the test waits until the service tracks the star. A Broadcaster puts the star live,
 * and the test waits for notification 2 and checks its title. It then sends the notification's
 * content intent and expects VideoPlayerActivity to open on the star's profile with the
 * notification gone. Each asynchronous step is awaited with Clock.waitFor and a time limit.
 */
package com.zenmelix.shou.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.zenmelix.shou.VideoPlayerActivity;
import com.zenmelix.shou.api.AccountAPITest;
import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.host.Broadcaster;
import com.zenmelix.shou.host.Clock;
import com.zenmelix.shou.host.Player;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import tv.two33.android.R;

/** Live notifications of followed users, from the status the backend keeps in the realtime database. */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {

    /**
     * One application context is shared by the API, the service, the notification manager lookup
     * and the started activity check.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void aFollowedUserGoingLiveIsNotifiedAndTheTapOpensTheStream() throws Exception {
        User star = AccountAPITest.signUp(context, "pw");
        UserAPI api = new UserAPI(context);
        // The star signs up first, so this second sign-up is a separate user, and it is the
        // account saved for the follow call below.
        api.saveAccount(AccountAPITest.signUp(context, "pw"));
        final AtomicReference<User> followed = new AtomicReference<>();
        api.follow(star.id, new Callback<User>() {
            @Override
            public void success(User user, Response response) {
                followed.set(user);
            }

            @Override
            public void failure(RetrofitError error) {
                // If the follow fails, followed stays null and the five-second wait below fails
                // the test.
                throw error;
            }
        });
        // The callback comes off the test thread, so the AtomicReference carries the user across
        // while the test polls.
        assertTrue(Clock.waitFor(() -> followed.get() != null, 5000));

        // As ScreenActivity starts it for a signed-in user; its first status read is "offline".
        ServiceController<PushService> controller = Robolectric.buildService(PushService.class).create();
        PushService service = controller.get();
        // The test waits for the initial callback to finish before starting the broadcast, so the
        // notification checked below follows a change from that first status.
        assertTrue(Clock.waitFor(() -> service.liveUserMap.containsKey(star.id)
                && !service.liveUserMap.get(star.id).initialCallback, 10000));

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Nothing is posted under id 2 while the star is only offline.
        assertEquals(null, shadowOf(manager).getNotification(2));
        Broadcaster live = new Broadcaster(context, star, "com.example.games.skyracer", "live now");
        assertTrue(Clock.waitFor(() -> shadowOf(manager).getNotification(2) != null, 10000));
        Notification notification = shadowOf(manager).getNotification(2);
        assertEquals(context.getString(R.string.notification_push_live_title, star.display_name),
                shadowOf(notification).getContentTitle().toString());

        Player.paceFrames();
        // Sending the PendingIntent only queues the start, so the main looper is idled before the
        // started activity is read.
        notification.contentIntent.send();
        ShadowLooper.idleMainLooper();
        Intent opened = shadowOf(context).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), opened.getComponent().getClassName());
        // The tap also removes the live notification.
        assertEquals(null, shadowOf(manager).getNotification(2));
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, opened).setup().get();
        TextView username = (TextView) player.findViewById(R.id.profile_username);
        // The profile name is filled in asynchronously after setup, so the test polls for up to
        // ten seconds.
        assertTrue(Clock.waitFor(() -> star.username.equals(username.getText().toString()), 10000));

        // Closing the broadcast and destroying the service keep them from running on past this
        // test.
        live.close();
        controller.destroy();
    }
}
