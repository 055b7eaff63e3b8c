/*
 * One long test follows the floating bubble that a live broadcast places over other apps, from its
 * appearance to its removal. BroadcastActivity starts the broadcast, and the bubble appears as a
 * window holding flip_panel. Firebase writes under the user's room then drive its viewer counter
 * and message ticker. Windows are found by scanning WindowManagerGlobal's root views,
 * SystemServices.step advances pending work, and each wait is capped at 500 steps. The steps
 * depend on order: the chat list is closed before the ticker is turned on, and the bubble is
 * dragged only once its avatar shows again. After the stop, one window remains and no
 * BubbleService exists.
 */
package com.zenmelix.shou.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;

import com.firebase.client.Firebase;
import com.zenmelix.shou.BroadcastActivity;
import com.zenmelix.shou.api.AccountAPITest;
import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.host.Capture;
import com.zenmelix.shou.host.PhoneCamera;
import com.zenmelix.shou.host.SystemServices;
import com.zenmelix.shou.msg.Msg;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import tv.two33.android.R;

/** The bubble over other apps while a broadcast is live, from going live to stopping. */
@RunWith(RobolectricTestRunner.class)
public class BubbleTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theBubbleFollowsALiveBroadcast() throws Exception {
        // one frame per frame time, as on a device (HOST.md), so the ticker's text stays a while
        ShadowChoreographer.setPaused(true);
        // With the choreographer paused and a 16 ms frame delay, ticker text stays visible across
        // several steps instead of finishing at once.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        PhoneCamera.install();
        User user = AccountAPITest.signUp(context, "pw");
        // Saving the account makes it the signed-in one; its id names the Firebase room and its
        // username signs the chat message.
        new UserAPI(context).saveAccount(user);
        // The bound ChatService is kept so its stored messages can be read after the send.
        ChatService chat = SystemServices.bindable(ChatService.class);
        ScreenWorkerService.initProjection(context, Capture.grant());

        Robolectric.buildActivity(BroadcastActivity.class).setup();
        View bubble = null;
        // The assignment in the loop condition leaves bubble holding the last lookup, which is
        // still null if no window with flip_panel appears within 500 steps.
        for (int i = 0; i < 500 && (bubble = window(R.id.flip_panel)) == null; i++) {
            SystemServices.step();
        }
        assertNotNull("no bubble", bubble);

        // a viewer joins the room: the viewers counter
        Firebase room = new Firebase(context.getString(R.string.firebase_url) + "/rooms/" + user.id);
        // Pushing a presence child stands for one viewer joining, so the counter is expected to
        // read "1".
        room.child("presence").push().setValue(true);
        TextView viewers = (TextView) bubble.findViewById(R.id.viewers);
        for (int i = 0; i < 500 && !"1".equals(viewers.getText().toString()); i++) {
            SystemServices.step();
        }
        assertEquals("1", viewers.getText().toString());

        // a tap opens the menu; its chat item opens the chat list, which sends a message
        tap(bubble.getRootView());
        // The tap opened the floating menu window; its chat item opens the chat list window.
        window(R.id.floating_menu_window_chat).performClick();
        View chatList = window(R.id.msg_list_window_list);
        assertNotNull(chatList);
        ((EditText) chatList.getRootView().findViewById(R.id.msg_list_window_text)).setText("hello viewers");
        // Sending counts the message on the bubble's msgs view and stores it in ChatService under
        // the signed-in username.
        chatList.getRootView().findViewById(R.id.msg_list_window_send).performClick();
        TextView messages = (TextView) bubble.findViewById(R.id.msgs);
        for (int i = 0; i < 500 && !"1".equals(messages.getText().toString()); i++) {
            SystemServices.step();
        }
        assertEquals("1", messages.getText().toString());
        assertEquals("hello viewers", chat.getMessages().get(0).text);
        assertEquals(user.username, chat.getMessages().get(0).user_name);

