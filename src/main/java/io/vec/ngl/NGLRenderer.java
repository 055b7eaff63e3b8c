/*
 * Draws frames onto an NGLView's surface. start creates a program and binds this object to the
 * view, whose callbacks report when the surface appears, changes size or goes away. drawImage
 * renders only while started and while the surface exists. The quad is recomputed from the surface
 * and image aspect ratios whenever either changes, fitting the image inside the surface unless the
 * mode is stretch.
 */
package io.vec.ngl;

import android.graphics.SurfaceTexture;

import io.vec.util.LogUtil;

public class NGLRenderer extends NGLTarget implements NGLView.Callback {
    private NGLView view;
    private boolean surfaceReady;
    private boolean rendering;
    private NGLProgram program;
    /**
     * Compile-time constants, which lets them serve as switch case labels.
     */
    private final int modeStretch = 0;
    private final int modeAspectFit = 1;
    private int scaleMode;
    private float imageAspect;
    private float surfaceAspect;
    private NGLContext context;

    public NGLRenderer(NGLContext context) {
        super(context);
        this.context = context;
        surfaceReady = false;
        rendering = false;
        scaleMode = modeAspectFit;
        imageAspect = 0.0f;
        surfaceAspect = 0.0f;
    }

    private void updateQuad() {
        if (surfaceAspect > 0) {
            // Example: a 1080x1920 surface (0.5625) showing a 1280x720 image (1.778) gives ratio ≈
            // 0.316, so setRect(-1, -0.316, 2, 0.633) fills the width and shortens the height; a
            // ratio above 1 narrows the width instead. Before the first image, imageAspect is 0,
            // so the ratio is infinite and the quad has zero width until drawImage sets the
            // aspect.
            float ratio = surfaceAspect / imageAspect;

            switch (scaleMode) {
                case modeAspectFit:
                    if (ratio > 1)
                        program.setRect(-1 / ratio, -1, 2 / ratio, 2);
                    else
                        program.setRect(-1, -ratio, 2, ratio * 2);
                    break;
                case modeStretch:
                    program.setRect(-1, -1, 2, 2);
                    break;
            }
        }
    }

    @Override
    public synchronized void onSurfaceDestroyed(SurfaceTexture surfaceTexture) {
        LogUtil.logf("NGLRenderer", "surfaceDestroyed(%s)", surfaceTexture);
        surfaceReady = false;
    }

    @Override
    public synchronized void onSurfaceAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        LogUtil.logf("NGLRenderer", "surfaceCreated(%s, %d,  %d)", surfaceTexture, width, height);
        surfaceReady = true;
        surfaceAspect = (float) width / height;
        updateQuad();
        // Relies on start having already created program.
        program.setViewport(0, 0, width, height);
    }

    @Override
    public synchronized void drawImage(NGLImage image) {
        if (rendering && surfaceReady) {
            int surfaceId = view.getSurfaceId();

            // Only a positive surface id is drawn to.
            if (surfaceId > 0) {
                float bitmapAspect = (float) image.getWidth() / image.getHeight();

                // The quad is recomputed only when the image's width-to-height ratio changes, not
                // on every frame.
                if (bitmapAspect != imageAspect) {
                    imageAspect = bitmapAspect;
                    updateQuad();
                }

                context.makeCurrent(surfaceId);
                program.activateImage(image);
                program.render(null);
                context.setPresentationTime(image.getTimestamp());
                context.swapBuffers();
            }
        }
    }

    public void setView(NGLView view) {
        this.view = view;
    }

    public synchronized boolean start() {
        if (view == null)
            throw new NGLException("No EGLView to render!");

        program = new NGLProgram(null, null);

        // Unbinding first drops any earlier binding before this renderer is bound with the
        // context.
        view.unbind();
        view.bind(this, context);
        rendering = true;

        return true;
    }

    @Override
    public synchronized void onSurfaceSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        LogUtil.logf("NGLRenderer", "surfaceChanged(%s, %d,  %d)", surfaceTexture, width, height);

        surfaceAspect = (float) width / height;
        updateQuad();
        program.setViewport(0, 0, width, height);
    }

    public synchronized boolean stop() {
        rendering = false;
        // Releases the program that start created, so stop must follow a start.
        program.release();
        view.unbind();
        return true;
    }
}
