/*
 * Android TextureView that follows its SurfaceTexture's lifecycle. It wraps the texture in a
 * Surface and registers it with the bound NGLContext, keeping the returned id. It forwards texture
 * events to a bound Callback. A callback bound after the texture already exists gets the missed
 * available and size-changed events replayed, using the recorded state and size. All state changes
 * are synchronized on the view, so binding and texture callbacks do not interleave.
 */
package io.vec.ngl;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import io.vec.util.LogUtil;

public class NGLView extends TextureView implements TextureView.SurfaceTextureListener {

    /**
     * The states form an ordered ladder, NONE < AVAILABLE < SIZE_CHANGED, which bind tests with
     * >=.
     */
    private static int STATE_NONE = 0;
    private static int STATE_AVAILABLE = 1;
    private static int STATE_SIZE_CHANGED = 2;

    private NGLContext context;
    private Callback callback;
    private int state = STATE_NONE;
    private int width, height;
    private Surface surface;
    /**
     * Zero means no surface is registered with the context; a positive value is the id that
     * addSurface returned.
     */
    private int surfaceId = 0;

    public NGLView (Context context){
        super(context);
        setSurfaceTextureListener(this);
    }

    public NGLView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    /**
     * Removes the registration only from the context that issued it, so a caller that switches
     * contexts must call this before replacing the context.
     */
    private void releaseSurfaceId() {
        if (context != null && surfaceId > 0) {
            context.removeSurface(surfaceId);
            surfaceId = 0;
        }
    }

    /**
     * Does nothing if an id is already held, so repeated calls never register the same surface
     * twice.
     */
    private void acquireSurfaceId() {
        if (context != null && surfaceId == 0) {
            surfaceId = context.addSurface(surface);
        }
    }

    public synchronized void unbind() {
        LogUtil.debug("NGLView", "unbind()");

        releaseSurfaceId();
        context = null;
        callback = null;
    }

    /**
     * Binding to a different context first drops the id held from the old one. If the texture
     * already exists, it registers with the new context and replays the available event, and the
     * size-changed event too when one was seen.
     */
    public synchronized void bind(Callback listener, NGLContext ctx) {
        LogUtil.debug("NGLView", "bindToListener(%s, %s)", listener, ctx);

        callback = listener;
        if (context != ctx) {
            releaseSurfaceId();
        }
        context = ctx;

        if (state >= STATE_AVAILABLE) {
            acquireSurfaceId();
            callback.onSurfaceAvailable(getSurfaceTexture(), width, height);

            if (state == STATE_SIZE_CHANGED) {
                callback.onSurfaceSizeChanged(getSurfaceTexture(), width, height);
            }
        }
    }

    public int getSurfaceId() {
        return surfaceId;
    }

    @Override
    public synchronized void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
        LogUtil.debug("NGLView", "onSurfaceTextureAvailable(%s, %d,  %d)", st, width, height);

        this.width = width;
        this.height = height;
        this.state = STATE_AVAILABLE;
        // The Surface must exist before acquireSurfaceId, which registers it.
        surface = new Surface(st);

        acquireSurfaceId();

        if (callback != null) {
            callback.onSurfaceAvailable(st, width, height);
        }
    }

    @Override
    public synchronized void onSurfaceTextureSizeChanged(SurfaceTexture st, int width, int height) {
        LogUtil.debug("NGLView", "onSurfaceTextureSizeChanged(%s, %d,  %d)", st, width, height);

        this.width = width;
        this.height = height;
        this.state = STATE_SIZE_CHANGED;

        if (callback != null) {
            callback.onSurfaceSizeChanged(st, width, height);
        }
    }

    @Override
    public synchronized boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
        LogUtil.debug("NGLView", "onSurfaceTextureDestroyed(%s)", st);

        // The callback is notified before the id is removed and the Surface released, so it can
        // still stop work on them. Returning true lets the TextureView release the SurfaceTexture
        // itself.
        this.state = STATE_NONE;

        if (callback != null) {
            callback.onSurfaceDestroyed(st);
        }
        releaseSurfaceId();
        surface.release();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture st) { }

    public interface Callback {
        void onSurfaceDestroyed(SurfaceTexture st);
        void onSurfaceAvailable(SurfaceTexture st, int width, int height);
        void onSurfaceSizeChanged(SurfaceTexture st, int width, int height);
    }

}
