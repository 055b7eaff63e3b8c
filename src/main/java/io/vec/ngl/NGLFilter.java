/*
 * Defines the single step between a source and its targets: each image goes in, and the image to
 * draw comes out.
 */
package io.vec.ngl;

/**
 * Turns each source image into the image drawn to the targets; the context argument is not stored
 * here.
 */
public abstract class NGLFilter {

    public NGLFilter(NGLContext context) { }

    /**
     * Returns the processed image, or srcImage itself when the filter leaves it as it is.
     */
    public abstract NGLImage processImage(NGLImage srcImage);

}
