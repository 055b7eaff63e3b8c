/*
 * Drives a camera preview and recording pipeline from a single HandlerThread. prepare creates the
 * thread, and on it builds the GL context, the camera source, the view renderer and the recorder,
 * then starts a frame loop that posts itself again. record, pause and release only post work to
 * that thread, so all GL objects are touched by one thread and the calls take effect in the order
 * they were made. The setters must come before prepare, because the posted setup reads preview,
 * outputPath, metadata and profile when it runs.
 */
package io.vec.ngl;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import io.vec.ngl.media.MediaProfile;
import io.vec.util.LogUtil;

import java.io.IOException;
import java.util.Map;

/**
 * Shows the camera on an NGLView and records it to a file while recording is on. prepare starts
 * preview and recording; pause and record switch recording off and on; release ends both. All GL
 * work runs on one thread, a frame per 1/frameRate second.
 */
@SuppressWarnings("deprecation")
public class NGLCameraWorker {
    /**
     * Created lazily under the class lock; every caller shares one worker, and so one camera.
     */
    private static NGLCameraWorker instance;

    private NGLView preview;
    private String outputPath;
    private Map<String, String> metadata;
    private MediaProfile profile;

    private HandlerThread thread;
    private Handler handler;
    private NGLContext glContext;
    private CameraSource source;
    private NGLRenderer renderer;
    private NGLRecorder recorder;
    private boolean prepared;  // camera and preview running
    /**
     * True while the recorder is taking frames; changed only on the worker thread.
     */
    private boolean recording;

    private NGLCameraWorker() {
    }

    public static synchronized NGLCameraWorker getInstance() {
        if (instance == null) {
            instance = new NGLCameraWorker();
        }
        return instance;
    }

    public void setPreview(NGLView preview) {
        this.preview = preview;
    }

    public void setOutputFile(String path, Map<String, String> metadata) {
        this.outputPath = path;
        this.metadata = metadata;
    }

    public void setProfile(MediaProfile profile) {
        this.profile = profile;
    }

    private final Runnable drawFrame = new Runnable() {
        @Override
        public void run() {
            // Returns without posting itself again, which is how the loop ends once release clears
            // prepared.
            if (!prepared) {
                return;
            }
            // The next run is timed from the start of this one, e.g. 30 fps gives 1000/30 = 33 ms,
            // so drawing time doesn't lengthen the period; the profile's frame rate must be above
            // 0.
            long next = SystemClock.uptimeMillis() + 1000 / profile.getFrameRate();

            NGLImage image = source.nextImage();
            // A null image means there is no image to show yet; nothing is drawn, but the loop
            // still reschedules.
            if (image != null) {
                renderer.drawImage(image);
                // The recorder gets every image whenever one exists; the recording flag is not
                // checked here.
                if (recorder != null) {
                    recorder.drawImage(image);
                }
            }
            // postAtTime uses the same uptime clock read above, so next is an absolute deadline.
            handler.postAtTime(this, next);
        }
    };

