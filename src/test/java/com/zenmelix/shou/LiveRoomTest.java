/*
 * Starts a real broadcast through Broadcaster and opens VideoPlayerActivity on its channel once or
 * twice. It then polls with Clock.waitFor until the players' viewerCount and fragment state match
 * what the server should push. watch and watching open the player the way other screens do,
 * through VideoPlayerActivity.start and the intent it leaves behind; other tests use them too. The
 * instance subscribes to the app's Otto bus only around the end of the broadcast and collects
 * offline events in ends.
 */
package com.zenmelix.shou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.View;

import com.zenmelix.shou.api.AccountAPITest;
import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.event.BusProvider;
import com.zenmelix.shou.event.LiveChangedEvent;
import com.zenmelix.shou.host.Broadcaster;
import com.zenmelix.shou.host.Clock;
import com.zenmelix.shou.host.Player;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import tv.two33.android.R;

/** Players watching another user's live cast: the viewer count and the end of the broadcast. */
@RunWith(RobolectricTestRunner.class)
public class LiveRoomTest {

    private final Application context = RuntimeEnvironment.getApplication();

    /** Opens the player as the app's lists do, with the surface the system would give it. */
    public static VideoPlayerActivity watch(Application context, User channel) {
        return watching(context, channel).get();
    }

    /** The same, with the controller that leaves the player as the user does. */
    static ActivityController<VideoPlayerActivity> watching(Application context, User channel) {
        // The throwaway activity only starts the player. The intent is then taken from the
        // application's record of started activities and used to build the real screen.
        VideoPlayerActivity.start(Robolectric.buildActivity(Activity.class).setup().get(), channel, channel.cast.token);
        ActivityController<VideoPlayerActivity> player = Robolectric.buildActivity(VideoPlayerActivity.class,
                shadowOf(context).getNextStartedActivity()).setup();
        // Player.giveSurface is called only after setup, once the activity and its views exist.
        Player.giveSurface(player.get());
        return player;
    }

    /**
     * Holds the offline events heard on the bus; it fills only while this instance is registered.
     */
    private final List<LiveChangedEvent> ends = new ArrayList<>();

    @Subscribe
    public void onLiveChanged(LiveChangedEvent event) {
        if (!event.live) {
            ends.add(event);
        }
    }

    /** A user broadcasting live, and another one signed in to watch. */
    private Broadcaster goLive() throws Exception {
        Player.paceFrames();
        User star = AccountAPITest.signUp(context, "pw");
        // A second account is signed up and saved as the signed-in one, so the watchers are not
        // the broadcaster.
        new UserAPI(context).saveAccount(AccountAPITest.signUp(context, "pw"));
        return new Broadcaster(context, star, "com.example.games.skyracer", "live now");
    }

    @Test
    public void aSecondPlayerRaisesTheViewerCountAndTheEndOfTheStreamTurnsThemOffline() throws Exception {
        Broadcaster live = goLive();
        User channel = live.channel();

        VideoPlayerActivity first = watch(context, channel);
        assertTrue(Clock.waitFor(() -> first.videoPlayerFragment.state == VideoPlayerFragment.State.PLAYING, 10000));
        VideoPlayerActivity second = watch(context, channel);
        // Each player must learn of the other: the count reaches 2 on both only after the second
        // one joins.
        assertTrue(Clock.waitFor(() -> first.viewerCount == 2 && second.viewerCount == 2, 10000));
        assertEquals(context.getString(R.string.activity_account_text_user_viewers, "2"),
                first.viewersView.getText().toString());

        // Closing the broadcaster ends the stream; both players must move to OFFLINE, and the
        // first must show its cover.
        live.close();
        assertTrue(Clock.waitFor(() -> first.videoPlayerFragment.state == VideoPlayerFragment.State.OFFLINE
                && second.videoPlayerFragment.state == VideoPlayerFragment.State.OFFLINE, 10000));
        assertEquals(View.VISIBLE, first.videoPlayerFragment.cover.getVisibility());
    }

    @Test
    public void aPlayerLeftHearsItsRoomNoMore() throws Exception {
        Broadcaster live = goLive();
        ActivityController<VideoPlayerActivity> left = watching(context, live.channel());
        VideoPlayerActivity staying = watch(context, live.channel());
        assertTrue(Clock.waitFor(() -> left.get().viewerCount == 2 && staying.viewerCount == 2, 10000));

        left.pause().stop().destroy();
        assertTrue(Clock.waitFor(() -> staying.viewerCount == 1, 10000));
        // The destroyed player keeps its last count of 2, which shows it stopped hearing the room
        // instead of counting its own departure.
        assertEquals(2, left.get().viewerCount);

        // The end of the broadcast reaches the app's bus once, from the player still open.
        BusProvider.getBus().register(this);
        try {
            live.close();
            assertTrue(Clock.waitFor(() -> !ends.isEmpty(), 10000));
            // Idling after the first event runs any further queued posts, so a duplicate end from
            // the player that left would make the size 2.
            ShadowLooper.idleMainLooper();
            assertEquals(1, ends.size());
        } finally {
            BusProvider.getBus().unregister(this);
        }
    }
}
