/*
 * Wraps a native image whose storage is created by nativeAllocate in the constructor and freed by
 * release. The Java side keeps only the size, the format, a timestamp set by the caller and
 * whether the native part is still allocated. Each operation forwards to a native method that
 * returns a boolean, and a false result becomes an NGLException naming the arguments. Sources,
 * filters and targets stamp frames with setTimestamp and read the stamp back with getTimestamp.
 */
package io.vec.ngl;

import java.nio.ByteBuffer;

public class NGLImage {
    static {
        NGL.loadLibrary();
    }

    private long timestamp;
    private int mNativeContext; // used by the native code
    private int width;
    private int height;
    private int format;
    private boolean allocated;

    public NGLImage(int type, int width, int height, int format, int usage) {
        // The five-argument form passes id 0.
        this(0, type, width, height, format, usage);
    }

    public NGLImage(int id, int type, int width, int height, int format, int usage) {
        // On failure the exception is thrown before any field is set, so allocated stays false and
        // finalize will not call release.
        if (!nativeAllocate(id, type, width, height, format, usage))
            throw new NGLException("Native allocate image failed " + id + ", " + type + ", " + width + ", " + height + ", " + format + ", " + usage);

        this.width = width;
        this.height = height;
        this.format = format;
        allocated = true;
    }

    private native boolean nativeAllocate(int id, int type, int width, int height, int format, int usage);

    private native boolean nativeRelease();

    private native boolean nativeTextureBindSampler(String name);

    private native int nativeTextureId();

    private native boolean nativeTextureDownload(ByteBuffer buffer, int imageFormat, int colorFormat);

    private native boolean nativeTextureUpload(ByteBuffer buffer);

    private native boolean nativeTextureUpload();

    private native int nativeAllocateSharedMemory(String key);

    public int getWidth() {
        return width;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void bindSampler(String name) {
        if (!nativeTextureBindSampler(name))
            throw new NGLException("Native texture bind sampler failed " + name);
    }

    public void upload(ByteBuffer buffer) {
        if (!nativeTextureUpload(buffer))
            throw new NGLException("Native texture upload failed " + buffer);
    }

    public void download(ByteBuffer buffer, int imageFormat, int colorFormat) {
        if (!nativeTextureDownload(buffer, imageFormat, colorFormat))
            throw new NGLException("Native texture download failed " + buffer);
    }

    public int getHeight() {
        return height;
    }

    public int getTextureId() {
        return nativeTextureId();
    }

    public void uploadSharedMemory() {
        if (!nativeTextureUpload())
            throw new NGLException("Native texture upload shared memory failed!");
    }

    public int allocateSharedMemory() {
        // The shared-memory key is the decimal text of this object's hashCode, so repeated calls
        // on one instance use the same key.
        return nativeAllocateSharedMemory(String.valueOf(hashCode()));
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    protected void finalize() {
        // Frees a still-allocated image when the object is collected; after an explicit release,
        // allocated is false and this does nothing.
        if (allocated)
            release();
    }

    public synchronized void release() {
        // If the native release fails, the exception leaves allocated true, so finalize will try
        // again later.
        if (!nativeRelease())
            throw new NGLException("Native release image failed!");

        allocated = false;
    }
}