    public void prepare() {
        thread = new HandlerThread("NGLCameraWorker");
        thread.start();
        // The handler is bound to the new thread's looper, so everything posted below runs there,
        // one task at a time.
        handler = new Handler(thread.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    glContext = new NGLContext();
                    source = new CameraSource(glContext);
                    if (!source.start()) {
                        throw new NGLException("Camera not ready");
                    }
                    renderer = new NGLRenderer(glContext);
                    renderer.setView(preview);
                    renderer.start();
                } catch (RuntimeException e) {
                    LogUtil.log("NGLCameraWorker", e);
                    return;
                }

                // Set before the first post, so drawFrame's guard lets it through.
                prepared = true;
                handler.post(drawFrame);

                // Without a recorder the preview still runs.
                recorder = new NGLRecorder(glContext);
                recorder.setProfile(profile);
                recorder.setOutput(outputPath, metadata);
                // start reports whether recording began; on false the recorder is dropped, and
                // record and pause then do nothing, since both check for a recorder.
                recording = recorder.start();
                if (!recording) {
                    recorder = null;
                }
            }
        });
    }

    public void record() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Resumes only when paused; recording takes resume's result, so a failed resume
                // stays paused.
                if (recorder != null && !recording) {
                    recording = recorder.resume();
                }
            }
        });
    }

    public void pause() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Stops only while recording, so a second pause does nothing.
                if (recorder != null && recording) {
                    recorder.stop();
                    recording = false;
                }
            }
        });
    }

    /**
     * Finishes the file and frees the camera and the preview; prepare may follow again.
     */
    public void release() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The recorder goes first, then the renderer and the camera, and last the
                    // context they all draw with.
                    if (recorder != null) {
                        recorder.cancel();
                    }
                    if (renderer != null) {
                        renderer.stop();
                    }
                    if (source != null) {
                        source.stop();
                    }
                    if (glContext != null) {
                        glContext.release();
                    }
                } catch (RuntimeException e) {
                    // A failure in one release skips the rest, but the fields are still cleared
                    // below, so a later prepare starts from nothing.
                    LogUtil.log("NGLCameraWorker", e);
                }
                prepared = false;
                recording = false;
                recorder = null;
                renderer = null;
                source = null;
                glContext = null;
                // quit ends the looper after this task, so anything posted later never runs;
                // prepare makes a new thread and handler.
                thread.quit();
            }
        });
    }

    /**
     * The back camera's preview on an external texture, rendered into outputImage for each new
     * frame.
     */
    private static class CameraSource extends NGLSource implements SurfaceTexture.OnFrameAvailableListener {
        private Camera camera;
        private NGLProgram program;
        private NGLImage sourceImage;
        private NGLImage outputImage;
        private SurfaceTexture surfaceTexture;
        /**
         * Filled for each frame with the SurfaceTexture's transform, which the shader applies to
         * texture coordinates through u_st_matrix.
         */
        private float[] textureMatrix = new float[16];
        /**
         * Set by onFrameAvailable, which may run on another thread, and read on the GL thread,
         * hence volatile.
         */
        private volatile boolean frameAvailable;
        /**
         * 100,000,000 ns = 100 ms: how long nextImage waits with no camera frame before handing
         * out the last image again.
         */
        private static final long IDLE_NANOS = 100000000L;

        CameraSource(NGLContext context) {
            super(context);
        }

        @Override
        public boolean start() {
            super.start();

            // Camera.open returns the first back-facing camera, or null when there is none.
            camera = Camera.open();
            if (camera == null) {
                return false;
            }
            // The preview size sets both images and the viewport, so the output keeps the camera's
            // resolution.
            Camera.Size size = camera.getParameters().getPreviewSize();

            String vertexShader = "uniform mat4 u_st_matrix;\n" +
                    "attribute vec4 a_position;\n" +
                    "attribute vec4 a_texcoord;\n" +
                    "varying vec2 v_texcoord;\n" +
                    "void main() {\n" +
                    "  v_texcoord = (u_st_matrix * a_texcoord).xy;\n" +
                    "  gl_Position = a_position;\n" +
                    "}\n";
            String fragmentShader = "#extension GL_OES_EGL_image_external : require\n" +
                    "precision mediump float;\n" +
                    "uniform samplerExternalOES sampler_0;\n" +
                    "varying vec2 v_texcoord;\n" +
                    "void main() {\n" +
                    "  gl_FragColor = texture2D(sampler_0, v_texcoord);\n" +
                    "}\n";
            program = new NGLProgram(vertexShader, fragmentShader);
            program.setViewport(0, 0, size.width, size.height);

            // sourceImage holds the texture the SurfaceTexture fills; outputImage receives the
            // rendered copy that nextImage hands out.
            sourceImage = new NGLImage(2, size.width, size.height, 1, 0);
            sourceImage.bindSampler("sampler_0");
            outputImage = new NGLImage(0, size.width, size.height, 1, 0);
            outputImage.bindSampler("sampler_0");
            // the camera's first frame is awaited for a while before the blank image stands in
            outputImage.setTimestamp(System.nanoTime());

            // The SurfaceTexture writes camera frames into sourceImage's texture, so that image
            // must exist first.
            surfaceTexture = new SurfaceTexture(sourceImage.getTextureId());
            surfaceTexture.setOnFrameAvailableListener(this);
            try {
                camera.setPreviewTexture(surfaceTexture);
            } catch (IOException e) {
                LogUtil.log("NGLCameraWorker", e);
                // stop frees the camera and whatever was made so far; the fields it nulls make
                // sure each piece is released only once.
                stop();
                return false;
            }
            camera.startPreview();
            return true;
        }

        @Override
        public boolean stop() {
            super.stop();

            if (camera != null) {
                camera.stopPreview();
                camera.release();
                camera = null;
            }
            if (surfaceTexture != null) {
                surfaceTexture.release();
                surfaceTexture = null;
            }
            if (sourceImage != null) {
                sourceImage.release();
                sourceImage = null;
            }
            if (outputImage != null) {
                outputImage.release();
                outputImage = null;
            }
            if (program != null) {
                program.release();
                program = null;
            }
            return true;
        }

        @Override
        public NGLImage nextImage() {
            if (!frameAvailable) {
                // no new frame for a while: hand out the last image again, as NGLMediaProjection
                // does, so the recording keeps its frames
                if (System.nanoTime() - outputImage.getTimestamp() < IDLE_NANOS) {
                    return null;
                }
                outputImage.setTimestamp(System.nanoTime());
                return outputImage;
            }
            // Cleared before updateTexImage, so a frame that arrives during the render sets it
            // again and is not lost.
            frameAvailable = false;
            outputImage.setTimestamp(System.nanoTime());

            // updateTexImage latches the newest camera frame into the texture and must run on the
            // thread whose GL context owns that texture.
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(textureMatrix);
            program.setUniform("u_st_matrix", textureMatrix);
            // Draws the external texture through the program into outputImage, which then holds an
            // ordinary copy of the camera frame.
            program.activateImage(sourceImage);
            program.render(outputImage);
            return outputImage;
        }

        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            frameAvailable = true;
        }
    }
}
