/*
 * Wraps a native EGL context whose handle lives in mNativeContext. Each public method calls one
 * native function and turns a reported failure into an NGLException. A surface is created with an
 * id, made current for drawing, given a presentation time and swapped, and release frees the whole
 * context. For a recorded frame the steps run as makeCurrent, draw, setPresentationTime, then
 * swapBuffers.
 */
package io.vec.ngl;

import android.view.Surface;

/**
 * One native EGL context and the window surfaces it draws to, each known by an id above 0.
 * addSurface takes a view's surface (NGLView may call it from the UI thread), createSurface an
 * encoder's input surface; everything else runs on the thread that created the context.
 */
public class NGLContext {
    static {
        // Loaded before any native method of this class can be linked.
        NGL.loadLibrary();
    }

    /**
     * Holds the native context handle, set by nativeAllocate; Java code must not change it.
     */
    private int mNativeContext; // used by the native code

    public NGLContext() {
        if (!nativeAllocate())
            throw new NGLException("Native allocate EGL context failed!");
    }

    private native boolean nativeAllocate();

    private native boolean nativeRelease();

    private native int nativeCreateSurface(Surface surface, boolean recordable);

    private native boolean nativeReleaseSurface(int id);

    private native boolean nativeMakeCurrent(int id);

    private native boolean nativeSetPresentationTime(long nanos);

    private native boolean nativeSwapBuffers();

    public int addSurface(Surface surface) {
        int id = nativeCreateSurface(surface, false);
        // Valid ids are above 0, so 0 or a negative value means failure.
        if (id <= 0)
            throw new NGLException("Native add surface failed " + surface);
        return id;
    }

    public void removeSurface(int id) {
        if (!nativeReleaseSurface(id))
            throw new NGLException("Native remove surface failed " + id);
    }

    /**
     * Like addSurface, for a surface whose frames are recorded (an encoder's input), so each frame
     * keeps the time given to setPresentationTime.
     */
    public int createSurface(Surface surface) {
        int id = nativeCreateSurface(surface, true);
        if (id <= 0)
            throw new NGLException("Native create surface failed " + surface);
        return id;
    }

    public void releaseSurface(int id) {
        if (!nativeReleaseSurface(id))
            throw new NGLException("Native release surface failed " + id);
    }

    /**
     * Later renders to no image (render(null)) draw onto this surface.
     */
    public void makeCurrent(int id) {
        if (!nativeMakeCurrent(id))
            throw new NGLException("Native make current failed " + id);
    }

    /**
     * Time in nanoseconds of the frame the next swapBuffers shows.
     */
    public void setPresentationTime(long nanos) {
        if (!nativeSetPresentationTime(nanos))
            throw new NGLException("Native set presentation time failed " + nanos);
    }

    public void swapBuffers() {
        if (!nativeSwapBuffers())
            throw new NGLException("Native swap buffers failed!");
    }

    /**
     * Surfaces still held are released with the context.
     */
    public synchronized void release() {
        // Once this returns, every surface id given out is invalid.
        if (!nativeRelease())
            throw new NGLException("Native release EGL context failed!");
    }
}
