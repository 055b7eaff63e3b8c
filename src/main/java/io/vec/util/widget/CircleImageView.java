/*
 * Draws the view's drawable as a circular crop. onDraw turns the drawable into a bitmap, builds a
 * shader matrix that scales and centres that bitmap over the padded area, and fills a circle with
 * a paint carrying the shader. The matrix and the paint are reused across draws, while a new
 * shader is made on each pass.
 */
package io.vec.util.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Draws the image centre-cropped into the largest circle that fits the view.
 */
public class CircleImageView extends ImageView {
    /**
     * Reused on each draw. setScale resets it before postTranslate, so an earlier frame leaves
     * nothing behind.
     */
    private final Matrix shaderMatrix = new Matrix();
    /**
     * Anti-aliasing smooths the circle's edge. Its shader is replaced on every onDraw.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * A BitmapDrawable's own bitmap is returned directly. Any other drawable is rendered into a
     * new ARGB bitmap of its intrinsic size, so such drawables allocate a bitmap on every draw.
     */
    private static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        // Colours and shapes have no size of their own; one pixel is stretched by the shader.
        Bitmap bitmap = Bitmap.createBitmap(w > 0 ? w : 1, h > 0 ? h : 1, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Bounds must be set before draw, or the drawable paints into an empty rectangle.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // When padding leaves no room, or there is no drawable, nothing is drawn at all.
        if (drawable == null || width <= 0 || height <= 0) {
            return;
        }
        Bitmap bitmap = toBitmap(drawable);
        // A recycled bitmap cannot be used by the shader, so the draw is skipped.
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }

        // Scales the bitmap so its shorter side fills the view, then centres it. A 200x100
        // bitmap in a 100x100 view gives scale 1 and cuts 50 px from each side.
        float scale = Math.max(width / (float) bitmap.getWidth(), height / (float) bitmap.getHeight());
        float dx = getPaddingLeft() + (width - bitmap.getWidth() * scale) * 0.5f;
        float dy = getPaddingTop() + (height - bitmap.getHeight() * scale) * 0.5f;
        shaderMatrix.setScale(scale, scale);
        shaderMatrix.postTranslate(dx, dy);

        // CLAMP repeats edge pixels wherever the scaled bitmap does not reach, though the max
        // scale above makes it cover the whole content area.
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(shaderMatrix);
        paint.setShader(shader);

        // The circle is as wide as the shorter side. In a 100x60 content area the radius is 30,
        // centred on that area.
        float radius = Math.min(width, height) / 2.0f;
        canvas.drawCircle(getPaddingLeft() + width / 2.0f, getPaddingTop() + height / 2.0f, radius, paint);
    }
}
