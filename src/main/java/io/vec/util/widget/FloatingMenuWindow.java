/*
 * Shows a small popup of three items next to the bubble. Each tap goes through onClick by view id.
 * The chat item opens the given MsgListWindow, which dismisses this menu itself. The camera and
 * message items each flip a flag, start or stop the matching BubbleService feature, and relabel
 * the item before the menu closes. The flags live only in this object, so they reflect only the
 * taps made through this menu. show sets the dismiss listener each time, so the caller learns when
 * the menu closes.
 */
package io.vec.util.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenmelix.shou.service.BubbleService;

import tv.two33.android.R;

/**
 * The floating bubble's menu, shown beside the bubble: open the chat list, and switch the camera
 * bubble and the scrolling message overlay on and off. Both start off, as BubbleService shows them
 * only when asked.
 */
public class FloatingMenuWindow extends PopupWindow implements View.OnClickListener {

    /**
     * Passed to BubbleService by the toggles.
     */
    private final Context context;
    private final MsgListWindow msgListWindow;
    private final TextView cameraItem;
    private final TextView msgItem;

    /**
     * Flipped by taps. The item labels change only after a tap.
     */
    boolean cameraEnabled;
    boolean msgEnabled;

    @SuppressLint("InflateParams")
    public FloatingMenuWindow(Context context, MsgListWindow msgListWindow) {
        super(LayoutInflater.from(context).inflate(R.layout.floating_menu_window, null),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.context = context;
        this.msgListWindow = msgListWindow;

        View content = getContentView();
        content.findViewById(R.id.floating_menu_window_chat).setOnClickListener(this);
        cameraItem = (TextView) content.findViewById(R.id.floating_menu_window_camera);
        cameraItem.setOnClickListener(this);
        msgItem = (TextView) content.findViewById(R.id.floating_menu_window_msg);
        msgItem.setOnClickListener(this);

        // Not focusable, so key input stays with the app behind; the menu closes through the
        // bubble's tap or an item. The transparent background keeps the content's own shape.
        setFocusable(false);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Shows the menu on the side of the anchor that faces the screen, vertically centred on it.
     */
    public void show(View anchor, boolean dockedLeft, PopupWindow.OnDismissListener listener) {
        setOnDismissListener(listener);

        View content = getContentView();
        // UNSPECIFIED lets the content report its natural size before it is placed, which the
        // position arithmetic below needs.
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        // Docked left, the menu starts at the anchor's right edge. Otherwise it ends at the
        // anchor's left edge: a 60 px anchor at x 0 gives x 60, and a 200 px menu beside an anchor
        // at x 1020 gives x 820.
        int x = dockedLeft ? location[0] + anchor.getWidth() : location[0] - content.getMeasuredWidth();
        // Centres the menu vertically. An anchor at y 500 and 60 px high, with a 100 px menu,
        // gives y 480.
        int y = location[1] + (anchor.getHeight() - content.getMeasuredHeight()) / 2;
        showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
    }

    /**
     * True while the chat list the menu opened is on screen: the bubble then stays dimmed instead
     * of waiting to fade.
     */
    public boolean shouldStayDimmed() {
        return msgListWindow.isShowing();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.floating_menu_window_chat) {
            // The list dismisses this menu once it is showing.
            msgListWindow.show(this);
            // Returns before dismiss(), since the list has already closed the menu.
            return;

        } else if (id == R.id.floating_menu_window_camera) {
            cameraEnabled = !cameraEnabled;
            if (cameraEnabled) {
                BubbleService.enableCamera(context);
            } else {
                BubbleService.disableCamera(context);
            }
            cameraItem.setText(cameraEnabled ? R.string.floating_menu_window_camera_hide : R.string.floating_menu_window_camera_show);

        } else if (id == R.id.floating_menu_window_msg) {
            msgEnabled = !msgEnabled;
            if (msgEnabled) {
                BubbleService.enableMsg(context);
            } else {
                BubbleService.disableMsg(context);
            }
            msgItem.setText(msgEnabled ? R.string.floating_menu_window_msg_hide : R.string.floating_menu_window_msg_show);
        }
        // Closes the menu after either toggle.
        dismiss();
    }
}
