/*
 * Holds the recording settings MediaMuxer reads. Defaults come from the instance initializer, and
 * instances come only from create, which records a profile type, or fromCamcorder, which copies
 * the device's 720p camcorder profile. setVideoParams and setAudioSource derive dependent values
 * from a few inputs, and both adjust the results by profile type. setAudioSource also recomputes
 * the AudioRecord minimum buffer size and notifies an audio property listener if one is set.
 * updateVertices recomputes the quad that fits the video aspect inside a view.
 */
package io.vec.ngl.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;

public class MediaProfile {
    private boolean videoEnabled;

    private int frameRate;
    private int bitRate;
    private int width;
    private int height;
    private int iFrameInterval;
    private int rotation;
    private boolean mirrored;
    private boolean flipped;

    private boolean audioEnabled;
    private int audioSource;
    private int sampleRate;
    private int audioBitRate;
    private int channelConfig;
    private int channelCount;
    private int audioFormat;
    private int mode;
    private int minBufferSize;
    private boolean dataEnabled;
    private OnAudioPropertyChangeListener audioPropertyListener;
    private float[] textureCoords;
    private float[] vertexCoords;

    private int profileType;

    {
        // Default full quad: texture corners and clip-space vertices are listed in the same corner
        // order, so each vertex pairs with the texture coordinate at the same position.
        textureCoords = new float[]{
                0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f
        };

        vertexCoords = new float[]{
                -1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f
        };

        videoEnabled = true;
        mode = 0;
        frameRate = 30;
        // 8 × 1024 × 1024 = 8,388,608 bits per second by default.
        bitRate = 8 * 1024 * 1024;
        width = 1280;
        height = 720;
        iFrameInterval = 1;
        rotation = 0;
        mirrored = false;
        flipped = false;
        audioEnabled = true;
        audioSource = 0;
        sampleRate = 48000;
        audioBitRate = 64000;
        channelConfig = AudioFormat.CHANNEL_IN_MONO;
        channelCount = 2;
        audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        // Computed from the defaults; setAudioSource and fromCamcorder recompute it after changing
        // the inputs.
        minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        dataEnabled = false;

        profileType = 0;
    }

    private MediaProfile() {
    }

