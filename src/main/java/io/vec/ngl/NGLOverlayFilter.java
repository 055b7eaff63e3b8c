/*
 * Filter that darkens each incoming frame and blends a fixed overlay bitmap over it.
 * loadOverlayBitmap copies the bitmap's pixels once and setSize gives the output size; both must
 * come before enable. enable renders the bitmap, fitted to its aspect ratio, into blendedImage and
 * builds the blending program. While enabled, processImage renders each frame together with
 * blendedImage into outputImage; otherwise frames pass through untouched.
 */
package io.vec.ngl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.nio.ByteBuffer;

public class NGLOverlayFilter extends NGLFilter {
    private boolean ready;
    private int width;
    private int height;
    private int bitmapWidth;
    private int bitmapHeight;
    private NGLImage outputImage;
    private NGLImage blendedImage;
    private NGLProgram program;
    private ByteBuffer bitmapBuffer;

    public NGLOverlayFilter(NGLContext context) {
        super(context);
    }

    // quad that fits the object into its container keeping the aspect ratio
    private float[] computeQuad(float objectWidth, float objectHeight, float objectContainerWidth, float objectContainerHeight) {
        // This is the container's aspect divided by the object's. Above 1 the quad narrows
        // horizontally; otherwise it shortens vertically. Example: a 200x100 bitmap in 1280x720
        // gives 128000 / 144000 ≈ 0.889, so y ≈ -0.889 and h ≈ 1.778 at full width.
        float objectRatio = (objectContainerWidth * objectHeight) / (objectContainerHeight * objectWidth);

        float w = 2, h = 2;
        float x = -1, y = -1;
        if (objectRatio > 1.0f) {
            x /= objectRatio;
            w /= objectRatio;
        } else {
            y *= objectRatio;
            h *= objectRatio;
        }

        float[] quad = new float[]{x, y, x + w, y, x, y + h, x + w, y + h};
        return quad;
    }

    private NGLImage createBlendedImage() {
        // The local program shadows the field, so the filter's blending program is untouched. This
        // temporary program and the bitmap image are released here, and the returned image belongs
        // to the caller. bitmapBuffer must already be loaded.
        final NGLProgram program = new NGLProgram(null, null);
        NGLImage outputImage = new NGLImage(1, 0, this.width, this.height, 1, 0);

        NGLImage bitmapImage = new NGLImage(0, 3, this.bitmapWidth, this.bitmapHeight, 1, 0);
        bitmapImage.bindSampler("sampler_0");
        bitmapImage.upload(bitmapBuffer);

        program.setViewport(0, 0, width, height);
        float[] quad = computeQuad(bitmapWidth, bitmapHeight, width, height);
        program.setAttribute("a_position", quad, 2);

        program.activateImage(bitmapImage);
        program.render(outputImage);
        program.deactivateImage(bitmapImage);

        bitmapImage.release();
        program.release();

        return outputImage;
    }

    @Override
    public synchronized NGLImage processImage(NGLImage srcImage) {
        NGLImage dstImage = srcImage;

        if (ready) {
            // blendedImage was activated once in enable and stays active, so only the incoming
            // frame is activated on each call; the output keeps the source's timestamp.
            program.activateImage(srcImage);
            program.render(outputImage);
            outputImage.setTimestamp(srcImage.getTimestamp());
            dstImage = outputImage;
        }

        return dstImage;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void loadOverlayBitmap(Context context, int resourceId) {
        // Loads only on the first call; later calls keep the first bitmap even with another
        // resource id. The drawable must be a BitmapDrawable or the cast throws
        // ClassCastException.
        if (bitmapBuffer == null) {
            Drawable drawable = context.getResources().getDrawable(resourceId);
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            bitmapWidth = bitmap.getWidth();
            bitmapHeight = bitmap.getHeight();

            // A direct buffer sized to the bitmap's byte count, filled in the bitmap's own pixel
            // layout.
            bitmapBuffer = ByteBuffer.allocateDirect(bitmap.getByteCount());
            bitmap.copyPixelsToBuffer(bitmapBuffer);
        }
    }

    public synchronized boolean enable() {
        if (!ready) {
            String vertexShader = "attribute vec4 a_position;\n" +
                    "attribute vec2 a_texcoord;\n" +
                    "varying vec2 v_texcoord;\n" +
                    "void main() {\n" +
                    "  v_texcoord = a_texcoord;\n" +
                    "  gl_Position = a_position;\n" +
                    "}\n";
            // Per colour channel: result = 0.3 × (0.5 × frame + 0.5 × black) + 0.7 × overlay. A
            // frame value of 0.8 under an overlay value of 1.0 gives 0.3 × 0.4 + 0.7 = 0.82.
            String fragmentShader = "precision mediump float;\n" +
                    "uniform sampler2D sampler_0;\n" +
                    "uniform sampler2D sampler_1;\n" +
                    "varying vec2 v_texcoord;\n" +
                    "void main() {\n" +
                    "  vec4 black = mix(texture2D(sampler_0, v_texcoord), vec4(0.0, 0.0, 0.0, 1.0), 0.5);\n" +
                    "  gl_FragColor = mix(black, texture2D(sampler_1, v_texcoord), 0.7);\n" +
                    "}\n";

            program = new NGLProgram(vertexShader, fragmentShader);
            program.setViewport(0, 0, this.width, this.height);

            outputImage = new NGLImage(0, this.width, this.height, 1, 0);
            outputImage.bindSampler("sampler_0");

            blendedImage = createBlendedImage();
            blendedImage.bindSampler("sampler_1");
            program.activateImage(blendedImage);

            ready = true;
        }

        return ready;
    }

    public synchronized boolean disable() {
        // Deactivates blendedImage before releasing the program that activated it; returns true
        // whether or not the filter was enabled.
        if (ready) {
            ready = false;

            if (program != null) {

                if (blendedImage != null) {
                    program.deactivateImage(blendedImage);
                }

                program.release();
                program = null;
            }

            if (outputImage != null) {
                outputImage.release();
                outputImage = null;
            }

            if (blendedImage != null) {
                blendedImage.release();
                blendedImage = null;
            }
        }

        return true;
    }
}
