/*
 * Shows chat messages as a scrolling overlay: each new message from the bound ChatService is
 * queued and slides right to left, one at a time, across the top of the screen in a system alert
 * window. The constructor binds the service, and on connection chatListener starts feeding
 * pendingMessages while the window is shown. Handler message 1 pops the head of the queue into
 * showMessage, which animates it and schedules the next message 1 after pendingDelay. pendingDelay
 * of zero with no message 1 queued means the chain is idle. hide() empties the queue and stops the
 * chain, and destroy() also unbinds the service.
 */
package io.vec.util.widget;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.animation.Animator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenmelix.shou.msg.Msg;
import com.zenmelix.shou.service.ChatService;

import java.util.ArrayList;

import tv.two33.android.R;

@SuppressLint("HandlerLeak")
public class MsgWindow {

    private final WindowManager windowManager;
    /**
     * Display size in pixels, read at construction and on configuration change; its width sets
     * each item's start offset, travel distance and duration.
     */
    private final Point screenSize = new Point();

    private WindowManager.LayoutParams layoutParams;
    private LayoutInflater inflater;
    private Context context;
    FrameLayout container;
    boolean serviceConnected = false;
    ChatService chatService;
    /**
     * Messages waiting to be shown, oldest first; filled by chatListener only while shown, and
     * drained one per handler message 1.
     */
    ArrayList<Msg> pendingMessages;

    @SuppressLint("InflateParams")
    public MsgWindow(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getSize(screenSize);
        layoutParams = createLayoutParams();
        inflater = LayoutInflater.from(context);


        pendingMessages = new ArrayList<>();
        Intent chatServiceIntent = new Intent(context, ChatService.class);
        // Inflated without a parent because it becomes the root of its own window when show()
        // passes it to WindowManager.addView.
        container = (FrameLayout) inflater.inflate(R.layout.window_msg_view, null);
        // Top padding of the status bar height keeps the items below the status bar, since the
        // window is laid out in screen coordinates.
        container.setPadding(0, getStatusBarHeight(), 0, 0);
        // Holds whether the bind request was accepted; onServiceConnected later sets it again and
        // registers the listener.
        serviceConnected = context.bindService(chatServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    ChatService.ChatListener chatListener = new ChatService.ChatListener() {
        @Override
        public void onCountChanged(int msgCount) {

        }

        @Override
        public void onMessageAdded(Msg msg, int droppedCount) {
            // Messages are queued only while shown and with a positive droppedCount. When no delay and no
            // start step is pending, nothing is scheduled yet, so start the queue right away.
            if (droppedCount > 0 && shown) {
                pendingMessages.add(msg);
                if (pendingDelay == 0 && !handler.hasMessages(1)) {
                    handler.sendEmptyMessage(1);
                }
            }
        }
    };


    /**
     * Built with the constructing thread's Looper, so the constructor must run on a thread that
     * has one; all queue handling then runs on that thread.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    // Reset first so that, if the queue is empty, the chain stops and the next
                    // added message restarts it; showMessage sets it again when it schedules the
                    // next step.
                    pendingDelay = 0;
                    if (!pendingMessages.isEmpty()) {
                        Msg firstMsg = pendingMessages.remove(0);
                        showMessage(firstMsg);
                    }
                    break;
                }
            }
        }
    };

    /**
     * Delay in ms of the message 1 scheduled by showMessage, or zero when none is; chatListener
     * reads it to decide whether to start the queue.
     */
    volatile int pendingDelay;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds only when the returned binder is a ChatService.LocalBinder.
            ChatService.LocalBinder binder = (ChatService.LocalBinder) service;
            chatService = binder.getService();
            chatService.addChatListener(chatListener);
            serviceConnected = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            chatService.removeChatListener(chatListener);
            chatService = null;
        }

    };

    @SuppressLint("InflateParams")
    private void showMessage(Msg msg) {
        // If the window is hidden or the service is gone, the message is dropped and nothing is
        // scheduled, which ends the chain.
        if (shown && chatService != null) {
            TextView textView = (TextView) inflater.inflate(R.layout.window_msg_item_view, null);
            textView.setText(msg.user_name + " :\t" + chatService.replaceEmoji(msg.text));
            textView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            int itemWidth = textView.getMeasuredWidth();
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Starts the item just beyond the right edge of the screen.
            layoutParams.leftMargin = screenSize.x;
            textView.setLayoutParams(layoutParams);
            container.addView(textView, layoutParams);
            // Integer division gives whole seconds: a 1080 px wide screen gives 1080 / 120 = 9, so
            // 9000 ms, and a 1000 px screen gives 8, so 8000 ms.
            int duration = screenSize.x / 120 * 1000;
            // Moves left by the screen width, the item width and 100 px more, so the item ends
            // fully past the left edge; with 1080 and 200 px it moves 1380 px in 9000 ms, and
            // onAnimationEnd then removes it.
            textView.animate().setInterpolator(new LinearInterpolator()).setDuration(duration).translationX(-itemWidth - screenSize.x - 100).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    container.removeView(textView);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            // Show the next message once this one has fully entered, plus a 600 ms gap
            float speed = (screenSize.x + itemWidth) * 1.0f / duration;
            // Equals itemWidth / speed + 600: with a 1080 px screen and a 200 px item, speed is
            // 1280 / 9000 ≈ 0.142 px per ms, giving about 1406 + 600 = 2006 ms.
            pendingDelay = (int) ((itemWidth + 600 * speed) / speed);
            handler.sendEmptyMessageDelayed(1, pendingDelay);
        }
    }

    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        } else {
            // Falls back to 25 dp rounded up, e.g. 75 px at density 3.
            result = (int) Math.ceil(25 * context.getResources().getDisplayMetrics().density);
        }
        return result;
    }

    private WindowManager.LayoutParams createLayoutParams() {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // An overlay drawn above other apps, which needs the system alert window permission.
        lp.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        // Never takes focus, passes touches outside its views to the windows below, and may extend
        // past the screen edges.
        lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        lp.format = PixelFormat.TRANSLUCENT;
        lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

        return lp;
    }

    boolean shown;

    public void show() {
        if (!shown) {
            windowManager.addView(container, layoutParams);
            shown = true;
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // Only later items use the new size; items already moving keep their start offset and
        // animation.
        windowManager.getDefaultDisplay().getSize(screenSize);
    }

    public void hide() {
        if (shown) {
            // Clearing the queue, the children, any pending message 1 and pendingDelay returns to
            // the idle state, so after a later show() the next added message starts a fresh chain.
            pendingMessages.clear();
            container.removeAllViews();
            windowManager.removeView(container);
            shown = false;
            handler.removeMessages(1);
            pendingDelay = 0;
        }
    }

    public void destroy() {
        hide();
        if (serviceConnected) {
            // Unbinds whenever bindService succeeded, connected yet or not, so no late connection
            // is made.
            context.unbindService(serviceConnection);
            serviceConnected = false;
        }
    }

}