        // the menu's camera item shows the camera window with the front camera's preview
        tap(bubble.getRootView());
        window(R.id.floating_menu_window_camera).performClick();
        SystemServices.step();
        // The BubbleService is kept for the camera check and for the configuration change later.
        BubbleService bubbles = SystemServices.get(BubbleService.class);
        View cameraView = null;
        // No real surface exists, so the camera window's surface callbacks are fired by hand,
        // whether it uses a TextureView or a SurfaceView; either way the preview must start on
        // bubbles.camera.
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (view instanceof TextureView) {
                cameraView = view;
                ((TextureView) view).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 270, 360);
            } else if (view instanceof SurfaceView) {
                cameraView = view;
                for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks()) {
                    callback.surfaceCreated(((SurfaceView) view).getHolder());
                }
            }
        }
        assertNotNull("no camera window", cameraView);
        assertTrue(shadowOf(bubbles.camera).isPreviewing());

        // with the chat list closed, the menu's message item shows the ticker running new messages
        chatList.getRootView().findViewById(R.id.msg_list_window_close).performClick();
        SystemServices.step();
        // Closing the chat list removes its window, so no window holds msg_list_window_list.
        assertNull(window(R.id.msg_list_window_list));
        tap(bubble.getRootView());
        window(R.id.floating_menu_window_msg).performClick();
        SystemServices.step();
        // Ticker text is formatted as the sender, " :", a tab, then the message, for example
        // "viewer :\tgg".
        room.child("msgs").push().setValue(message("gg"));
        assertTrue("no ticker", ticks("viewer :\tgg"));
        // a code it doesn't know stays as typed, and the known one after it turns into its emoji
        room.child("msgs").push().setValue(message(":nosuchcode: :smile:"));
        // The unknown code stays as typed, while the known code after it becomes the character in
        // the escape.
        String emoji = "viewer :\t:nosuchcode: \uD83D\uDE04";
        assertTrue("no emoji", ticks(emoji));

        // two messages at once run one after the other, not over each other
        for (int i = 0; i < 500 && ticker(emoji); i++) {
            SystemServices.step();
        }
        room.child("msgs").push().setValue(message("one"));
        room.child("msgs").push().setValue(message("two"));
        assertTrue("no first message", ticks("viewer :\tone"));
        // When the first message shows, the second must not show yet; it appears only after the
        // first.
        assertFalse("second message over the first", ticker("viewer :\ttwo"));
        assertTrue("no second message", ticks("viewer :\ttwo"));

        // docked at the right edge, the bubble stays there when the phone turns (the system tells
        // the service); it is dragged by its avatar, which the idle bubble shows again
        View avatar = bubble.findViewById(R.id.user_avatar);
        for (int i = 0; i < 500 && avatar.getVisibility() != View.VISIBLE; i++) {
            SystemServices.step();
        }
        View root = bubble.getRootView();
        // A 300 px drag to the right docks the bubble at the right edge. The landscape qualifier
        // changes the display, and onConfigurationChanged is called by hand because the test
        // stands in for the system.
        drag(root, 300);
        RuntimeEnvironment.setQualifiers("+land");
        bubbles.onConfigurationChanged(context.getResources().getConfiguration());
        for (int i = 0; i < 25; i++) {
            SystemServices.step();
        }
        Point screen = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(screen);
        // The docked x is screen width minus the root's width plus 10; for an 800 px wide screen
        // and a 100 px root, x is 710.
        assertEquals(screen.x - root.getWidth() + 10, ((WindowManager.LayoutParams) root.getLayoutParams()).x);

        // stopping the broadcast removes the bubble and its windows
        ScreenWorkerService.sendRecordAction(context);
        for (int i = 0; i < 500 && window(R.id.flip_panel) != null; i++) {
            SystemServices.step();
        }
        assertNull(window(R.id.flip_panel));
        // After the stop, the flip panel is gone, only one window view remains and SystemServices
        // holds no BubbleService.
        assertEquals(1, WindowManagerGlobal.getInstance().getWindowViews().size());
        assertNull(SystemServices.get(BubbleService.class));
    }

    /**
     * Every room message comes from "viewer", which the ticker assertions put in front of each
     * text.
     */
    private static Msg message(String text) {
        Msg msg = new Msg();
        msg.text = text;
        msg.user_name = "viewer";
        return msg;
    }

    /** Steps until a window shows the text; false if none does in 10 s. */
    private static boolean ticks(String text) throws InterruptedException {
        for (int i = 0; i < 500 && !ticker(text); i++) {
            SystemServices.step();
        }
        // Checks once more after the loop, so the result is true only if the text is showing at
        // that moment.
        return ticker(text);
    }

    /** Whether a window that is showing holds that text. */
    private static boolean ticker(String text) {
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (shows(root, text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Searches the view tree depth first and matches only a TextView whose whole text equals the
     * given string.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (shows(((android.view.ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A tap, then the time the bubble's snap to the edge takes. */
    private static void tap(View view) throws InterruptedException {
        // A tap is a drag with no movement, so it gets the same event timing and the same 25 steps
        // afterwards.
        drag(view, 0);
    }

    /** A finger moved by dx px across the screen, then the time the bubble's snap takes. */
    private static void drag(View view, int dx) throws InterruptedException {
        // Sends down at (10,10), then a move at +40 ms and an up at +50 ms, both at (10 + dx, 10).
        // The 25 steps that follow give the bubble's snap time to run.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_MOVE, 10 + dx, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10 + dx, 10, 0));
        for (int i = 0; i < 25; i++) {
            SystemServices.step();
        }
    }

    /** The view with that id in a window that is showing, or null. */
    private static View window(int id) {
        // Returns the first match in the order getWindowViews lists the roots.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            View view = root.findViewById(id);
            if (view != null) {
                return view;
            }
        }
        return null;
    }
}