    public float[] getTextureCoords() {
        return textureCoords;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public float[] getVertexCoords() {
        return vertexCoords;
    }

    /**
     * Scales the quad so the video aspect fits the view; ratio compares video aspect to view
     * aspect. For a 1280 × 720 profile in a 1080 × 1920 view it is about 3.16, so x spans ±0.316
     * at full height. In a 2400 × 1080 view it is 0.8, so the quad has full width and y spans
     * ±0.8.
     */
    public void updateVertices(int width, int height) {
        float ratio = ((float) (this.width * height)) / (this.height * width);
        float left, top, w, h;
        if (ratio > 1) {
            left = -1 / ratio;
            w = 2 / ratio;
            h = 2;
            top = -1;
        } else {
            left = -1;
            w = 2;
            h = 2 * ratio;
            top = -ratio;
        }
        vertexCoords = new float[]{
                left, top, left + w, top, left, top + h, left + w, top + h
        };
    }

    public void setDataEnabled(boolean dataEnabled) {
        this.dataEnabled = dataEnabled;
    }

    public void setVideoParams(boolean videoEnabled, int mode,
                               int height, int bitRate,
                               boolean mirrored) {
        this.videoEnabled = videoEnabled;
        // Disabling video forces mode 1.
        this.mode = this.videoEnabled ? mode : 1;

        // Maps the height to a preset width; any other height keeps the previous size.
        if (height == 240) {
            this.width = 416;
            this.height = 240;
        } else if (height == 320) {
            this.width = 576;
            this.height = 320;
        } else if (height == 480) {
            this.width = 864;
            this.height = 480;
        } else if (height == 640) {
            this.width = 1136;
            this.height = 640;
        } else if (height == 720) {
            this.width = 1280;
            this.height = 720;
        } else if (height == 1080) {
            this.width = 1920;
            this.height = 1080;
        }
        this.frameRate = 30;
        // The bitRate argument is scaled by 1024, so 2000 becomes 2,048,000.
        this.bitRate = bitRate * 1024;
        this.mirrored = mirrored;

        // Profile type 104 caps the bit rate at 1000 × 1024 for heights of 480 or more and 800 ×
        // 1024 below; the test uses the height argument, not the mapped field.
        if (profileType == 104) {

            if (height >= 480) {
                if (this.bitRate >= 1000 * 1024) {
                    this.bitRate = 1000 * 1024;
                }
            } else {
                if (this.bitRate >= 800 * 1024) {
                    this.bitRate = 800 * 1024;
                }
            }
        }

        // software encoder should not use too hight resolution
        if (this.mode == 1) {
            // Mode 1 limits the size to 864 × 480 and the bit rate to 4096 × 1024 = 4,194,304.
            if (height >= 480) {
                this.width = 864;
                this.height = 480;
            }
            if (this.bitRate >= 4096 * 1024) {
                this.bitRate = 4096 * 1024;
            }
        }
    }

    public void setAudioSource(int source) {
        // A source of 0 disables audio. Remote submix records stereo at 48 kHz and 128 kbps, and
        // any other source mono at 44.1 kHz and 64 kbps.
        this.audioEnabled = (source != 0);
        this.audioSource = source;

        if (audioSource == MediaRecorder.AudioSource.REMOTE_SUBMIX) {
            channelCount = 2;
            sampleRate = 48000;
        } else {
            channelCount = 1;
            sampleRate = 44100;
        }

        if (channelCount == 2) {
            audioBitRate = 128000;
            channelConfig = AudioFormat.CHANNEL_IN_STEREO;
        } else {
            audioBitRate = 64000;
            channelConfig = AudioFormat.CHANNEL_IN_MONO;
        }

        minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);

        // Type 104 forces 64 kbps; type 102 disables audio and resets the source to DEFAULT after
        // the buffer size was computed.
        if (profileType == 104) {
            audioBitRate = 64000;
        } else if (profileType == 102) {
            this.audioSource = MediaRecorder.AudioSource.DEFAULT;
            audioEnabled = false;
        }

        if (audioPropertyListener != null) {
            audioPropertyListener.onAudioPropertyChanged(this);
        }
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    public int getMode() {
        return mode;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public int getBitRate() {
        return bitRate;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getIFrameInterval() {
        return iFrameInterval;
    }

    public int getRotation() {
        return rotation;
    }

    public boolean isMirrored() {
        return mirrored;
    }

    public boolean isFlipped() {
        return flipped;
    }

    public boolean isAudioEnabled() {
        return audioEnabled;
    }

    public int getAudioSource() {
        return audioSource;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getAudioBitRate() {
        return audioBitRate;
    }

    public int getChannelConfig() {
        return channelConfig;
    }

    public int getAudioFormat() {
        return audioFormat;
    }

    public int getMinBufferSize() {
        return minBufferSize;
    }

    public boolean isDataEnabled() {
        return dataEnabled;
    }

    public int getProfileType() {
        return profileType;
    }

    public void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }

    public static MediaProfile create(int type) {
        MediaProfile m = new MediaProfile();
        m.profileType = type;
        return m;
    }

    public static MediaProfile fromCamcorder() {
        MediaProfile m = new MediaProfile();
        // Video and audio fields come from the platform's 720p camcorder profile; profile type
        // stays 0 and the audio format keeps the 16-bit PCM default.
        CamcorderProfile p = CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
        m.frameRate = p.videoFrameRate;
        m.width = p.videoFrameWidth;
        m.height = p.videoFrameHeight;
        m.bitRate = p.videoBitRate;
        m.audioSource = MediaRecorder.AudioSource.CAMCORDER;
        m.audioBitRate = p.audioBitRate;
        m.channelCount = p.audioChannels;
        m.channelConfig = m.channelCount == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        m.sampleRate = p.audioSampleRate;
        m.minBufferSize = AudioRecord.getMinBufferSize(m.sampleRate, m.channelConfig, m.audioFormat);
        return m;
    }

    public interface OnAudioPropertyChangeListener {
        void onAudioPropertyChanged(MediaProfile profile);
    }
}
