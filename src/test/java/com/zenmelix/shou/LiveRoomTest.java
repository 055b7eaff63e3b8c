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
import com.zenmelix.shou.host.Broadcaster;
import com.zenmelix.shou.host.Clock;
import com.zenmelix.shou.host.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.two33.android.R;

/** Players watching another user's live cast: the viewer count and the end of the broadcast. */
@RunWith(RobolectricTestRunner.class)
public class LiveRoomTest {

    private final Application context = RuntimeEnvironment.getApplication();

    /** Opens the player as the app's lists do, with the surface the system would give it. */
    public static VideoPlayerActivity watch(Application context, User channel) {
        VideoPlayerActivity.start(Robolectric.buildActivity(Activity.class).setup().get(), channel, channel.cast.token);
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class,
                shadowOf(context).getNextStartedActivity()).setup().get();
        Player.giveSurface(player);
        return player;
    }

    @Test
    public void aSecondPlayerRaisesTheViewerCountAndTheEndOfTheStreamTurnsThemOffline() throws Exception {
        Player.paceFrames();
        User star = AccountAPITest.signUp(context, "pw");
        new UserAPI(context).saveAccount(AccountAPITest.signUp(context, "pw"));
        Broadcaster live = new Broadcaster(context, star, "com.example.games.skyracer", "live now");
        User channel = live.channel();

        VideoPlayerActivity first = watch(context, channel);
        assertTrue(Clock.waitFor(() -> first.videoPlayerFragment.state == VideoPlayerFragment.State.PLAYING, 10000));
        VideoPlayerActivity second = watch(context, channel);
        assertTrue(Clock.waitFor(() -> first.viewerCount == 2 && second.viewerCount == 2, 10000));
        assertEquals(context.getString(R.string.activity_account_text_user_viewers, "2"),
                first.viewersView.getText().toString());

        live.close();
        assertTrue(Clock.waitFor(() -> first.videoPlayerFragment.state == VideoPlayerFragment.State.OFFLINE
                && second.videoPlayerFragment.state == VideoPlayerFragment.State.OFFLINE, 10000));
        assertEquals(View.VISIBLE, first.videoPlayerFragment.cover.getVisibility());
    }
}
