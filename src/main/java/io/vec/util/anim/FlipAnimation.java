/*
 * Makes a card-flip effect out of one Animation by rotating the animated view around its Y axis
 * each frame through a Camera. Call setViews before the view starts the animation; the visibility
 * swap in applyTransformation is what turns the back side into view.
 */
package io.vec.util.anim;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns the animated view half a turn around its vertical centre line. Halfway, when the view is
 * edge-on, the "from" view is hidden and the "to" view shown, so the second half reveals the other
 * side. The views are kept until setViews is called again, so a restart flips the same pair.
 */
public class FlipAnimation extends Animation {
    private final Camera camera = new Camera();

    private View fromView;
    private View toView;
    private float centerX;
    private float centerY;
    private boolean swapped;

    public FlipAnimation() {
        // One flip takes half a second. It starts slowly, speeds up and slows down at the end.
        setDuration(500);
        setInterpolator(new AccelerateDecelerateInterpolator());
    }

    public void setViews(View from, View to) {
        this.fromView = from;
        this.toView = to;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // startAnimation resets the animation, so this runs once per flip.
        centerX = width / 2.0f;
        centerY = height / 2.0f;
        // Resetting swapped lets a restarted animation swap the views again.
        swapped = false;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // 0 to 90 degrees for the first half; the second half runs from -90 back to 0, so the
        // newly shown view ends facing the viewer instead of mirrored.
        float degrees = 180.0f * interpolatedTime;
        if (interpolatedTime >= 0.5f) {
            degrees -= 180.0f;
            // applyTransformation runs on every frame, and the flag limits the visibility change
            // to the first frame past the middle.
            if (!swapped) {
                swapped = true;
                if (fromView != null) {
                    fromView.setVisibility(View.GONE);
                }
                if (toView != null) {
                    toView.setVisibility(View.VISIBLE);
                }
            }
        }

        Matrix matrix = t.getMatrix();
        // save and restore keep rotateY from piling up on the camera's state from one frame to the
        // next.
        camera.save();
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();

        // Rotates around the centre instead of the left edge.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
