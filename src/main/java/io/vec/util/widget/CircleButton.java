/*
 * Draws a filled circle behind an ImageView's own drawing and adds a darker circle while the view
 * is pressed. drawableStateChanged triggers a redraw on every press or release, so onDraw always
 * reflects the current state.
 */
package io.vec.util.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import tv.two33.android.R;

/**
 * A round button: a filled circle with the image (android:src) drawn on top. The circle darkens
 * while pressed.
 */
public class CircleButton extends ImageView {
    /**
     * paint fills the resting circle in circle_button_color, and pressedPaint draws the overlay on
     * top of it.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pressedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleButton(Context context) {
        this(context, null);
    }

    public CircleButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
        setFocusable(true);
        // CENTER_INSIDE shrinks a large image to fit but never enlarges a small one, so the image
        // stays inside the circle.
        setScaleType(ScaleType.CENTER_INSIDE);
        //noinspection deprecation
        paint.setColor(getResources().getColor(R.color.circle_button_color));
        // A translucent black layer over the circle while pressed.
        pressedPaint.setColor(0x33000000);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Without invalidate, a press or release would not redraw the view, and the overlay would
        // lag behind the real state.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2.0f;
        float cy = getHeight() / 2.0f;
        // The circle uses the smaller side, so a 120x80 view gets radius 40 centred at (60, 40)
        // and the circle never spills past the view's edges.
        float radius = Math.min(getWidth(), getHeight()) / 2.0f;
        canvas.drawCircle(cx, cy, radius, paint);
        if (isPressed()) {
            canvas.drawCircle(cx, cy, radius, pressedPaint);
        }
        // super.onDraw runs last, so the image is drawn over the circles.
        super.onDraw(canvas);
    }
}
