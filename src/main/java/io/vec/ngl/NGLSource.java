/*
 * Base for image producers: a subclass implements nextImage and may override start, stop and
 * setRotation, whose defaults report success or do nothing.
 */
package io.vec.ngl;

/**
 * Producer of images for a worker, which calls nextImage once per frame between start and stop.
 * The context argument is not stored here.
 */
public abstract class NGLSource {

    public NGLSource(NGLContext context) { }

    /**
     * Subclasses call this first and return whether they are ready.
     */
    public boolean start() {
        return true;
    }

    /**
     * Always reports success here, so a subclass with nothing to stop need not override it.
     */
    public boolean stop() {
        return true;
    }

    /**
     * Degrees the picture is turned by; a source that cannot turn ignores it.
     */
    public void setRotation(float value) { }

    /**
     * The next image, or null when there is none yet.
     */
    public abstract NGLImage nextImage();

}
