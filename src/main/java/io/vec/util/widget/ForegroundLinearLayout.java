/*
 * Keeps a foreground drawable in step with the view. setForegroundDrawable swaps the drawable and
 * sets its callback. The state, hotspot and jump overrides pass the view's state on to it, and
 * draw paints it after the children. verifyDrawable lets the drawable's own invalidations and
 * animations reach this view.
 */
package io.vec.util.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that draws the android:foreground drawable over its children, like FrameLayout
 * does, so a pressed or ripple state shows on top of the content.
 */
public class ForegroundLinearLayout extends LinearLayout {
    /**
     * The attribute list for obtainStyledAttributes. Its order sets the index each value is read
     * back at.
     */
    private static final int[] ATTRS = new int[] {
            android.R.attr.foreground
    };

    private Drawable foreground;

    public ForegroundLinearLayout(Context context) {
        super(context);
    }

    public ForegroundLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ForegroundLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // defStyle is passed as the default style attribute, so a theme style can supply the
        // foreground.
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS, defStyle, 0);
        // Index 0 because ATTRS holds only foreground. Null when the attribute is absent.
        setForegroundDrawable(a.getDrawable(0));
        a.recycle();
    }

    /**
     * A null drawable removes the foreground.
     */
    public void setForegroundDrawable(Drawable drawable) {
        // Detaching the old drawable stops its callbacks and scheduled frames from reaching this
        // view.
        if (foreground != null) {
            foreground.setCallback(null);
            unscheduleDrawable(foreground);
        }
        foreground = drawable;
        if (drawable != null) {
            drawable.setCallback(this);
            if (drawable.isStateful()) {
                // Puts a new drawable into the current pressed or focused state at once, instead
                // of waiting for the next state change.
                drawable.setState(getDrawableState());
            }
        }
        // LinearLayout skips drawing when it has no background; a foreground needs the draw pass.
        setWillNotDraw(drawable == null && getBackground() == null);
        invalidate();
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Without this, invalidations from the foreground, such as an animating ripple, would be
        // ignored.
        return super.verifyDrawable(who) || who == foreground;
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (foreground != null) {
            foreground.jumpToCurrentState();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (foreground != null && foreground.isStateful()) {
            foreground.setState(getDrawableState());
        }
    }

    @Override
    public void drawableHotspotChanged(float x, float y) {
        super.drawableHotspotChanged(x, y);
        // Moves a ripple's centre to the touch point.
        if (foreground != null) {
            foreground.setHotspot(x, y);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // super.draw paints the background and children first, so the foreground lands on top of
        // them.
        super.draw(canvas);
        if (foreground != null) {
            // Covers the whole view, padding included.
            foreground.setBounds(0, 0, getWidth(), getHeight());
            foreground.draw(canvas);
        }
    }
}
