/*
 * Keeps one process-wide, size-bounded cache of decoded bitmaps that Volley's ImageLoader reads
 * and fills through getBitmap and putBitmap. Both calls reduce the key to a URL first, so entries
 * for different requested sizes of the same image share one slot.
 */
package io.vec.util;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * The app's one in-memory bitmap cache for Volley's ImageLoader, holding up to an eighth of the
 * heap. Entries are keyed by image URL: ImageLoader's keys ("#W<w>#H<h>#S<scale>" + url) are
 * reduced to the URL, so getBitmap(url) finds an image that any loader has fetched.
 */
public enum ImageMemoryCache implements ImageLoader.ImageCache {
    INSTANCE;

    /**
     * The limit is in kilobytes: a 64 MB heap gives 65536 / 8 = 8192 KB. sizeOf reports each
     * bitmap in the same unit, so a 100x100 ARGB_8888 bitmap counts 400 * 100 / 1024 = 39.
     */
    private final LruCache<String, Bitmap> cache =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // In kilobytes, like the maximum size.
                    return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
                }
            };

    private static String urlOf(String key) {
        // The pattern is anchored at the start, so "#W200#H100#S3img.png" becomes "img.png" and a
        // key without the prefix is returned unchanged.
        return key.replaceFirst("^#W\\d+#H\\d+(#S\\d+)?", "");
    }

    @Override
    public Bitmap getBitmap(String url) {
        return cache.get(urlOf(url));
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        cache.put(urlOf(url), bitmap);
    }
}
