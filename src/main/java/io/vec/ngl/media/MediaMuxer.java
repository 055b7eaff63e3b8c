/*
 * Drives one recording session around a MediaImpl. prepare creates it from the profile and output
 * settings; startThreads then opens audio capture, adds the data and audio tracks, configures the
 * AVC video encoder and starts a LoopThread. With a hardware encoder, the loop thread alternately
 * copies captured audio into the muxer and drains encoded video, adding the video track and
 * starting the muxer once every enabled track exists. In software mode, frames are downloaded as
 * YUV and written directly. The started flag gates all writes, stopRequested ends the loop, and
 * pause, resume and release tear down or rebuild the threads, keeping track numbers until release
 * resets them.
 */
package io.vec.ngl.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import io.vec.ngl.NGLImage;
import io.vec.ngl.NGLProgram;
import io.vec.util.LogUtil;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Map;

public class MediaMuxer {
    MediaProfile profile;
    MediaEncoder encoder;
    private String outputPath;

    private Map<String, String> metadata;
    private MediaImpl muxer;
    private MediaImpl.Listener listener;

    private Surface surface;
    private MediaFormat videoFormat;
    private ByteBuffer videoBuffer;
    private MediaCodec.BufferInfo videoInfo;
    private MediaFormat audioFormat;
    private ByteBuffer audioBuffer;
    private MediaCodec.BufferInfo audioInfo;
    private RemixRecord remixRecord;
    private MediaFormat dataFormat;
    private ByteBuffer dataBuffer;
    private MediaCodec.BufferInfo dataInfo;

    /**
     * A negative value means the track has not been added yet. Using distinct values keeps unadded
     * tracks from comparing equal, since drainEncoder recognises video by trackNumber ==
     * videoTrack. release restores these values.
     */
    int videoTrack = -1;
    private int audioTrack = -2;
    private int dataTrack = -3;

    private boolean started = false;
    /**
     * Written by the caller in startThreads and stopThreads and polled by LoopThread, hence
     * volatile.
     */
    volatile boolean stopRequested;
    /**
     * True when the profile's mode is 1; video then bypasses drainEncoder and goes through
     * writeImage.
     */
    boolean softwareEncoder;
    private LoopThread loopThread;

    public MediaMuxer(MediaProfile profile) {

        if (!profile.isAudioEnabled() && !profile.isVideoEnabled()) {
            throw new RuntimeException("At least one audio or video stream needed!");
        }

        this.profile = profile;
        this.softwareEncoder = this.profile.getMode() == 1;
    }

