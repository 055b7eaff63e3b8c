/*
 * Wraps a native muxer. The constructor allocates native state for an output path; callers then
 * add tracks from MediaFormat values, start it and write encoded frames with their timestamps, and
 * can pause, resume, stop and release it. Each of these lifecycle calls throws NGLException when
 * its native call fails. Events come back through postEventFromNative, which resolves the weak
 * reference given at allocation and posts a message to an EventHandler on the constructing
 * thread's looper, or on the main looper. The handler then calls the Listener's onInfo or onError
 * on that looper's thread. The allocated flag lets finalize release native state that was never
 * released explicitly.
 */
package io.vec.ngl.media;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import io.vec.ngl.NGL;
import io.vec.ngl.NGLException;
import io.vec.util.LogUtil;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Map;

public class MediaImpl {
    static {
        NGL.loadLibrary();
    }

    /**
     * Receives a WeakReference rather than this, so a reference kept for event delivery does not
     * by itself keep the object reachable.
     */
    private native boolean nativeAllocate(Object weak_this, int type, String path, String title, int bitRate);

    private native boolean nativeRelease();

    private native boolean nativeStart();

    private native boolean nativeStop();

    private native boolean nativePause();

    private native boolean nativeResume();

    private native int nativeAddAudio(int channel_count, int sample_rate, int bit_rate);

    private native int nativeAddVideo(boolean constantBitRate, int width, int height, int bitRate, ByteBuffer csd_0, ByteBuffer csd1);

    private native int nativeAddData();

    private native int nativeWriteFrame(int trackNumber, ByteBuffer data, long pts, boolean sync);

    private native int nativeGetAudioBufferSize();

    private EventHandler eventHandler;

    private boolean allocated;

    /**
     * EventHandler reads zero here as the native side being gone and drops any queued event.
     */
    int mNativeContext;

    public MediaImpl(int type, String path, Map<String, String> metadata, int bitRate) {
        // Events are delivered on the calling thread's looper if it has one, else on the main
        // looper; with neither, eventHandler stays null and postEventFromNative drops every event.
        Looper looper;
        if ((looper = Looper.myLooper()) != null) {
            eventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            eventHandler = new EventHandler(this, looper);
        } else {
            eventHandler = null;
        }
        // Metadata is flattened into one string of "key: value" lines, each ended by a carriage
        // return and line feed, in the map's iteration order; a map holding artist=A gives one
        // line "artist: A", and null metadata gives an empty string.
        StringBuilder title = new StringBuilder();
        if (metadata != null) {
            for (String key : metadata.keySet()) {
                title.append(key);
                title.append(": ");
                title.append(metadata.get(key));
                title.append("\r\n");
            }
        }
        if (!nativeAllocate(new WeakReference<>(this), type, path, title.toString(), bitRate)) {
            throw new NGLException("Native allocate Muxer failed: " + path);
        }
        // Set only after native allocation succeeds, so a constructor that throws leaves nothing
        // for finalize to release.
        allocated = true;
    }

    @SuppressWarnings("unused")
    private static void postEventFromNative(Object weak_this, int what, int arg1, int arg2, Object obj) {
        LogUtil.debug("MediaImpl", "postEventFromNative(%s, %d, %d, %d, %s)", weak_this, what, arg1, arg2, obj);
        // If the object has already been collected the reference yields null and the event is
        // dropped.
        MediaImpl impl = (MediaImpl) ((WeakReference) weak_this).get();
        if (impl != null && impl.eventHandler != null) {
            Message m = impl.eventHandler.obtainMessage(what, arg1, arg2, obj);
            impl.eventHandler.sendMessage(m);
        }
    }

    @SuppressLint("NewApi")
    public int writeFrame(int trackNumber, ByteBuffer data, MediaCodec.BufferInfo info) {
        // Only presentationTimeUs and the key-frame bit of info reach native code; info.offset,
        // info.size and every other flag are not passed.
        boolean isIFrame = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
        return nativeWriteFrame(trackNumber, data, info.presentationTimeUs, isIFrame);
    }

