/*
 * Lets the user pick a square region of an image and returns it as a JPEG file. onCreate decodes
 * the image at reduced size with decode and hands the bitmap to CropView. CropView keeps
 * imageRect, where the bitmap is drawn, and cropRect, the frame, both in view pixels. Drags and
 * pinches change cropRect, and moveBy keeps it inside imageRect. On Done, getCroppedBitmap maps
 * cropRect back to bitmap pixels, and onOptionsItemSelected writes the file and returns it.
 */
package io.vec.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.zenmelix.shou.base.BaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import tv.two33.android.R;

/**
 * Crops a square out of the image whose Uri is the intent's data. The square is dragged and
 * pinched over the image; Done writes it as a JPEG of at most 512x512 to the cache folder and
 * returns RESULT_OK with that file's Uri as data. Up, back or an unreadable image return
 * RESULT_CANCELED.
 */
public class ImageCropperActivity extends BaseActivity {

    /**
     * Longest side the image is decoded at, and side of the largest result.
     */
    private static final int MAX_DECODE_SIZE = 1024;
    /**
     * Larger crops are scaled down to this side; smaller ones keep their size, so the output is
     * never scaled up.
     */
    private static final int MAX_OUTPUT_SIZE = 512;

    /**
     * Stays null when decoding failed, in which case onCreate finishes at once.
     */
    private CropView cropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bitmap bitmap = null;
        Uri uri = getIntent().getData();
        // A missing Uri or an IOException leaves bitmap null, which cancels below. decode can also
        // return null for data that isn't an image.
        if (uri != null) {
            try {
                bitmap = decode(uri);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (bitmap == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // CropView can place the image only once it knows its own size, which happens in
        // onSizeChanged after layout.
        cropView = new CropView(this, bitmap);
        setContentView(cropView);
    }

    /**
     * Decodes at the largest power-of-two reduction that keeps both sides within
     * MAX_DECODE_SIZE, e.g. 4000x3000 gives 1/4, 1000x750.
     */
    private Bitmap decode(Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions and no pixels, so measuring even a huge image
        // costs little.
        options.inJustDecodeBounds = true;
        InputStream in = getContentResolver().openInputStream(uri);
        try {
            BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }

        int sampleSize = 1;
        // Doubling keeps sampleSize a power of two. E.g. 2048x1536 gives 2048 at 1 and 1024 at 2,
        // which is not above the limit, so the loop stops at 2. If the bounds can't be read,
        // outWidth is -1 and the loop never runs.
        while (options.outWidth / sampleSize > MAX_DECODE_SIZE || options.outHeight / sampleSize > MAX_DECODE_SIZE) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        in = getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // onOptionsItemSelected matches this same item id.
        MenuItem done = menu.add(Menu.NONE, R.id.image_cropper_activity_done, Menu.NONE, R.string.image_cropper_activity_done);
        MenuItemCompat.setShowAsAction(done, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.image_cropper_activity_done) {
            // Each result gets its own file: an ImageView given the same Uri again would not
            // reload it.
            File file = new File(getCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg");
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    // Quality 90 out of 100. The close in finally runs even if compress throws.
                    cropView.getCroppedBitmap().compress(Bitmap.CompressFormat.JPEG, 90, out);
                } finally {
                    out.close();
                }
                // The result is set before finish so the caller receives it.
                setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            } catch (IOException e) {
                e.printStackTrace();
                setResult(RESULT_CANCELED);
            }
            // Finishes whether or not the write worked.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the image fitted and centred, with a square frame over it. Outside the frame the image
     * is dimmed. A drag moves the frame, a pinch resizes it, and it always stays on the image.
     */
    static class CropView extends View {
        private final Bitmap bitmap;
        /**
         * imageRect is where the bitmap lies in view coordinates. cropRect is the square frame in
         * the same coordinates; moveBy keeps it inside imageRect.
         */
        private final RectF imageRect = new RectF();
        private final RectF cropRect = new RectF();
        private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final Paint dimPaint = new Paint();
        private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final ScaleGestureDetector scaleDetector;
        /**
         * Smallest frame side in pixels, unless the image itself is smaller.
         */
        private final float minSide;
        /**
         * Last touch point, used to turn ACTION_MOVE positions into deltas.
         */
        private float lastX;
        private float lastY;

        CropView(Context context, Bitmap bitmap) {
            super(context);
            this.bitmap = bitmap;
            setBackgroundColor(Color.BLACK);
            // Black at alpha 0x99, about 60% opaque.
            dimPaint.setColor(0x99000000);
            framePaint.setColor(Color.WHITE);
            framePaint.setStyle(Paint.Style.STROKE);
            framePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
            // 48 dp. Density 2.0 gives 96 px.
            minSide = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());

            scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    // The frame can't exceed the image's shorter side, and minSide is capped by
                    // that too, so a tiny image never gets a frame larger than itself. E.g. width
                    // 300 and factor 1.2 give 360; for a 400x300 image maxSide is 300, so side
                    // becomes 300.
                    float maxSide = Math.min(imageRect.width(), imageRect.height());
                    float side = cropRect.width() * detector.getScaleFactor();
                    side = Math.max(Math.min(side, maxSide), Math.min(minSide, maxSide));
                    // Resizes about the current centre. Growth near an edge can push the frame
                    // past the image, and moveBy(0, 0) then pulls it back in.
                    float cx = cropRect.centerX();
                    float cy = cropRect.centerY();
                    cropRect.set(cx - side / 2, cy - side / 2, cx + side / 2, cy + side / 2);
                    moveBy(0, 0);
                    return true;
                }
            });
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // Fits the image inside the view, then starts with the largest centred square.
            float scale = Math.min(w / (float) bitmap.getWidth(), h / (float) bitmap.getHeight());
            float iw = bitmap.getWidth() * scale;
            float ih = bitmap.getHeight() * scale;
            imageRect.set((w - iw) / 2, (h - ih) / 2, (w + iw) / 2, (h + ih) / 2);
            float side = Math.min(iw, ih);
            cropRect.set(imageRect.centerX() - side / 2, imageRect.centerY() - side / 2,
                    imageRect.centerX() + side / 2, imageRect.centerY() + side / 2);
        }

