/*
 * Runs one chat exchange end to end. The broadcaster's ChatActivity opens through its launch
 * helper, then a signed-in viewer watches the live channel in VideoPlayerActivity and sends a
 * message with an emoji from the picker, which must show in the broadcaster's list and over the
 * video. The account saved through UserAPI decides who each newly opened screen acts as, so each
 * save comes just before its screen opens. A last viewer, opened after clearAccount, checks that
 * sending while signed out starts LandingActivity. Every wait is a Clock.waitFor with a 10 s
 * limit.
 */
package com.zenmelix.shou.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.zenmelix.shou.ChatActivity;
import com.zenmelix.shou.LandingActivity;
import com.zenmelix.shou.LiveRoomTest;
import com.zenmelix.shou.VideoPlayerActivity;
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

/** Chat in a live room between the broadcaster's chat screen and a viewer's player. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void aViewersMessageWithItsEmojiShowsInTheBroadcastersChat() throws Exception {
        Player.paceFrames();
        User star = AccountAPITest.signUp(context, "pw");
        User fan = AccountAPITest.signUp(context, "pw");
        Broadcaster live = new Broadcaster(context, star, "com.example.games.skyracer", "live now");
        UserAPI api = new UserAPI(context);

        // The broadcaster's own chat, as the streaming screen's Chat button opens it.
        api.saveAccount(star);
        // launch is given a plain activity, and its started intent is replayed into a real
        // ChatActivity, since Robolectric starts no activity by itself.
        ChatActivity.launch(Robolectric.buildActivity(Activity.class).setup().get(), star);
        ChatActivity chatScreen = Robolectric.buildActivity(ChatActivity.class,
                shadowOf(context).getNextStartedActivity()).setup().get();
        MsgListFragment chat = (MsgListFragment) chatScreen.getSupportFragmentManager().findFragmentById(R.id.chat_fragment);
        // The chat fragment is ready once it has loaded its current user.
        assertTrue(Clock.waitFor(() -> chat.mCurrentUser != null, 10000));

        // Saved only after the chat loaded the broadcaster, so the player that opens next acts as
        // the fan.
        api.saveAccount(fan);
        VideoPlayerActivity player = LiveRoomTest.watch(context, live.channel());
        assertTrue(Clock.waitFor(() -> room(player) != null && room(player).mCurrentUser != null, 10000));
        MsgListFragment room = room(player);

        // A blank message is not sent.
        room.mSendText.setText("   ");
        // Nothing is asserted here; the later count of exactly one message shows the blank text
        // was not sent.
        room.mSendBtn.performClick();

        room.mSendText.setText("gg ");
        player.findViewById(R.id.emoji_ime).performClick();
        // The emoji panel's first child is the grid; tapping item 0 appends its character to the
        // send text.
        GridView grid = (GridView) room.mEmojiView.getChildAt(0);
        grid.performItemClick(null, 0, 0);
        // The adapter item is a hex code point: "1f600" would parse to 0x1F600, and toChars gives
        // its two-char surrogate pair.
        String emoji = new String(Character.toChars(Integer.parseInt((String) grid.getAdapter().getItem(0), 16)));
        assertEquals("gg " + emoji, room.mSendText.getText().toString());
        room.mSendBtn.performClick();

        // The send has finished when the message reaches the chat and the input has been cleared.
        assertTrue(Clock.waitFor(() -> chat.getCount() > 0 && room.mSendText.length() == 0, 10000));
        assertEquals(1, chat.getCount());
        assertEquals("gg " + emoji, chat.getItem(0).text);
        assertEquals(fan.username, chat.getItem(0).user_name);
        // With popups on, as by default, the player also runs the new message over the video.
        ViewGroup overlay = (ViewGroup) player.findViewById(R.id.msg_container);
        assertTrue(Clock.waitFor(() -> overlay.getChildCount() > 0, 10000));
        // The overlay line joins the user name and the text with " :\t".
        assertEquals(fan.username + " :\tgg " + emoji, ((TextView) overlay.getChildAt(0)).getText().toString());

        // A signed-out viewer's send opens the landing screen instead.
        api.clearAccount();
        VideoPlayerActivity guest = LiveRoomTest.watch(context, live.channel());
        // Readiness here is only the input view, since with no account saved there is no user to
        // wait for.
        assertTrue(Clock.waitFor(() -> room(guest) != null && room(guest).mSendText != null, 10000));
        room(guest).mSendText.setText("hello");
        room(guest).mSendBtn.performClick();
        // The signed-out send must start an activity, and the next one started must be the landing
        // screen.
        Intent next = shadowOf(context).getNextStartedActivity();
        assertEquals(LandingActivity.class.getName(), next.getComponent().getClassName());
        // Ends the broadcast this test opened.
        live.close();
    }

    private static MsgListFragment room(VideoPlayerActivity player) {
        return (MsgListFragment) player.getSupportFragmentManager().findFragmentById(R.id.msg);
    }
}
