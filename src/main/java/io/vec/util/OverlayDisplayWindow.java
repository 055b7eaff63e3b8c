/*
 * Shows a view above other apps with WindowManager. It also reports when that view's drawing
 * target exists and lets the user drag it around. create picks a TextureView or a SurfaceView, and
 * the constructor wires the matching callback to the listener. The attached flag ties show,
 * dismiss, resize and dragging together, so that add and remove each happen only once and layout
 * updates happen only while the view is in the window. Set the listener before show, because the
 * surface callbacks fire once the view is attached.
 */
package io.vec.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;

/**
 * A draggable window over other apps that holds one surface of a given size, for a camera preview
 * or anything else that draws into a SurfaceHolder or SurfaceTexture.
 */
public class OverlayDisplayWindow implements View.OnTouchListener {

    /**
     * The same params object is passed again on every update, so changes to x, y, width and height
     * take effect through updateViewLayout.
     */
    private final WindowManager windowManager;
    private final WindowManager.LayoutParams layoutParams;
    private final View view;
    /**
     * These hold the raw finger position and the window position at ACTION_DOWN, and each move is
     * measured against them.
     */
    private final PointF touchStart = new PointF();
    private final Point initialPosition = new Point();

    private OverlayWindowListener listener;
    /**
     * This is true only between a successful addView and the next removeView.
     */
    private boolean attached;

    /**
     * A TextureView needs hardware acceleration, which system overlay windows get only on high-end
     * devices; other devices get a SurfaceView.
     */
    public static OverlayDisplayWindow create(Context context, int width, int height) {
        return new OverlayDisplayWindow(context, width, height, ActivityManager.isHighEndGfx());
    }

    private OverlayDisplayWindow(Context context, int width, int height, boolean useTexture) {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        layoutParams = new WindowManager.LayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        // System alert windows need the SYSTEM_ALERT_WINDOW permission; without it addView throws.
        layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        // Takes no key input and lets touches outside it reach the app below.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        // TRANSLUCENT lets the window have an alpha channel instead of an opaque background.
        layoutParams.format = PixelFormat.TRANSLUCENT;
        // With TOP | LEFT, x and y are offsets from the top-left corner.
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;

        // view is final and set in exactly one branch, so a window keeps a single kind of view for
        // its whole life.
        if (useTexture) {
            TextureView textureView = new TextureView(context);
            textureView.setSurfaceTextureListener(textureListener);
            view = textureView;
        } else {
            SurfaceView surfaceView = new SurfaceView(context);
            // Java runs field initializers before the constructor body, so surfaceCallback and
            // textureListener are already set here even though they are declared below.
            surfaceView.getHolder().addCallback(surfaceCallback);
            view = surfaceView;
        }
        view.setOnTouchListener(this);
    }

    /**
     * Only creation is forwarded. The window's own removal is reported through onWindowDestroyed
     * in dismiss.
     */
    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            if (listener != null) {
                listener.onSurfaceCreated(holder);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        }
    };

    private final TextureView.SurfaceTextureListener textureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            if (listener != null) {
                listener.onSurfaceTextureAvailable(surface);
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // The view releases the texture.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };

    /**
     * Set before show: the surface callbacks come once the window is attached.
     */
    public void setListener(OverlayWindowListener listener) {
        this.listener = listener;
    }

    public void show() {
        if (!attached) {
            // Adding the view starts the surface lifecycle, which in time calls surfaceCreated or
            // onSurfaceTextureAvailable.
            windowManager.addView(view, layoutParams);
            attached = true;
        }
    }

    /**
     * Removes the window, then tells the listener, so it can free what drew into the surface.
     */
    public void dismiss() {
        if (attached) {
            windowManager.removeView(view);
            // The flag is cleared before the listener runs, so a dismiss called from inside
            // onWindowDestroyed does nothing.
            attached = false;
            if (listener != null) {
                listener.onWindowDestroyed();
            }
        }
    }

    public void resize(int width, int height) {
        layoutParams.width = width;
        layoutParams.height = height;
        // Updating a detached view throws; the new size applies at the next show.
        if (attached) {
            windowManager.updateViewLayout(view, layoutParams);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each drag starts from where the window is now, so repeated drags add up.
                initialPosition.set(layoutParams.x, layoutParams.y);
                touchStart.set(event.getRawX(), event.getRawY());
                break;

            case MotionEvent.ACTION_MOVE:
                if (attached) {
                    // With x at 100 and the finger down at rawX 300, a move to 350 puts the window
                    // at x = 150. Raw coordinates are screen-based, so moving the window does not
                    // shift them.
                    layoutParams.x = initialPosition.x + (int) (event.getRawX() - touchStart.x);
                    layoutParams.y = initialPosition.y + (int) (event.getRawY() - touchStart.y);
                    windowManager.updateViewLayout(view, layoutParams);
                }
                break;
        }
        // Consuming ACTION_DOWN is what makes the view receive the ACTION_MOVE events that follow.
        // Touches are never passed on to the surface's content.
        return true;
    }

    /**
     * Told when an OverlayDisplayWindow's drawing target is ready and when the window goes away. Only
     * one of the two ready calls comes, depending on the kind of view the window made.
     */
    public interface OverlayWindowListener {
        /**
         * The window shows a SurfaceView and its surface now exists.
         */
        void onSurfaceCreated(SurfaceHolder holder);

        /**
         * The window shows a TextureView and its texture is ready.
         */
        void onSurfaceTextureAvailable(SurfaceTexture surface);

        /**
         * The window was dismissed; whatever draws into it must stop.
         */
        void onWindowDestroyed();
    }
}
