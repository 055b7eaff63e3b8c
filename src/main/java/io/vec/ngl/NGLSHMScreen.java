/*
 * Captures the screen through native NGLScreen calls and shared memory. start reads the screen
 * size and pixel format and builds a program, a sharedImage whose shared-memory segment is handed
 * to NGLScreen, and a screenImage to render into. Each nextImage asks the native side to capture
 * the screen and uploads the shared memory into sharedImage's texture. It then renders that
 * texture into screenImage, rotated by setRotation's matrix and flipped vertically by the vertex
 * shader. stop frees all three and resets the shared memory.
 */
package io.vec.ngl;

import io.vec.util.GraphicUtils;

public class NGLSHMScreen extends NGLSource {
    private int screenWidth;
    private int screenHeight;
    private boolean ready;
    private NGLImage sharedImage;
    private NGLImage screenImage;
    private NGLProgram program;
    /**
     * Holds the rotation matrix from setRotation; it is sent as u_mvp_matrix, not applied to
     * texture coordinates.
     */
    private float[] textureMatrix = new float[16];
    private float[] positions = new float[]{-1, -1, 1, -1, -1, 1, 1, 1};
    private int pixelFormat;

    public NGLSHMScreen(NGLContext context) {
        super(context);
        // Runs before any program exists, so only the matrix and positions are stored; start
        // applies the positions.
        setRotation(0);
    }

    public void setRotation(float value) {
        int orientationOffset = ((NGLScreen.isLandscape() ? 270 : 0) % 360);
        textureMatrix = GraphicUtils.getRotationMatrix(value + orientationOffset);

        if (value == 0 || value == 180) {
            // These locals shadow the fields that start fills.
            int screenWidth = NGLScreen.getOrientedWidth();
            int screenHeight = NGLScreen.getOrientedHeight();
            // Example: width 1080 and height 1920 give ratio = 1166400 / 3686400 ≈ 0.316, so y ≈
            // -0.316 and h ≈ 0.633. Landscape inverts the ratio before the comparison, so the
            // width shrinks instead.
            float ratio = ((float) (screenWidth * screenWidth) / (screenHeight * screenHeight));

            if (NGLScreen.isLandscape()) {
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

    @Override
    public synchronized boolean start() {
        super.start();

        try {
            screenWidth = NGLScreen.nativeGetScreenWidth();
            screenHeight = NGLScreen.nativeGetScreenHeight();
            pixelFormat = NGLScreen.nativeGetScreenPixelFormat();

            String vertexShader = "precision mediump float;\n" +
                    "uniform mat4 u_mvp_matrix;\n" +
                    "attribute vec4 a_position;\n" +
                    "attribute vec4 a_texcoord;\n" +
                    "varying vec2 v_texcoord;\n" +
                    "void main() {\n" +
                    "  v_texcoord = vec2(a_texcoord.x, 1.0 - a_texcoord.y);\n" +
                    "  gl_Position = u_mvp_matrix * a_position;\n" +
                    "}\n";
            String fragmentShader = "precision mediump float;\n" +
                    "uniform sampler2D sampler_0;\n" +
                    "varying vec2 v_texcoord;\n" +
                    "void main() {\n" +
                    "  gl_FragColor = texture2D(sampler_0, v_texcoord);\n" +
                    "}\n";

            program = new NGLProgram(vertexShader, fragmentShader);
            program.setAttribute("a_position", positions, 2);

            sharedImage = new NGLImage(3, screenWidth, screenHeight, pixelFormat, 2);
            sharedImage.bindSampler("sampler_0");

            screenImage = new NGLImage(0, screenWidth, screenHeight, pixelFormat, 0);
            screenImage.bindSampler("sampler_0");

            // Hands the value from allocateSharedMemory to NGLScreen before ready is set; stop
            // undoes this with nativeResetSharedMemory.
            NGLScreen.nativeSetSharedMemory(sharedImage.allocateSharedMemory());

            ready = true;
        } catch (NGLException e) {
            e.printStackTrace();

            if (sharedImage != null) {
                sharedImage.release();
                sharedImage = null;
            }
        }

        return ready;
    }

    @Override
    public synchronized boolean stop() {
        super.stop();

        // Teardown runs only if start succeeded.
        if (ready) {
            ready = false;

            if (sharedImage != null) {
                sharedImage.release();
                sharedImage = null;
            }

            if (program != null) {
                program.release();
                program = null;
            }

            if (screenImage != null) {
                screenImage.release();
                screenImage = null;
            }

            NGLScreen.nativeResetSharedMemory();
        }

        return !ready;
    }

    @Override
    public synchronized NGLImage nextImage() {
        NGLImage result = null;

        if (ready) {
            try {
                // Capture, then upload, then render, in that order each frame. Any exception is
                // printed, and null is returned for that frame.
                screenImage.setTimestamp(System.nanoTime());
                NGLScreen.nativeCaptureScreen();
                sharedImage.uploadSharedMemory();
                program.setUniform("u_mvp_matrix", textureMatrix);
                program.activateImage(sharedImage);
                program.render(screenImage);

                result = screenImage;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }
}
