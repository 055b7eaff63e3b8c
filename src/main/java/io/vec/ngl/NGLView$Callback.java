package io.vec.ngl;

import android.graphics.SurfaceTexture;

/**
 * Receives NGLView surface events, including the ones replayed on bind.
 */
public interface NGLView$Callback {
    void onSurfaceDestroyed(SurfaceTexture st);
    void onSurfaceAvailable(SurfaceTexture st, int width, int height);
    void onSurfaceSizeChanged(SurfaceTexture st, int width, int height);
}
