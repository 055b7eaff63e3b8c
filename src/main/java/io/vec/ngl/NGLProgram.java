/*
 * Wraps a native shader program that lives from the constructor until release. Each setter and
 * draw call forwards to a native method returning a boolean, and a false result becomes an
 * NGLException carrying the arguments. Callers set the viewport, attributes and uniforms, activate
 * input images, then render into a target image. Callers in this code pass null as the target
 * after making a surface current.
 */
package io.vec.ngl;

public class NGLProgram {
    static {
        NGL.loadLibrary();
    }

    private boolean allocated;
    private int mNativeContext;

    public NGLProgram(String vertexShader, String fragmentShader) {
        if (!nativeAllocate(vertexShader, fragmentShader))
            throw new NGLException("Native OpenGL program allocation failed \n" + vertexShader + "\n" + fragmentShader);

        allocated = true;
    }

    private native boolean nativeAllocate(String vertexShader, String fragmentShader);

    private native boolean nativeRelease();

    private native boolean nativeSetClearColor(int r, int g, int b, int a);

    private native boolean nativeSetViewport(int x, int y, int width, int height);

    private native boolean nativeSetUniform(String name, Object value);

    private native boolean nativeSetAttribute(String name, Object value, int count);

    private native boolean nativeActiveImage(NGLImage image);

    private native boolean nativeDeactiveImage(NGLImage image);

    private native boolean nativeRender(NGLImage renderTarget);

    @Override
    protected void finalize() {
        // Frees a still-allocated program when the object is collected.
        if (allocated)
            release();
    }

    public synchronized void release() {
        // A failed native release throws and leaves allocated true, so finalize will try again.
        if (!nativeRelease())
            throw new NGLException("Native release OpenGL program failed!");

        allocated = false;
    }

    public void setClearColor(float r, float g, float b, float a) {
        // Channels in 0..1 are scaled to 0..255 and truncated, so 0.5 becomes 127; values outside
        // that range are passed on unclamped.
        if (!nativeSetClearColor((int) (r * 255), (int) (g * 255), (int) (b * 255), (int) (a * 255)))
            throw new NGLException("Native set clear color failed " + r + ", " + g + ", " + b + ", " + a);
    }

    public void setViewport(int x, int y, int width, int height) {
        if (!nativeSetViewport(x, y, width, height))
            throw new NGLException("Native set viewport failed " + x + ", " + y + ", " + width + ", " + height);
    }

    public void activateImage(NGLImage image) {
        if (!nativeActiveImage(image))
            throw new NGLException("Native active image failed " + image);
    }

    public void setUniform(String name, Object value) {
        if (!nativeSetUniform(name, value))
            throw new NGLException("Native set uniform failed " + name + ", " + value);
    }

    public void setAttribute(String name, Object value, int count) {
        if (!nativeSetAttribute(name, value, count))
            throw new NGLException("Native set attribute failed " + name + ", " + value);
    }

    public void setRect(float x, float y, float width, float height) {
        // Expands the rectangle into four x,y vertices in the order bottom-left, bottom-right,
        // top-left, top-right; setRect(-1, -1, 2, 2) covers the whole clip square.
        setAttribute("a_position", new float[]{x, y, x + width, y, x, y + height, x + width, y + height}, 2);
    }

    public void deactivateImage(NGLImage image) {
        if (!nativeDeactiveImage(image))
            throw new NGLException("Native deactive image failed " + image);
    }

    public void render(NGLImage renderTarget) {
        if (!nativeRender(renderTarget))
            throw new NGLException("Native render failed " + renderTarget);
    }
}
