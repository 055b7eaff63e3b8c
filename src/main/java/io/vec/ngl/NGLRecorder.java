/*
 * Records the frames drawn into it to a file through a MediaMuxer built from a MediaProfile. start
 * checks that a profile and output path were set, prepares the muxer and calls setupPipeline.
 * setupPipeline takes the muxer's program and either registers the muxer's Surface with the
 * NGLContext or, when there is none, creates fallbackImage to hand frames to the muxer. drawImage
 * renders each frame through whichever of those two paths was set up. stop pauses the muxer and
 * frees the pipeline, resume restarts both, and cancel releases the muxer.
 */
package io.vec.ngl;

import android.view.Surface;

import io.vec.ngl.media.MediaImpl;
import io.vec.ngl.media.MediaMuxer;
import io.vec.ngl.media.MediaProfile;
import io.vec.util.LogUtil;

import java.util.Map;

public class NGLRecorder extends NGLTarget {
    private boolean recording;
    private MediaMuxer muxer;
    private MediaProfile profile;
    private MediaImpl.Listener listener;
    private String outputPath;
    private Map<String, String> metadata;
    private NGLContext context;
    private NGLProgram program;
    private NGLImage fallbackImage;
    /**
     * Id returned by context.createSurface, or -1 when frames go through fallbackImage.
     */
    private int surfaceId;

    public NGLRecorder(NGLContext context) {
        super(context);
        this.context = context;
    }

    private void checkConfig() {
        if (profile == null)
            throw new RuntimeException("No profile defined!");

        if (outputPath == null)
            throw new RuntimeException("No output file defined!");
    }

    private void setupPipeline() {
        program = muxer.getProgram();

        // Coordinates and viewport come from the profile, so the recorded size follows the
        // profile, not the incoming frame.
        program.setAttribute("a_texcoord", profile.getTextureCoords(), 2);
        program.setAttribute("a_position", profile.getVertexCoords(), 2);
        program.setViewport(0, 0, profile.getWidth(), profile.getHeight());

        Surface surface = muxer.getSurface();

        if (surface != null) {
            surfaceId = context.createSurface(surface);
        } else {
            // no encoder surface: render into an image handed to the muxer
            surfaceId = -1;
            fallbackImage = new NGLImage(0, profile.getWidth(), profile.getHeight(), 1, 1);
        }
    }

    private void releaseResources() {
        if (program != null) {
            program.release();
            program = null;
        }

        if (fallbackImage != null) {
            fallbackImage.release();
            fallbackImage = null;
        }

        if (surfaceId >= 0) {

            context.releaseSurface(surfaceId);
            surfaceId = -1;
        }
    }

    @Override
    public synchronized void drawImage(NGLImage srcImage) {
        if (recording) {
            // With a surface, the frame is drawn into it with a null target after making it
            // current. Without one, it is drawn into fallbackImage, which carries the source
            // timestamp to writeFrame.
            if (surfaceId >= 0) {
                context.makeCurrent(surfaceId);
                program.activateImage(srcImage);
                program.render(null);
                context.setPresentationTime(srcImage.getTimestamp());
                context.swapBuffers();
            } else {
                program.activateImage(srcImage);
                program.render(fallbackImage);
                fallbackImage.setTimestamp(srcImage.getTimestamp());
                muxer.writeFrame(fallbackImage);
            }
        }
    }

    public void setListener(MediaImpl.Listener listener) {
        this.listener = listener;
    }

    public void setProfile(MediaProfile profile) {
        this.profile = profile;
    }

    public void setOutput(String path, Map<String, String> metadata) {
        outputPath = path;
        this.metadata = metadata;
    }

    public void writeData(byte[] data) {
        if (recording) {
            // Data arriving while not recording is dropped.
            muxer.writeDataFrame(data);
        }
    }

    public boolean start() {
        try {
            checkConfig();
            muxer = new MediaMuxer(profile);
            muxer.setListener(listener);
            muxer.setOutput(outputPath, metadata);
            muxer.prepare();

            setupPipeline();

            // recording is set only after every step succeeds. On any exception the muxer is
            // released and start returns false.
            recording = true;
        } catch (Exception e) {
            LogUtil.log("NGLRecorder", e);

            if (muxer != null) {
                muxer.release();
                muxer = null;
            }
        }

        return recording;
    }

    public synchronized void stop() {
        recording = false;
        // The muxer is paused, not released, so resume can carry on with it; the program and
        // surface are freed here and rebuilt by resume.
        muxer.pause();
        releaseResources();
    }

    /**
     * Like start, returns whether it records: on failure the muxer is dropped and recording stays
     * false.
     */
    public synchronized boolean resume() {
        try {
            muxer.resume();
        } catch (Exception e) {
            e.printStackTrace();

            if (muxer != null) {
                muxer.release();
                muxer = null;
            }
            return false;
        }

        // Rebuilds the program and surface that stop released.
        setupPipeline();
        recording = true;
        return recording;
    }

    /**
     * Unlike stop, this releases the muxer, whether recording or paused by stop, and returns true
     * afterwards.
     */
    public synchronized boolean cancel() {
        if (muxer != null) {
            recording = false;
            muxer.release();
            releaseResources();
        }

        return !recording;
    }
}
