/*
 * Captures PCM audio through the platform AudioRecord when it initializes, and otherwise through a
 * native recorder on API 17 and newer. Each of read, start, stop and release picks its backend by
 * whether audioRecord is non-null.
 */
package io.vec.ngl.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Build;

import io.vec.ngl.NGL;
import io.vec.util.LogUtil;

import java.nio.ByteBuffer;
import java.util.Locale;

public class RemixRecord {
    static {
        NGL.loadLibrary();
    }

    @SuppressWarnings("unused")
    private int mNativeContext;
    private AudioRecord audioRecord;
    private boolean fallbackAllocated;
    private int channelCount;
    private int channelConfig;

    private native boolean nativeAllocate(int audioSource, int sampleRate, int channels);

    private native int nativeRead(ByteBuffer buffer, int size);

    private native boolean nativeRelease();

    private native boolean nativeStart();

    private native boolean nativeStop();

    public RemixRecord(int audioSource, int sampleRate, int channelConfig, int audioFormat, int minBufferSize) {
        LogUtil.debug("RemixRecord", "", audioSource, sampleRate, channelConfig, audioFormat, minBufferSize);
        this.channelConfig = channelConfig;

        // CHANNEL_IN_DEFAULT and mono give 1 channel and stereo gives 2; any other config leaves
        // channelCount at 0, which is also what nativeAllocate then receives.
        switch (channelConfig) {
            case AudioFormat.CHANNEL_IN_DEFAULT:
            case AudioFormat.CHANNEL_IN_MONO: // MONO
                this.channelCount = 1;
                break;
            case AudioFormat.CHANNEL_IN_STEREO: // STEREO
                this.channelCount = 2;
                break;
            default:
                break;
        }

        // try AudioRecord api first
        try {
            this.audioRecord = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, minBufferSize);
            // An AudioRecord that did not initialize is released and dropped so the native path is
            // tried.
            if (this.audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                this.audioRecord.release();
                this.audioRecord = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.audioRecord = null;
        }

        // fall back to the native RemixRecord
        if (this.audioRecord == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            LogUtil.debug("RemixRecord", "Fallback to RemixRecord!");
            // A failed native allocation throws, so on API 17 and newer a constructed object
            // without an AudioRecord has native state.
            this.fallbackAllocated = this.nativeAllocate(audioSource, sampleRate, this.channelCount);
            if (!this.fallbackAllocated) {
                throw new IllegalArgumentException(String.format(Locale.US, "Can't allocate RemixRecord (%d, %d, %d) !", audioSource, sampleRate, channelConfig));
            }
        }
    }

    public int getChannelConfig() {
        return this.channelConfig;
    }

    public int read(ByteBuffer audioBuffer, int size) {
        if (this.audioRecord != null) {
            // Returns the byte count or a negative error code from the chosen backend;
            // MediaMuxer.pumpAudio writes nothing unless the result is positive.
            return this.audioRecord.read(audioBuffer, size);
        }
        return this.nativeRead(audioBuffer, size);
    }

    public int getChannelCount() {
        return this.channelCount;
    }

    public void start() {
        if (this.audioRecord != null) {
            this.audioRecord.startRecording();
        } else {
            this.nativeStart();
        }
    }

    public void stop() {
        if (this.audioRecord != null) {
            this.audioRecord.stop();
        } else {
            this.nativeStop();
        }
    }

    /**
     * Native state is released only on the fallback path.
     */
    public void release() {
        if (this.audioRecord != null) {
            this.audioRecord.release();
        } else {
            this.nativeRelease();
        }
    }
}
