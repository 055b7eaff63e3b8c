/*
 * Java peer of a native MPEG-TS demuxer. The constructor has native code allocate its state, given
 * a weak reference to this object.
 */
package io.vec.ngl.media;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

public class MPEGTSDemuxer {

    /**
     * Native code stores its state handle here.
     */
    private int mNativeContext; // Accessed from native code
    private native void nativeAllocate(Object weak_this);
    private native boolean nativeRelease();
    private native void nativeQueueSegment(String filename);
    private native int nativeReadSampleData(ByteBuffer buffer);
    private native long nativeGetAudioSampleTime();
    private native long nativeGetVideoSampleTime();
    private native int nativeGetVideoWidth();
    private native int nativeGetVideoHeight();

    public MPEGTSDemuxer() {
        this.nativeAllocate(new WeakReference<>(this));
    }
}
