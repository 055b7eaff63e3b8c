/*
 * Keeps one overlay window whose view tree is built once in the constructor, then added and
 * removed by show and hide, with shown tracking which. The constructor also binds to ChatService.
 * Once connected, the adapter reads the service's message list directly and chatListener calls
 * refresh on each change, so the rows and the empty text follow the service. Sending reads the
 * signed-in account, fills a Msg and hands it to the service with a completion callback. destroy
 * removes the window, the listener and the binding when the owner is done.
 */
package io.vec.util.widget;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.msg.Msg;
import com.zenmelix.shou.service.ChatService;

import tv.two33.android.R;

/**
 * The chat of the current user's room in a window over other apps, filling the lower half of the
 * screen: the messages ChatService holds, updated as they come, and a field to send one. The back
 * key, a touch outside it or its close button hide it.
 */
public class MsgListWindow {

    private final Context context;
    private final WindowManager windowManager;
    private final WindowManager.LayoutParams layoutParams;
    private final FrameLayout container;
    private final TextView emptyView;
    private final EditText sendText;
    private final View sendButton;

    /**
     * True while container is attached to the window manager. show and hide check it, so the view
     * is never added or removed twice.
     */
    boolean shown;
    /**
     * Set only by the connection callbacks and cleared by destroy, which reads it to decide
     * whether to unbind.
     */
    boolean serviceConnected;
    /**
     * Null until the service connects, and again after disconnect or destroy. The adapter, refresh
     * and sendMessage all test it.
     */
    ChatService chatService;

    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // Zero rows until the service is bound and holds a list, which lets the empty view
            // show.
            return chatService == null || chatService.getMessages() == null ? 0 : chatService.getMessages().size();
        }

        @Override
        public Msg getItem(int position) {
            // Only called for positions below getCount, which has already checked the service and
            // its list.
            return chatService.getMessages().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView = (TextView) convertView;
            if (textView == null) {
                textView = (TextView) LayoutInflater.from(context).inflate(R.layout.msg_list_window_item, parent, false);
            }
            Msg msg = getItem(position);
            // Name and text are joined by a space, a colon and a tab. The text passes through the
            // service's replaceEmoji first.
            textView.setText(msg.user_name + " :\t" + chatService.replaceEmoji(msg.text));
            return textView;
        }
    };

    ChatService.ChatListener chatListener = new ChatService.ChatListener() {
        @Override
        public void onMessageAdded(Msg msg, int droppedCount) {
            // The list is open, so the new message counts as read.
            if (shown) {
                chatService.resetDroppedCount();
            }
            refresh();
        }

        @Override
        public void onCountChanged(int messageCount) {
            // Comes once the room's first read is done.
            refresh();
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ChatService.LocalBinder binder = (ChatService.LocalBinder) service;
            chatService = binder.getService();
            // From here on, each message the service adds triggers refresh through this listener.
            chatService.addChatListener(chatListener);
            serviceConnected = true;
            refresh();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // destroy() may have let go of the service already.
            if (chatService != null) {
                chatService.removeChatListener(chatListener);
            }
            chatService = null;
            serviceConnected = false;
            refresh();
        }
    };

    @SuppressLint({"InflateParams", "ClickableViewAccessibility"})
    public MsgListWindow(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        layoutParams = createLayoutParams();

        // The back key reaches the window's root view after the focused field ignored it.
        container = new FrameLayout(context) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                // Both the down and the up of the back key are consumed, but only the up hides the
                // window. The down then reaches nothing else, and the window closes once.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        hide();
                    }
                    return true;
                }
                return super.dispatchKeyEvent(event);
            }
        };
        // The layout is inflated into the custom container, so its back-key override sees key
        // events from the whole layout.
        LayoutInflater.from(context).inflate(R.layout.msg_list_window, container, true);
        container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_OUTSIDE arrives only because the layout params set
                // FLAG_WATCH_OUTSIDE_TOUCH.
                if (event.getActionMasked() == MotionEvent.ACTION_OUTSIDE) {
                    hide();
                    return true;
                }
                return false;
            }
        });

        ListView listView = (ListView) container.findViewById(R.id.msg_list_window_list);
        emptyView = (TextView) container.findViewById(R.id.msg_list_window_empty);
        // The empty view shows while the adapter has no rows. refresh sets its text.
        listView.setEmptyView(emptyView);
        listView.setAdapter(adapter);

        sendText = (EditText) container.findViewById(R.id.msg_list_window_text);
        sendText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the send action is handled. Other IME actions keep their default behaviour.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendMessage();
                    return true;
                }
                return false;
            }
        });
        sendButton = container.findViewById(R.id.msg_list_window_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
        container.findViewById(R.id.msg_list_window_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        // Shows the loading text until the service has connected and loaded.
        refresh();
        // Messages show once onServiceConnected runs; the service keeps those that came before.
        context.bindService(new Intent(context, ChatService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private WindowManager.LayoutParams createLayoutParams() {
        Point screenSize = new Point();
        windowManager.getDefaultDisplay().getSize(screenSize);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // Computed once, from the screen size when the window is created. A 1920 px tall display
        // gives 960 px.
        lp.height = screenSize.y / 2;
        // A system-alert window type, which sits above other apps.
        lp.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        // Focusable, unlike the other overlays, so the field can take typing. Touches outside pass
        // on to the app below and are reported as ACTION_OUTSIDE.
        lp.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        // The window shrinks when the keyboard opens, so the field stays in view.
        lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        lp.format = PixelFormat.TRANSLUCENT;
        lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        return lp;
    }

    final void refresh() {
        boolean loaded = chatService != null && chatService.isLoaded();
        emptyView.setText(loaded ? R.string.msg_list_window_empty : R.string.msg_list_window_loading);
        // The adapter reads the service list live, so a notify is all a redraw needs.
        adapter.notifyDataSetChanged();
    }

    final void sendMessage() {
        // Whitespace-only input trims to empty and is not sent.
        String text = sendText.getText().toString().trim();
        // The account is read on each send. Without one, or without a connected service, the
        // message is dropped and no error is shown.
        User user = new UserAPI(context).getAccount();
        if (TextUtils.isEmpty(text) || user == null || chatService == null) {
            return;
        }

        Msg msg = new Msg();
        msg.text = text;
        if (user.avatar != null) {
            msg.user_avatar_url = user.avatar.small_url;
        }
        msg.user_id = user.id;
        msg.user_web_url = user.web_url;
        msg.user_name = user.username;
        msg.platform = "Android";

        // Enabled again when the write completes, so one message is in flight at a time.
        sendButton.setEnabled(false);
        chatService.sendMessage(msg, new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                if (firebaseError == null) {
                    // The field is cleared only on success, so the text of a failed send stays for
                    // another try.
                    sendText.setText("");
                } else {
                    Toast.makeText(context, R.string.msg_send_faild, Toast.LENGTH_LONG).show();
                }
                sendButton.setEnabled(true);
            }
        });
    }

    public boolean isShowing() {
        return shown;
    }

    /**
     * Shows the list and marks its messages read, then closes the menu it was opened from, if
     * any, so the menu sees the list showing when it is dismissed.
     */
    public void show(FloatingMenuWindow menuWindow) {
        // Adding only when not shown keeps the same view from being added twice, which the window
        // manager rejects.
        if (!shown) {
            windowManager.addView(container, layoutParams);
            shown = true;
            if (chatService != null) {
                // Opening the list counts its messages as read.
                chatService.resetDroppedCount();
            }
            refresh();
        }
        if (menuWindow != null && menuWindow.isShowing()) {
            menuWindow.dismiss();
        }
    }

    final void hide() {
        if (shown) {
            // Only the window goes. The views, the listener and the binding stay for the next
            // show.
            windowManager.removeView(container);
            shown = false;
        }
    }

    public void destroy() {
        // The window is removed before the binding ends, so no view is left on screen.
        hide();
        if (serviceConnected) {
            // Unbinds only after a connection has been reported.
            chatService.removeChatListener(chatListener);
            context.unbindService(serviceConnection);
            serviceConnected = false;
            // Cleared so the adapter and sendMessage treat the service as gone.
            chatService = null;
        }
    }
}