    public int addTrack(MediaFormat format, boolean constantBitRate) {
        // Dispatches on the MIME prefix and returns the native track number, or -1 for a MIME type
        // matching none of the three prefixes.
        if (format.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
            int width = format.getInteger(MediaFormat.KEY_WIDTH);
            int height = format.getInteger(MediaFormat.KEY_HEIGHT);
            // With constantBitRate false the native side gets a bit rate of 0; csd-0 and csd-1 are
            // passed as stored in the format.
            int bitRate = constantBitRate ? format.getInteger(MediaFormat.KEY_BIT_RATE) : 0;
            ByteBuffer sps = format.getByteBuffer("csd-0");
            ByteBuffer pps = format.getByteBuffer("csd-1");

            LogUtil.debug("MediaImpl", "width: %d, height: %d, bitRate: %d, sps: %s, pps: %s", width, height, bitRate, sps, pps);

            return nativeAddVideo(constantBitRate, width, height, bitRate, sps, pps);
        } else if (format.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
            int channel_count = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            int sample_rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int bit_rate = format.getInteger(MediaFormat.KEY_BIT_RATE);

            LogUtil.debug("MediaImpl", "channel_count: %d, sample_rate: %d, bit_rate: %d", channel_count, sample_rate, bit_rate);

            return nativeAddAudio(channel_count, sample_rate, bit_rate);
        } else if (format.getString(MediaFormat.KEY_MIME).startsWith("text/shou")) {
            return nativeAddData();
        }
        return -1;
    }

    public void start() {
        if (!nativeStart()) {
            throw new NGLException("Native start Muxer failed!");
        }
    }

    Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void pause() {
        if (!nativePause()) {
            throw new NGLException("Native pause Muxer failed!");
        }
    }

    public void resume() {
        if (!nativeResume()) {
            throw new NGLException("Native resume Muxer failed!");
        }
    }

    public void stop() {
        if (!nativeStop()) {
            throw new NGLException("Native stop Muxer failed!");
        }
    }

    public int getAudioBufferSize() {
        return nativeGetAudioBufferSize();
    }

    /**
     * Synchronized on this object, so concurrent callers run one at a time. allocated is cleared
     * only when nativeRelease succeeds, so a failed release throws and leaves it set.
     */
    public synchronized void release() {
        if (!nativeRelease()) {
            throw new NGLException("Native release Muxer failed!");
        }
        allocated = false;
    }

    @Override
    protected void finalize() {
        // Releases only while a release has not yet succeeded, so native state is not released
        // twice from here.
        if (allocated) {
            LogUtil.debug("MediaImpl", "Finalized by GC " + this);
            release();
        }
    }

    public interface Listener {
        void onInfo(MediaImpl muxer, int what, int extra);

        void onError(MediaImpl muxer, int what, int extra);
    }

    @SuppressLint("HandlerLeak")
    class EventHandler extends Handler {
        private MediaImpl owner;

        public EventHandler(MediaImpl mp, Looper looper) {
            super(looper);
            this.owner = mp;
        }

        @Override
        public void handleMessage(Message msg) {
            if (owner.mNativeContext == 0) {
                LogUtil.error("MediaImpl", "MediaMuxer went away with unhandled events");
                return;
            }
            // Message 1 goes to onInfo and message 2 goes to onError, with arg1 and arg2 passed
            // as what and extra.
            switch (msg.what) {
                case 1:
                    // listener is read when the message is handled, so a listener set after an
                    // event was posted still receives it.
                    if (listener != null) {
                        listener.onInfo(owner, msg.arg1, msg.arg2);
                    }
                    return;
                case 2:
                    if (listener != null) {
                        listener.onError(owner, msg.arg1, msg.arg2);
                    }
                    return;
                default:
                    LogUtil.error("MediaImpl", "Unknown message type " + msg.what);
            }
        }
    }
}