    /**
     * Pulls ready output from the encoder. trackNumber is videoTrack as read by the caller, so it
     * is negative until the video track is added, and this call updates its local copy once it
     * adds the track. Returns at end of stream, or breaks when no output is ready.
     */
    final void drainEncoder(MediaEncoder encoder, int trackNumber, boolean endOfStream) {
        LogUtil.verbose("MediaMuxer", "drainEncoder(" + endOfStream + ") " + trackNumber);

        if (encoder == null || !encoder.isCreated()) {
            return;
        }

        // In software mode video frames are written by writeImage, so there is no encoder output
        // to drain.
        if (softwareEncoder && trackNumber == videoTrack) {
            LogUtil.info("MediaMuxer", "Using software encoder!");
            return;
        }

        if (endOfStream) {
            if (trackNumber == videoTrack) {
                LogUtil.debug("MediaMuxer", "Send EOS to encoder");
                encoder.signalEndOfStream();
            }
        }

        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        ByteBuffer[] outputBuffers = encoder.getOutputBuffers();
        int encoderOutputBuffer;

        int count = 0;

        while (true) {
            // Waits up to 10000 microseconds, that is 10 ms, for each output buffer.
            encoderOutputBuffer = encoder.dequeueOutputBuffer(bufferInfo, 10000);

            if (encoderOutputBuffer == MediaCodec.INFO_TRY_AGAIN_LATER) {
                LogUtil.verbose("MediaMuxer", "INFO_TRY_AGAIN_LATER");
                // Without end of stream an empty queue ends the call. While waiting for end of
                // stream, count allows 65 retries and breaks on the 66th, roughly 0.66 s of 10 ms
                // waits.
                if (!endOfStream) {
                    break;
                }

                LogUtil.verbose("MediaMuxer", "Spinning for EOS...");

                if (count++ > 64) {
                    LogUtil.error("MediaMuxer", "Poor MediaCodec implementation, can't reach EOS!");
                    break;
                }

                continue;
            }

            // The array is fetched again so later getOutputBuffer calls index the current set of
            // buffers.
            if (encoder.isOutputBuffersChanged(encoderOutputBuffer)) {
                LogUtil.debug("MediaMuxer", "INFO_OUTPUT_BUFFERS_CHANGED");
                outputBuffers = encoder.getOutputBuffers();
                continue;
            }

            if (encoderOutputBuffer == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat newFormat = encoder.getOutputFormat();
                LogUtil.debug("MediaMuxer", "INFO_OUTPUT_FORMAT_CHANGED: " + newFormat);
                // Adds the video track on the first format change. Because this path needs
                // trackNumber == videoTrack, softwareEncoder is false here, so MediaImpl passes a
                // bit rate of 0.
                if (trackNumber == videoTrack && videoTrack < 0) {
                    videoFormat = newFormat;
                    videoTrack = muxer.addTrack(videoFormat, softwareEncoder);
                    trackNumber = videoTrack;
                }
                // Reduces to (audio enabled and audioTrack < 0) or videoTrack < 0, so the start is
                // deferred until every expected track exists.
                if (profile.isAudioEnabled() && (!profile.isAudioEnabled() || audioTrack < 0) || videoTrack < 0) {
                    continue;
                }
                if (!started) {
                    muxer.start();
                    started = true;
                }
                continue;
            }

            if (encoderOutputBuffer < 0) {
                LogUtil.error("MediaMuxer", "Unexpected result from dequeueOutputBuffer: "
                        + encoderOutputBuffer);
                continue;
            }

            LogUtil.verbose("MediaMuxer", "GOT DATA offset: %d, size: %d, trackIndex: %d, video: %d, audio: %d",
                    bufferInfo.offset, bufferInfo.size, trackNumber, videoTrack, audioTrack);

            ByteBuffer encodedData = encoder.getOutputBuffer(encoderOutputBuffer, outputBuffers);

            if (encodedData == null) {
                throw new RuntimeException("encoderOutputBuffer " + encoderOutputBuffer + " was null");
            }

            ((Buffer) encodedData).position(bufferInfo.offset);
            ((Buffer) encodedData).limit(bufferInfo.offset + bufferInfo.size);

            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                LogUtil.debug("MediaMuxer", "BUFFER_FLAG_CODEC_CONFIG");
                // Used when no format change arrived before the codec-config buffer. The bytes are
                // split in half as csd-0 and csd-1, so 31 bytes give 15 and 16, and the video
                // track is added with constantBitRate false.
                if (trackNumber == videoTrack && videoTrack < 0) {
                    int size0 = bufferInfo.size / 2;
                    int size1 = bufferInfo.size - size0;
                    byte[] csd0 = new byte[size0];
                    byte[] csd1 = new byte[size1];
                    encodedData.get(csd0, 0, size0);
                    encodedData.get(csd1, 0, size1);
                    videoFormat.setByteBuffer("csd-0", ByteBuffer.wrap(csd0));
                    videoFormat.setByteBuffer("csd-1", ByteBuffer.wrap(csd1));
                    videoTrack = muxer.addTrack(videoFormat, false);
                    trackNumber = videoTrack;
                }
                // Starts the muxer when audio is disabled or already added and video has a track;
                // started prevents a second start.
                if (!profile.isAudioEnabled() || profile.isAudioEnabled() && audioTrack >= 0) {
                    if (videoTrack >= 0 && !started) {
                        muxer.start();
                        started = true;
                    }
                }
            } else if (bufferInfo.size != 0 && started) {
                muxer.writeFrame(trackNumber, encodedData, bufferInfo);
                LogUtil.verbose("MediaMuxer", "sent " + bufferInfo.size + " bytes to muxer");
            }

            // Every dequeued buffer goes back to the encoder, whether written or not.
            encoder.releaseOutputBuffer(encoderOutputBuffer, false);

            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                if (!endOfStream) {
                    LogUtil.error("MediaMuxer", "Poor MediaCodec implementation, reached EOS unexpectedly!");
                } else {
                    LogUtil.debug("MediaMuxer", "EOS reached!");
                }

                return;
            }
        }
    }

    /**
     * Software-mode path: downloads the image as YUV420 planar into a direct buffer and writes it
     * as one video frame. The buffer holds width × height × 3 / 2 bytes, 1,382,400 for 1280 × 720,
     * and is allocated once and reused. The timestamp is divided by 1000 to give
     * presentationTimeUs; flags are 0, so the frame reaches native code with sync false.
     */
    private void writeImage(NGLImage source) {
        if (!profile.isVideoEnabled()) {
            return;
        }

        if (!started) {
            return;
        }

        if (videoBuffer == null) {
            videoBuffer = ByteBuffer.allocateDirect(profile.getWidth() * profile.getHeight() * 3 / 2);
            videoInfo = new MediaCodec.BufferInfo();
        }
        ((Buffer) videoBuffer).clear();
        source.download(videoBuffer, -1, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
        videoInfo.set(videoBuffer.position(), videoBuffer.limit(),
                source.getTimestamp() / 1000, 0);
        muxer.writeFrame(videoTrack, videoBuffer, videoInfo);
    }

    /**
     * Allocates a new direct buffer on each call. After put, clear resets position to 0 and limit
     * is set to the data length, so the whole array is framed. The timestamp is System.nanoTime in
     * microseconds.
     */
    private void writeData(byte[] data) {
        if (!profile.isDataEnabled()) {
            return;
        }
        if (!started) {
            return;
        }
        dataBuffer = ByteBuffer.allocateDirect(data.length);
        dataInfo = new MediaCodec.BufferInfo();
        long pts = System.nanoTime() / 1000;
        dataBuffer.put(data);
        ((Buffer) dataBuffer).clear();
        ((Buffer) dataBuffer).limit(data.length);
        dataInfo.set(dataBuffer.position(), dataBuffer.limit(),
                pts, 0);
        muxer.writeFrame(dataTrack, dataBuffer, dataInfo);
    }

    /**
     * Order matters. setupAudio reads channel values from remixRecord, so recording is set up
     * first. Data comes before audio, and video last, because setupAudio or setupVideo may start
     * the muxer, and every track must be added before that.
     */
    private void startThreads() throws IOException {
        stopRequested = false;
        setupRecord();
        setupData();
        setupAudio();
        setupVideo();

        loopThread = new LoopThread();
        loopThread.start();
    }

    /**
     * Joining first lets the loop thread finish its end-of-stream drain before the encoder and
     * recorder are stopped; loopThread is null if the threads never started.
     */
    private void stopThreads() {
        stopRequested = true;
        try {
            if (loopThread != null) {
                loopThread.join();
            }
        } catch (Exception e) {
            LogUtil.logException("MediaMuxer", e);
        }
        releaseVideo();
        releaseRecord();
    }

    private void setupVideo() throws IOException {
        if (!profile.isVideoEnabled()) {
            return;
        }

        videoFormat = MediaFormat.createVideoFormat("video/avc", profile.getWidth(), profile.getHeight());
        videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, profile.getBitRate());
        videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, profile.getFrameRate());
        videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, profile.getIFrameInterval());

        encoder = MediaEncoder.create("video/avc", softwareEncoder);
        encoder.setConstantBitrate(profile.isFlipped());
        encoder.configure(videoFormat);
        // The encoder's input surface is kept so getSurface can return it.
        surface = encoder.getInputSurface();
        encoder.start();
        // drainEncoder never adds a software video track, so it is added here with constantBitRate
        // true and the muxer started; the data and audio tracks were added earlier in
        // startThreads. On resume videoTrack is already set, so neither step repeats.
        if (softwareEncoder && videoTrack < 0) {
            videoTrack = muxer.addTrack(videoFormat, true);
            muxer.start();
            started = true;
        }
    }

    private void releaseVideo() {
        if (encoder != null) {
            encoder.stop();
            encoder.release();
            encoder = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    private void setupAudio() {
        if (!profile.isAudioEnabled()) {
            return;
        }

        // The channel count comes from remixRecord, so setupRecord must run first.
        audioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, profile.getSampleRate(), remixRecord.getChannelCount());
        audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, profile.getAudioBitRate());

        // Added once per session; release restores audioTrack to -2.
        if (audioTrack < 0) {
            audioTrack = muxer.addTrack(audioFormat, true);
        }
        // Without video no encoder event will start the muxer, so audio-only sessions start it
        // here.
        if (!profile.isVideoEnabled()) {
            muxer.start();
            started = true;
        }
    }

    private void setupRecord() {
        if (!profile.isAudioEnabled()) {
            return;
        }

        remixRecord = new RemixRecord(profile.getAudioSource(), profile.getSampleRate(),
                profile.getChannelConfig(), profile.getAudioFormat(), profile.getMinBufferSize());
        remixRecord.start();
    }

    private void releaseRecord() {
        if (remixRecord != null) {
            remixRecord.stop();
            remixRecord.release();
            remixRecord = null;
        }
    }

    private void setupData() {
        if (profile.isDataEnabled()) {
            dataFormat = new MediaFormat();
            dataFormat.setString(MediaFormat.KEY_MIME, "text/shou");
            if (dataTrack < 0) {
                dataTrack = muxer.addTrack(dataFormat, false);
            }
        }
    }

    /**
     * Called on each LoopThread pass. The buffer size comes from the native muxer and the buffer
     * is allocated once. The timestamp is taken before the read; a read that returns 0 or a
     * negative value writes nothing.
     */
    final void pumpAudio() {
        if (!profile.isAudioEnabled()) {
            return;
        }

        if (!started) {
            return;
        }
        if (audioBuffer == null) {
            audioBuffer = ByteBuffer.allocateDirect(muxer.getAudioBufferSize());
            audioInfo = new MediaCodec.BufferInfo();
        }
        ((Buffer) audioBuffer).clear();
        long pts = System.nanoTime() / 1000;
        int bytesRead = remixRecord.read(audioBuffer, audioBuffer.remaining());
        if (bytesRead > 0) {
            ((Buffer) audioBuffer).limit(bytesRead);
            audioInfo.set(audioBuffer.position(), audioBuffer.limit(),
                    pts, 0);
            muxer.writeFrame(audioTrack, audioBuffer, audioInfo);
        }
    }

    public NGLProgram getProgram() {
        // Uses encoder, which setupVideo creates, so with video enabled this must follow prepare.
        return profile.isVideoEnabled() ? encoder.createProgram(profile.isMirrored()) : new NGLProgram(null, null);
    }

    public void writeFrame(NGLImage source) {
        if (profile.isVideoEnabled()) {
            if (softwareEncoder) {
                writeImage(source);
            } else {
                encoder.encodeImage(source);
            }
        }
    }

    /**
     * Stored and handed to the MediaImpl in prepare, so it takes effect only if set before
     * prepare, as with setOutput.
     */
    public void setListener(MediaImpl.Listener listener) {
        this.listener = listener;
    }

    public void setOutput(String path, Map<String, String> metadata) {
        this.outputPath = path;
        this.metadata = metadata;
    }

    public void writeDataFrame(byte[] data) {
        if (this.profile.isDataEnabled()) {
            this.writeData(data);
        }
    }

    public Surface getSurface() {
        return surface;
    }

    public void prepare() throws IOException {
        this.muxer = new MediaImpl(profile.getProfileType(), outputPath, metadata, profile.getBitRate());
        this.muxer.setListener(listener);

        startThreads();
    }

    /**
     * stopThreads releases the encoder and recorder. started stays true and track numbers are
     * kept, so resume rebuilds them without adding tracks again.
     */
    public void pause() {
        stopThreads();
        muxer.pause();
    }

    public void resume() throws IOException {

        startThreads();

        muxer.resume();
    }

    /**
     * Stops the muxer only if it was started, then releases it and restores the initial distinct
     * track values so a later prepare adds tracks again.
     */
    public void release() {
        stopThreads();
        if (muxer != null) {
            if (started) {
                started = false;
                muxer.stop();
            }
            muxer.release();
            muxer = null;
        }
        videoTrack = -1;
        audioTrack = -2;
        dataTrack = -3;
    }

    private class LoopThread extends Thread {
        @Override
        public void run() {
            // Without audio, the software encoder writes video directly and nothing is left to pump
            if (!profile.isAudioEnabled() && softwareEncoder) {
                return;
            }
            // Each pass does one audio read and drains whatever video is ready; after stop is
            // requested, one final drain sends end of stream.
            while (!stopRequested) {
                pumpAudio();
                drainEncoder(encoder, videoTrack, false);
            }
            drainEncoder(encoder, videoTrack, true);
        }
    }
}
