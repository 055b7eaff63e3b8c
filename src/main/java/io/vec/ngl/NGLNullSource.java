/*
 * Source that never yields a frame: nextImage always returns null.
 */
package io.vec.ngl;

public class NGLNullSource extends NGLSource {
    public NGLNullSource(NGLContext context) {
        super(context);
    }

    @Override
    public NGLImage nextImage() {
        return null;
    }
}
