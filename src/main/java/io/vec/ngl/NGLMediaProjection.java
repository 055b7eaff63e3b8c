/*
 * Captures the screen through a MediaProjection virtual display and turns its frames into
 * NGLImages. setRotation builds the pipeline lazily through updateSurface: a SurfaceTexture on
 * sourceImage's external texture feeds a Surface that the virtual display draws into. nextImage
 * then renders each new frame through program, using the SurfaceTexture transform and a rotation
 * matrix, into outputImage. start only reports whether that virtual display exists, so setContext,
 * setMediaProjection and setRotation must run before it. onFrameAvailable and nextImage
 * communicate only through the volatile frameAvailable flag, and stop tears everything down.
 */
package io.vec.ngl;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.view.Surface;

import io.vec.util.DeviceUtils;
import io.vec.util.GraphicUtils;
import io.vec.util.LogUtil;

import tv.shou.ngl.R;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class NGLMediaProjection extends NGLSource implements SurfaceTexture.OnFrameAvailableListener {
    private int screenWidth;
    private int screenHeight;
    /**
     * The display dimensions regardless of orientation, used by setRotation for the aspect ratio.
     */
    private int longSide;
    private int shortSide;

    private boolean ready;
    private volatile boolean frameAvailable;

    private NGLImage sourceImage;
    private NGLImage outputImage;
    private Surface surface;
    private SurfaceTexture surfaceTexture;
    private NGLProgram program;
    private Context context;
    private MediaProjection projection;
    private VirtualDisplay virtualDisplay;
    /**
     * textureMatrix is refilled from the SurfaceTexture on every drawn frame; mvpMatrix is
     * replaced on each setRotation.
     */
    private float[] textureMatrix = new float[16];
    private float[] mvpMatrix = new float[16];
    /**
     * Full-screen quad in clip space as four x,y pairs, replaced by setRotation.
     */
    private float[] positions = new float[]{-1, -1, 1, -1, -1, 1, 1, 1};
    private int pixelFormat;
    /**
     * Milliseconds nextImage has slept since it last handed out an image, counted in 20 ms steps.
     */
    private long idleTime;

    public NGLMediaProjection(NGLContext context) {
        super(context);
        frameAvailable = false;
    }

    private boolean isLandscape() {
        return screenWidth > screenHeight;
    }

    /**
     * Each reference is nulled after release, so a second call does nothing and a partly built
     * pipeline can still be torn down.
     */
    private void releaseResources() {
        if (sourceImage != null) {
            sourceImage.release();
            sourceImage = null;
        }

        if (outputImage != null) {
            outputImage.release();
            outputImage = null;
        }

        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }

        if (surface != null) {
            surface.release();
            surface = null;
        }

        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }

        if (program != null) {
            program.release();
            program = null;
        }
    }

    private void updateSurface() {
        // Rebuilds only when the real display size changed or the last attempt did not leave ready
        // set; otherwise the existing pipeline is kept.
        Point realSize = DeviceUtils.getRealDisplaySize(context);

        if (realSize.x != screenWidth ||
                realSize.y != screenHeight ||
                !ready) {
            screenWidth = realSize.x;
            screenHeight = realSize.y;

            if (screenWidth > screenHeight) {
                longSide = screenWidth;
                shortSide = screenHeight;
            } else {
                longSide = screenHeight;
                shortSide = screenWidth;
            }

            pixelFormat = 1;

            // Cleared on both sides of the teardown, so a callback raised by the old
            // SurfaceTexture does not make nextImage draw from the new one before it has a frame.
            frameAvailable = false;
            releaseResources();
            frameAvailable = false;

            ready = false;

            String vertexShader =
                    "uniform mat4 u_st_matrix;\n" +
                            "uniform mat4 u_mvp_matrix;\n" +
                            "attribute vec4 a_position;\n" +
                            "attribute vec4 a_texcoord;\n" +
                            "varying vec2 v_texcoord;\n" +
                            "void main() {\n" +
                            "  v_texcoord = (u_st_matrix * a_texcoord).xy;\n" +
                            "  gl_Position = u_mvp_matrix * a_position;\n" +
                            "}\n";
            String fragmentShader =
                    "#extension GL_OES_EGL_image_external : require\n" +
                            "precision mediump float;\n" +
                            "uniform samplerExternalOES sampler_0;\n" +
                            "varying vec2 v_texcoord;\n" +
                            "void main() {\n" +
                            "  gl_FragColor = texture2D(sampler_0, v_texcoord);\n" +
                            "}\n";

            program = new NGLProgram(vertexShader, fragmentShader);

            // The SurfaceTexture is created on sourceImage's texture, which sampler_0, declared as
            // samplerExternalOES, reads; outputImage is the render target.
            sourceImage = new NGLImage(2, screenWidth, screenHeight, pixelFormat, 0);
            sourceImage.bindSampler("sampler_0");

            outputImage = new NGLImage(0, screenWidth, screenHeight, pixelFormat, 0);
            outputImage.bindSampler("sampler_0");

            surfaceTexture = new SurfaceTexture(sourceImage.getTextureId());
            surfaceTexture.setDefaultBufferSize(screenWidth, screenHeight);
            surfaceTexture.setOnFrameAvailableListener(this);

            surface = new Surface(surfaceTexture);

            try {
                // With no projection set, or when createVirtualDisplay throws SecurityException
                // (which is only logged), virtualDisplay stays null and ready ends false, even
                // though the program, images and surfaces were built.
                if (projection != null) {
                    virtualDisplay = projection.createVirtualDisplay(
                            context.getString(R.string.virtual_display),
                            screenWidth,
                            screenHeight,
                            context.getResources().getDisplayMetrics().densityDpi,
                            0,
                            surface,
                            new VirtualDisplay.Callback() {
                            },
                            null);
                }
            } catch (SecurityException e) {
                LogUtil.log("NGLMediaProjection", e);
            }

            ready = (virtualDisplay != null);
        }
    }

    public synchronized void setRotation(float value) {
        // Calling updateSurface here makes setRotation the place where the capture pipeline is
        // first created or rebuilt after a display size change.
        updateSurface();

        // The offset is 270 in landscape and 0 otherwise, and it is added to the caller's angle.
        int orientationOffset = ((isLandscape() ? 270 : 0) % 360);
        mvpMatrix = GraphicUtils.getRotationMatrix(value + orientationOffset);

        // At 0 and 180 degrees the quad shrinks to keep the aspect ratio; at other angles it stays
        // full screen. With longSide 1920 and shortSide 1080, ratio = 3686400 / 1166400 ≈ 3.16. In
        // portrait this gives x ≈ -0.316 and w ≈ 0.633. In landscape the inverted ratio of about
        // 0.316 gives y ≈ -0.316 and h ≈ 0.633.
        if (value == 0 || value == 180) {
            float ratio = ((float) (longSide * longSide) / (shortSide * shortSide));

            if (isLandscape()) {
                ratio = 1 / ratio;
            }

            float x = -1.0f, y = -1.0f, w = 2.0f, h = 2.0f;

            if (ratio > 1) {
                x /= ratio;
                w /= ratio;
            } else {
                y *= ratio;
                h *= ratio;
            }

            positions = new float[]{x, y, x + w, y, x, y + h, x + w, y + h};
        } else {
            positions = new float[]{-1, -1, 1, -1, -1, 1, 1, 1};
        }

        if (program != null) {
            program.setAttribute("a_position", positions, 2);
        }
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setMediaProjection(MediaProjection projection) {
        this.projection = projection;
    }

    @Override
    public synchronized boolean start() {
        // Builds nothing itself: a call before setRotation finds no virtual display and returns
        // false.
        super.start();

        try {
            ready = (virtualDisplay != null);
        } catch (Exception e) {
            e.printStackTrace();
            releaseResources();
        }

        return ready;
    }

    @Override
    public synchronized boolean stop() {
        super.stop();

        // A set-up that made no virtual display left ready false, but built the rest.
        if (ready || program != null) {
            ready = false;
            releaseResources();
        }

        return !ready;
    }

    @Override
    public NGLImage nextImage() {
        NGLImage result = null;

        // Draws only when a frame callback arrived since the last draw. updateTexImage latches the
        // newest frame into sourceImage's texture; the flag is cleared first, so a frame arriving
        // meanwhile is drawn on the next call.
        if (ready && frameAvailable) {
            // A real frame arrived, so the idle count starts over.
            idleTime = 0;
            outputImage.setTimestamp(System.nanoTime());

            frameAvailable = false;
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(textureMatrix);

            program.setUniform("u_st_matrix", textureMatrix);
            program.setUniform("u_mvp_matrix", mvpMatrix);
            program.activateImage(sourceImage);
            program.render(outputImage);

            result = outputImage;
        } else if (idleTime > 100) {
            // no new frame for a while: hand out the last image again
            idleTime = 0;
            outputImage.setTimestamp(System.nanoTime());
            result = outputImage;
        } else {
            // Each empty call sleeps 20 ms. With no frames, idleTime reaches 120 on the sixth
            // sleep and the seventh call repeats outputImage. When the pipeline is not built,
            // outputImage is null, so that call also returns null.
            try {
                Thread.sleep(20, 0);
                idleTime += 20;
            } catch (InterruptedException e) {
                // An interrupt is only printed, and idleTime is not advanced; the thread's
                // interrupt status is cleared by the exception.
                e.printStackTrace();
            }
        }

        return result;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Only raises the flag; the frame is latched and drawn later by nextImage on the caller's
        // thread.
        frameAvailable = true;
    }
}
