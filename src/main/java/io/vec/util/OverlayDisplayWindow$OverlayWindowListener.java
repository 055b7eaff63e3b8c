package io.vec.util;

import android.graphics.SurfaceTexture;
import android.view.SurfaceHolder;

/**
 * Told when an OverlayDisplayWindow's drawing target is ready and when the window goes away. Only
 * one of the two ready calls comes, depending on the kind of view the window made.
 */
public interface OverlayDisplayWindow$OverlayWindowListener {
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