        /**
         * Moves the frame, stopping it at the image's edges.
         */
        final void moveBy(float dx, float dy) {
            // Clamps dx so the frame's left stays at or right of the image's left and its right
            // stays at or left of the image's right. E.g. with 10 px to spare on the right, dx 25
            // becomes 10. If the frame already sticks out, as after a pinch, the clamp yields the
            // push that brings it back.
            dx = Math.max(imageRect.left - cropRect.left, Math.min(dx, imageRect.right - cropRect.right));
            dy = Math.max(imageRect.top - cropRect.top, Math.min(dy, imageRect.bottom - cropRect.bottom));
            cropRect.offset(dx, dy);
            invalidate();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // The detector sees every event first so it can tell a pinch from a drag.
            scaleDetector.onTouchEvent(event);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = event.getX();
                    lastY = event.getY();
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Only one finger drags; a pinch resizes in onScale.
                    if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                        moveBy(event.getX() - lastX, event.getY() - lastY);
                    }
                    // The last point updates even during a pinch, so a drag afterward doesn't
                    // jump.
                    lastX = event.getX();
                    lastY = event.getY();
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    // The drag continues from whichever finger stays down.
                    int remaining = event.getActionIndex() == 0 ? 1 : 0;
                    lastX = event.getX(remaining);
                    lastY = event.getY(remaining);
                    break;
            }
            // Returning true claims the whole gesture, so MOVE and POINTER_UP events keep
            // arriving.
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // A null source rect draws the whole bitmap, scaled into imageRect.
            canvas.drawBitmap(bitmap, null, imageRect, bitmapPaint);
            // Dims the image above, below, left and right of the frame.
            canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, cropRect.top, dimPaint);
            canvas.drawRect(imageRect.left, cropRect.bottom, imageRect.right, imageRect.bottom, dimPaint);
            canvas.drawRect(imageRect.left, cropRect.top, cropRect.left, cropRect.bottom, dimPaint);
            canvas.drawRect(cropRect.right, cropRect.top, imageRect.right, cropRect.bottom, dimPaint);
            // The frame is drawn last so it sits on top of the dimmed bands.
            canvas.drawRect(cropRect, framePaint);
        }

        /**
         * The part of the image under the frame, scaled down to MAX_OUTPUT_SIZE if larger.
         */
        Bitmap getCroppedBitmap() {
            // View-to-bitmap factor. E.g. a bitmap 1000 wide shown 1080 wide gives about 0.926, so
            // a 540 px frame becomes 500 bitmap pixels.
            float scale = bitmap.getWidth() / imageRect.width();
            int x = Math.max(0, Math.round((cropRect.left - imageRect.left) * scale));
            int y = Math.max(0, Math.round((cropRect.top - imageRect.top) * scale));
            int side = Math.round(cropRect.width() * scale);
            // Rounding can push x + side a pixel past the bitmap. This clamp keeps createBitmap's
            // bounds valid, and the 1 guards against a zero side.
            side = Math.max(1, Math.min(side, Math.min(bitmap.getWidth() - x, bitmap.getHeight() - y)));
            Bitmap cropped = Bitmap.createBitmap(bitmap, x, y, side, side);
            if (side > MAX_OUTPUT_SIZE) {
                // true turns on filtering for a smoother downscale.
                cropped = Bitmap.createScaledBitmap(cropped, MAX_OUTPUT_SIZE, MAX_OUTPUT_SIZE, true);
            }
            return cropped;
        }
    }
}
