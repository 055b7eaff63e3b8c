/*
 * Shows a small animated icon in a system alert overlay that the user can drag around the screen.
 * The constructor inflates the view, measures it and places it at the top right. show() adds the
 * window and starts the icon's frame animation, and hide() stops the animation and removes the
 * window. Touches on the container move the window by rewriting its layout params through moveTo,
 * which acts only while attached.
 */
package io.vec.util.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import io.vec.util.UIUtils;

import tv.two33.android.R;

@SuppressLint("HandlerLeak")
public class PrivacyProtectionWindow implements View.OnTouchListener {

    private final WindowManager windowManager;
    private final Point screenSize = new Point();
    private final PointF touchStart = new PointF();
    private final Point initialPosition = new Point();

    private WindowManager.LayoutParams layoutParams;
    private Context context;
    private AnimationDrawable animation;
    private LinearLayout container;
    private ImageView icon;
    private boolean attached;

    @SuppressLint("InflateParams")
    public PrivacyProtectionWindow(Context context) {
        this.context = context;

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getSize(screenSize);
        layoutParams = createLayoutParams();

        LayoutInflater inflater = LayoutInflater.from(context);
        container = (LinearLayout) inflater.inflate(R.layout.window_privacy_protection_view, null);
        container.setPadding(0, UIUtils.getStatusBarHeight(context), 0, 0);

        icon = (ImageView) container.findViewById(R.id.icon);
        // The icon's drawable must be an AnimationDrawable, or this cast throws
        // ClassCastException.
        animation = (AnimationDrawable) icon.getDrawable();
        container.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // With top-left gravity, x = screen width minus measured width puts the window flush
        // right, e.g. 1080 − 150 = 930.
        layoutParams.x = screenSize.x - container.getMeasuredWidth();
        container.setOnTouchListener(this);
    }

    private void moveTo(int x, int y) {
        // updateViewLayout needs the view added to the window manager, so moves while detached are
        // skipped and layoutParams is left unchanged.
        if (attached) {
            layoutParams.x = x;
            layoutParams.y = y;
            windowManager.updateViewLayout(container, layoutParams);
        }
    }

    private WindowManager.LayoutParams createLayoutParams() {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.width = LayoutParams.WRAP_CONTENT;
        lp.height = LayoutParams.WRAP_CONTENT;
        lp.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        lp.format = PixelFormat.TRANSLUCENT;
        // Makes x and y offsets from the screen's top left, which the drag arithmetic in onTouch
        // relies on.
        lp.gravity = Gravity.TOP | Gravity.LEFT;

        return lp;
    }

    public void show() {
        if (!attached) {
            windowManager.addView(container, layoutParams);
            attached = true;
            animation.start();
        }
    }

    public void hide() {
        if (attached) {
            animation.stop();
            windowManager.removeView(container);
            attached = false;
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            // Records the window position and the raw screen touch point at the start of a drag.
            initialPosition.set(layoutParams.x, layoutParams.y);
            touchStart.set(event.getRawX(), event.getRawY());
            break;

        case MotionEvent.ACTION_MOVE:
            // Raw coordinates are used because the view moves with the finger, which would shift
            // view-relative ones; e.g. a window at (930, 0) with the touch going from (1000, 50)
            // to (900, 120) moves to (830, 70).
            int newX = initialPosition.x + (int) (event.getRawX() - touchStart.x);
            int newY = initialPosition.y + (int) (event.getRawY() - touchStart.y);
            moveTo(newX, newY);
            break;
        }
        // Consuming every event, ACTION_DOWN included, is what lets the following ACTION_MOVE
        // events reach this listener.
        return true;
    }
}
