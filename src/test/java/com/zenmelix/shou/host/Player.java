/*
 * Readies an activity that holds a video player for a test. paceFrames pauses the shadow
 * Choreographer with a 16 ms frame delay, so layout passes come one frame at a time instead of at
 * once. giveSurface searches the decor view for the first TextureView and hands it a new
 * SurfaceTexture, both on the view and through its listener at 640 x 360.
 */
package com.zenmelix.shou.host;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;

import org.robolectric.shadows.ShadowChoreographer;

/** The host's part for the video player (HOST.md): frames as a device paces them, and a surface. */
public final class Player {
    private Player() {
    }

    /** A device runs the next layout pass on the next frame; call before the player opens. */
    public static void paceFrames() {
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
    }

    /** Hands the player's TextureView a SurfaceTexture, as the system does once it is drawn. */
    public static void giveSurface(Activity activity) {
        TextureView view = find(activity.getWindow().getDecorView());
        SurfaceTexture texture = new SurfaceTexture(1);
        view.setSurfaceTexture(texture);
        // If find returned null or the view has no listener set, this line throws
        // NullPointerException.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 640, 360);
    }

    /**
     * Depth-first, children in index order; the first TextureView reached wins, and null means the
     * tree holds none.
     */
    private static TextureView find(View view) {
        if (view instanceof TextureView) {
            return (TextureView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextureView found = find(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
