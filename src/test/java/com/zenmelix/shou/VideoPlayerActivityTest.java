/*
 * Plays casts in VideoPlayerActivity against the app's backend: recorded casts made with
 * Broadcaster.record, a live broadcast, and a user with no stream. The static helpers are shared
 * with other tests. recorded makes a cast and captures the intent a list would start; play and
 * open build the activity from it and give the player its surface; until waits through
 * Looping.until for the VideoPlayerFragment to reach a state. The tests drive the fragment's views
 * directly, through clicks, seek-bar listener calls and lifecycle moves. They check its state, the
 * underlying player's position and which views show, and use idleFor to move main-looper time
 * wherever playback timing matters.
 */
package com.zenmelix.shou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.SeekBar;

import com.zenmelix.shou.api.AccountAPITest;
import com.zenmelix.shou.api.CastAPI;
import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.Cast;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.host.Broadcaster;
import com.zenmelix.shou.host.Looping;
import com.zenmelix.shou.host.Player;
import com.zenmelix.shou.msg.MsgListFragment;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import tv.two33.android.R;
import tv.two33.android.wxapi.WXEntryActivity;

/** Watching casts in the player: a recorded one, a live one and an offline user's stream. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void frames() {
        // Player.paceFrames runs before each test, ahead of any player being opened.
        Player.paceFrames();
    }

    /** Opens the player the way the app starts it, and gives its TextureView a surface. */
    static VideoPlayerActivity open(Intent intent) {
        return play(intent).get();
    }

    static ActivityController<VideoPlayerActivity> play(Intent intent) {
        ActivityController<VideoPlayerActivity> screen = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        // Idling lets work posted during setup run before the surface is handed over.
        ShadowLooper.idleMainLooper();
        Player.giveSurface(screen.get());
        return screen;
    }

    static VideoPlayerActivity openStarted(Context context) {
        // The cast to ContextWrapper lets shadowOf reach the record of activities started from
        // this context.
        Intent intent = shadowOf((android.content.ContextWrapper) context).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        return open(intent);
    }

    static void until(final VideoPlayerFragment player, final VideoPlayerFragment.State state) throws Exception {
        Looping.until("state " + state, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return player.state == state;
            }
        });
    }

    /** Records a cast of the given user, and opens the player on it as a list of casts does. */
    static VideoPlayerActivity watchRecorded(Application context, User owner, String title) throws Exception {
        return open(recorded(context, owner, title));
    }

    /** Records a cast of the given user; the intent that a list of casts opens the player with. */
    static Intent recorded(Application context, User owner, String title) throws Exception {
        Broadcaster.record(context, owner, "com.example.games.blocktower", title, 1300);
        // The first of the owner's videos is taken. Every caller signs up a fresh owner, so that
        // video is the cast just recorded.
        Cast cast = new UserAPI(context).getVideos(owner.id).toBlocking().first().get(0);
        // A bare activity stands in for the list screen, and its shadow then holds the intent that
        // VideoPlayerActivity.start sends.
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        VideoPlayerActivity.start(list, cast.user, cast.token);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void aRecordedCastPlaysSeeksPausesAndReplays() throws Exception {
        User owner = AccountAPITest.signUp(context, "pw");
        VideoPlayerFragment player = watchRecorded(context, owner, "a run").videoPlayerFragment;
        until(player, VideoPlayerFragment.State.PLAYING);

        assertEquals("a run", player.titleView.getText().toString());
        assertEquals(View.GONE, player.liveView.getVisibility());
        long duration = player.player.getDuration();
        assertTrue("duration " + duration, duration >= 1000 && duration < 3000);
        // Advancing 1100 ms of main-looper time lets the fragment's posted progress work run
        // before the seek bar's maximum and the end text are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(duration, player.seekBar.getMax());
        assertEquals("00:01", player.endText.getText().toString());

        // Dragging the seek bar moves the player there.
        SeekBar.OnSeekBarChangeListener seek = shadowOf(player.seekBar).getOnSeekBarChangeListener();
        // The listener is called by hand around setProgress, as a drag would call it: start
        // tracking, move to 500, stop tracking.
        seek.onStartTrackingTouch(player.seekBar);
        player.seekBar.setProgress(500);
        seek.onStopTrackingTouch(player.seekBar);
        assertEquals(500, player.player.getCurrentPosition());

        // Pausing holds the position while time passes.
        player.playPauseView.performClick();
        assertEquals(VideoPlayerFragment.State.PAUSED, player.state);
        // 300 ms pass on the main looper while paused; the position staying at 500 shows nothing
        // advanced it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(500, player.player.getCurrentPosition());

        // Playing on reaches the end, and the button replays from the start.
        player.playPauseView.performClick();
        // Idling a full duration from position 500 covers more than the time left, so playback
        // must have reached END.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(duration));
        assertEquals(VideoPlayerFragment.State.END, player.state);
        assertEquals(View.VISIBLE, player.playPauseView.getVisibility());
        // At END, the click restarts from position 0 rather than resuming where it stopped.
        player.playPauseView.performClick();
        assertEquals(VideoPlayerFragment.State.PLAYING, player.state);
        assertEquals(0, player.player.getCurrentPosition());
    }

    @Test
    public void aPausedCastStaysPausedWhenMovedAndOneTapPlaysIt() throws Exception {
        VideoPlayerFragment player = watchRecorded(context, AccountAPITest.signUp(context, "pw"), "hold").videoPlayerFragment;
        until(player, VideoPlayerFragment.State.PLAYING);
        player.playPauseView.performClick();
        SeekBar.OnSeekBarChangeListener seek = shadowOf(player.seekBar).getOnSeekBarChangeListener();
        seek.onStartTrackingTouch(player.seekBar);
        // Seeking while paused must not start playback; the state stays PAUSED until the button is
        // tapped.
        player.seekBar.setProgress(50);
        seek.onStopTrackingTouch(player.seekBar);
        assertEquals(VideoPlayerFragment.State.PAUSED, player.state);

        player.playPauseView.performClick();
        assertTrue(player.player.isPlaying());
        assertEquals(VideoPlayerFragment.State.PLAYING, player.state);
    }

    @Test
    public void leavingThePlayerStopsItsProgressTimerAndReleasesItEvenPaused() throws Exception {
        ActivityController<VideoPlayerActivity> screen = play(recorded(context, AccountAPITest.signUp(context, "pw"), "leave"));
        VideoPlayerFragment player = screen.get().videoPlayerFragment;
        until(player, VideoPlayerFragment.State.PLAYING);

        // Another screen in front: the player is let go, and its timer posts no more progress (1000).
        screen.pause();
        // Pausing the screen drops the player even though playback was running.
        assertNull(player.player);
        // Any progress message queued before the pause is removed, so the later check sees only
        // what a still-running timer would post during the 1200 ms of real time that follow.
        player.playerHandler.removeMessages(1000);
        Thread.sleep(1200);
        assertFalse(player.playerHandler.hasMessages(1000));

        // Back, paused, then left for good.
        screen.resume();
        // After resuming, playback comes back and is then paused with the button before teardown,
        // so release must also happen from PAUSED.
        until(player, VideoPlayerFragment.State.PLAYING);
        player.playPauseView.performClick();
        screen.pause().stop().destroy();
        assertNull(player.player);
    }

    @Test
    public void aPlayerLeftWhileItPreparesPlaysOnceBackAndShown() throws Exception {
        Intent intent = recorded(context, AccountAPITest.signUp(context, "pw"), "early");
        // No surface is given yet; the wait below is only for the player object to exist.
        ActivityController<VideoPlayerActivity> screen = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        final VideoPlayerFragment player = screen.get().videoPlayerFragment;
        Looping.until("the player", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return player.player != null;
            }
        });
        screen.pause();
        // Pausing mid-preparation leaves the state at PREPARING. Playback only follows after
        // resuming and getting a surface.
        assertEquals(VideoPlayerFragment.State.PREPARING, player.state);
        screen.resume();
        Player.giveSurface(screen.get());
        until(player, VideoPlayerFragment.State.PLAYING);
    }

    @Test
    public void turningThePhoneKeepsTheOnePlayerAndHidesTheChat() throws Exception {
        ActivityController<VideoPlayerActivity> screen = play(recorded(context, AccountAPITest.signUp(context, "pw"), "turn"));
        VideoPlayerActivity watching = screen.get();
        until(watching.videoPlayerFragment, VideoPlayerFragment.State.PLAYING);
        // The +land qualifier switches the resource configuration to landscape, and
        // configurationChange delivers that configuration to the activity.
        RuntimeEnvironment.setQualifiers("+land");
        screen.configurationChange(context.getResources().getConfiguration());
        // The same instance means the turn did not recreate the activity, and the fragment count
        // shows no second player was added.
        assertSame(watching, screen.get());
        int players = 0;
        for (Fragment fragment : watching.getSupportFragmentManager().getFragments()) {
            players += fragment instanceof VideoPlayerFragment ? 1 : 0;
        }
        assertEquals(1, players);
        assertEquals(View.GONE, watching.msgContainer.getVisibility());
    }

    @Test
    public void aLiveCastShowsTheLiveMarkAndTheChat() throws Exception {
        User owner = AccountAPITest.signUp(context, "pw");
        new UserAPI(context).saveAccount(AccountAPITest.signUp(context, "pw"));
        try (Broadcaster live = new Broadcaster(context, owner, "com.example.games.skyracer", "live now")) {
            final UserAPI api = new UserAPI(context);
            // Polls up to 300 times at 10 ms each, about three seconds, until the server reports a
            // video URL on the owner's cast.
            for (int i = 0; i < 300 && api.show(owner.id).toBlocking().first().cast.video_url == null; i++) {
                Thread.sleep(10);
            }
            // A live user opens by id, as the live notification does.
            VideoPlayerActivity.startByUserId(context, owner.id);
            // startByUserId started its intent from the application context, so openStarted reads
            // it from there.
            final VideoPlayerActivity activity = openStarted(context);
            VideoPlayerFragment player = activity.videoPlayerFragment;
            until(player, VideoPlayerFragment.State.PLAYING);

            assertEquals(View.VISIBLE, player.liveView.getVisibility());
            assertEquals(View.GONE, player.seekBar.getVisibility());
            assertEquals(View.VISIBLE, activity.msgLayout.getVisibility());
            MsgListFragment chat = null;
            // The last MsgListFragment found is kept. If there is none, chat stays null and the
            // next assertion fails.
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof MsgListFragment) {
                    chat = (MsgListFragment) fragment;
                }
            }
            assertNotNull(chat);
            assertTrue(chat.isVisible());
            assertNotNull(chat.getView().findViewById(R.id.msg_text));
        }
    }

    @Test
    public void anOfflineUsersStreamShowsTheCover() throws Exception {
        User owner = AccountAPITest.signUp(context, "pw");
        VideoPlayerActivity.startByUserId(context, owner.id);
        final VideoPlayerFragment player = openStarted(context).videoPlayerFragment;
        // The owner never broadcast, so the player must settle on OFFLINE.
        until(player, VideoPlayerFragment.State.OFFLINE);
        assertEquals(View.VISIBLE, player.cover.getVisibility());
        assertEquals(View.GONE, player.playPauseView.getVisibility());
    }

    @Test
    public void likeThenHateMovesTheViewersReaction() throws Exception {
        User owner = AccountAPITest.signUp(context, "pw");
        // A second account is saved as the signed-in viewer, so reactions are sent as someone
        // other than the owner.
        new UserAPI(context).saveAccount(AccountAPITest.signUp(context, "pw"));
        final VideoInfoFragment info = watchRecorded(context, owner, "rate me").videoInfoFragment;
        // Waiting for a click listener on the like count stands for the reactions having loaded,
        // so no count is read before then.
        Looping.until("the cast's reactions", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return info.likersView.hasOnClickListeners();
            }
        });
        assertEquals("0", info.likersView.getText().toString());

        info.likersView.performClick();
        Looping.until("the like", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return info.likersView.getText().toString().equals("1");
            }
        });
        info.hatersView.performClick();
        Looping.until("the hate", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return info.hatersView.getText().toString().equals("1");
            }
        });
        // Hating takes the like back.
        assertEquals("0", info.likersView.getText().toString());
        // After both requests, the like count shows again and the hate request's progress
        // indicator is hidden.
        assertEquals(View.VISIBLE, info.likersView.getVisibility());
        assertEquals(View.GONE, info.hatersProgress.getVisibility());
    }

    @Test
    public void aSignedOutLikeOpensTheLandingScreen() throws Exception {
        User owner = AccountAPITest.signUp(context, "pw");
        final VideoPlayerActivity activity = watchRecorded(context, owner, "like me");
        final VideoInfoFragment info = activity.videoInfoFragment;
        Looping.until("the cast's reactions", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return info.likersView.hasOnClickListeners();
            }
        });
        // No account was saved in this test, so the viewer is signed out.
        info.likersView.performClick();
        assertEquals(LandingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The server's like count stays 0, so no like was recorded for the signed-out viewer.
        assertEquals(0, new CastAPI(context).show(activity.cast.token).toBlocking().first().num_likers);
    }

    private static ShareDialogFragment openShareDialog(VideoPlayerActivity activity) {
        activity.videoPlayerFragment.shareView.performClick();
        // The share dialog is a framework fragment, not a support one, so the platform
        // FragmentManager's pending transactions are run to add it at once.
        activity.getFragmentManager().executePendingTransactions();
        for (android.app.Fragment fragment : activity.getFragmentManager().getFragments()) {
            // Only an added ShareDialogFragment counts, so one that was already removed is passed
            // over.
            if (fragment instanceof ShareDialogFragment && fragment.isAdded()) {
                return (ShareDialogFragment) fragment;
            }
        }
        throw new AssertionError("no share dialog");
    }

    @Test
    public void theShareDialogSendsToWeChatAndToOtherApps() throws Exception {
        User owner = AccountAPITest.signUp(context, "pw");
        VideoPlayerActivity activity = watchRecorded(context, owner, "share me");
        until(activity.videoPlayerFragment, VideoPlayerFragment.State.PLAYING);
        String link = context.getString(R.string.cast_link, activity.cast.token);

        // WeChat answers through the app's WXEntryActivity.
        ShareDialogFragment dialog = openShareDialog(activity);
        dialog.getDialog().findViewById(R.id.share_weixin).performClick();
        Intent wechat = shadowOf(activity).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), wechat.getComponent().getClassName());
        // Building WXEntryActivity from the intent stands in for WeChat's answer; it must finish
        // at once and leave a success toast.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, wechat).setup().get().isFinishing());
        assertEquals(context.getString(R.string.activity_account_toast_share_weixin_success), ShadowToast.getTextOfLatestToast());
        // After the WeChat share, the dialog must be gone or no longer showing.
        assertFalse(dialog.getDialog() != null && dialog.getDialog().isShowing());

        // "More" hands the text to the system's chooser.
        openShareDialog(activity).getDialog().findViewById(R.id.share_more).performClick();
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text combines the cast's title with the link built from the cast_link string
        // and its token.
        assertEquals(context.getString(R.string.activity_video_player_share, "share me", link),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
