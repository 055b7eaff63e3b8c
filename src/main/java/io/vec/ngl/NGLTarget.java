/*
 * Abstract base for render targets that draw an NGLImage, built from an NGLContext.
 */
package io.vec.ngl;

public abstract class NGLTarget {

    public NGLTarget(NGLContext context) { }

    public abstract void drawImage(NGLImage image);

}
