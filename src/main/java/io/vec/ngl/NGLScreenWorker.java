/*
 * Builds and drives a screen recording pipeline on its own HandlerThread. start posts setup, which
 * makes the GL context, overlay filter, source and recorder in that order, then starts a frame
 * loop that passes each source image through the filter into the recorder. Every later public call
 * only posts to that thread, and the running flag gates them all, so calls after teardown do
 * nothing. A GL failure, a muxer error or release runs teardown, which frees the pieces in reverse
 * order and quits the thread, and the outcome reaches the listener as a status code.
 */
package io.vec.ngl;

import android.content.Context;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import io.vec.ngl.media.MediaImpl;
import io.vec.ngl.media.MediaProfile;
import io.vec.util.LogUtil;

import java.util.Map;

import tv.shou.ngl.R;

/**
 * Records the screen: a source chosen by engine (2 the root daemon, 4 MediaProjection, 1000 no
 * picture), an overlay filter for blocking the screen, and a recorder writing to the output. All
 * of it runs on one GL thread, which draws a frame per 1/frameRate second. Progress goes to the
 * listener as (status, reason).
 */
public class NGLScreenWorker implements MediaImpl.Listener {
    private static final int STATUS_STOPPED = 0;
    private static final int STATUS_STARTED = 2;
    private static final int STATUS_STOP_FAILED = 3;
    private static final int STATUS_START_FAILED = 4;
    private static final int STATUS_ERROR_OCCURRED = 5;

    // reasons of STATUS_START_FAILED; STATUS_ERROR_OCCURRED passes the muxer's error on
    private static final int REASON_SOURCE_FAILED = 100;
    private static final int REASON_RECORDER_FAILED = 101;

    /**
     * Fixed at create and read by createSource, where any value other than 4 and 1000, such as 2,
     * gives the shared-memory daemon source.
     */
    private final int engine;
    private Context context;
    private MediaProjection projection;
    private NGLWorkerListener listener;
    private MediaProfile profile;
    private String outputUrl;
    private Map<String, String> headers;

    private HandlerThread thread;
    private Handler handler;
    private NGLContext glContext;
    private NGLSource source;
    private NGLOverlayFilter filter;
    private NGLRecorder recorder;
    /**
     * True from a successful setup until teardown; drawFrame, post, release and onError all check
     * it.
     */
    private boolean running;

    private NGLScreenWorker(int engine) {
        this.engine = engine;
    }

    public static NGLScreenWorker create(int engine) {
        return new NGLScreenWorker(engine);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setProjection(MediaProjection projection) {
        this.projection = projection;
    }

    public void setListener(NGLWorkerListener listener) {
        this.listener = listener;
    }

    public void setProfile(MediaProfile profile) {
        this.profile = profile;
    }

    /**
     * A file path, or a URL the stream is sent to with these headers.
     */
    public void setOutput(String url, Map<String, String> headers) {
        this.outputUrl = url;
        this.headers = headers;
    }

    private void notifyStatus(int status, int reason) {
        LogUtil.debug("NGLScreenWorker", "status: %d, reason: %d", status, reason);
        if (listener != null) {
            listener.onWorkerUpdate(status, reason);
        }
    }

    private NGLSource createSource() {
        switch (engine) {
            // Uses the MediaProjection from setProjection, which must be set before start.
            case 4:
                NGLMediaProjection mediaProjection = new NGLMediaProjection(glContext);
                mediaProjection.setContext(context);
                mediaProjection.setMediaProjection(projection);
                return mediaProjection;
            case 1000:
                return new NGLNullSource(glContext);
            default:
                return new NGLSHMScreen(glContext);
        }
    }

    private final Runnable drawFrame = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            // The deadline is taken before drawing, e.g. 25 fps gives 40 ms between frame starts.
            long next = SystemClock.uptimeMillis() + 1000 / profile.getFrameRate();

            try {
                NGLImage image = source.nextImage();
                // Null means there is no image to send; the loop skips drawing but keeps going.
                if (image != null) {
                    recorder.drawImage(filter.processImage(image));
                }
            } catch (RuntimeException e) {
                // fail tears down and reports, and the early return keeps the loop from posting
                // itself again.
                fail(e);
                return;
            }
            handler.postAtTime(this, next);
        }
    };

    /**
     * A GL step that threw: the recording ends.
     */
    private void fail(RuntimeException e) {
        LogUtil.log("NGLScreenWorker", e);
        // teardown runs first, so running is already false when the listener hears of the error.
        teardown();
        notifyStatus(STATUS_ERROR_OCCURRED, 0);
    }

    private void setup() {
        try {
            glContext = new NGLContext();
            filter = new NGLOverlayFilter(glContext);
            source = createSource();
            // MediaProjection builds its display here, before start
            source.setRotation(profile.getRotation());
            if (!source.start()) {
                throw new NGLException("Source not ready");
            }
        } catch (RuntimeException e) {
            LogUtil.log("NGLScreenWorker", e);
            // Every piece is null-checked in teardown, so it frees whatever was built before the
            // failure and quits the thread.
            teardown();
            notifyStatus(STATUS_START_FAILED, REASON_SOURCE_FAILED);
            return;
        }

        // The muxer is made on this thread, so its events arrive here too.
        recorder = new NGLRecorder(glContext);
        recorder.setListener(this);
        recorder.setProfile(profile);
        recorder.setOutput(outputUrl, headers);
        // A recorder that can't start ends the worker, with reason 101 to tell it apart from a
        // source failure (100).
        if (!recorder.start()) {
            teardown();
            notifyStatus(STATUS_START_FAILED, REASON_RECORDER_FAILED);
            return;
        }

        // running is set before STATUS_STARTED goes out, so posts made in reaction to that status
        // are accepted.
        running = true;
        notifyStatus(STATUS_STARTED, 0);
        handler.post(drawFrame);
    }

    /**
     * Releases what setup made, the recorder first so the output is finished, and ends the thread.
     * Returns false when a piece failed to release.
     */
    private boolean teardown() {
        boolean released = true;
        running = false;
        // Drops a pending frame, so nothing draws with pieces about to be released.
        handler.removeCallbacks(drawFrame);

        try {
            if (recorder != null) {
                // cancel's result starts the tally, source.stop's result is and-ed in, and an
                // exception anywhere makes it false.
                released = recorder.cancel();
                recorder = null;
            }
            if (filter != null) {
                // The filter is only disabled here, not released.
                filter.disable();
                filter = null;
            }
            if (source != null) {
                released &= source.stop();
                source = null;
            }
            if (glContext != null) {
                glContext.release();
                glContext = null;
            }
        } catch (RuntimeException e) {
            LogUtil.log("NGLScreenWorker", e);
            released = false;
        }

        // Quitting ends the looper after this task, so steps still queued from post, release or
        // onError never run.
        thread.quit();
        return released;
    }

    public void start() {
        thread = new HandlerThread("NGLScreenWorker");
        thread.start();
        handler = new Handler(thread.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                setup();
            }
        });
    }

    /**
     * Stops recording and frees everything; the listener then gets STATUS_STOPPED, or
     * STATUS_STOP_FAILED.
     */
    public void release() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // If setup failed or an error already tore down, nothing is reported again; the
                // listener got its status back then.
                if (running) {
                    notifyStatus(teardown() ? STATUS_STOPPED : STATUS_STOP_FAILED, 0);
                }
            }
        });
    }

    /**
     * Runs a step on the GL thread while recording; a step that throws ends the recording (a
     * screen that can't be blocked must not go out).
     */
    private void post(final Runnable step) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A step posted before setup finishes waits behind it in the queue, and is skipped
                // if setup failed.
                if (running) {
                    try {
                        step.run();
                    } catch (RuntimeException e) {
                        fail(e);
                    }
                }
            }
        });
    }

    public void setRotation(final float degrees) {
        post(new Runnable() {
            @Override
            public void run() {
                source.setRotation(degrees);
            }
        });
    }

    /**
     * Darkens the recorded screen and covers it with the logo, e.g. while an app that must not be
     * shown is in front; clearScreen ends it.
     */
    public void startBlur() {
        post(new Runnable() {
            @Override
            public void run() {
                // The overlay is sized to the profile's output size before its bitmap is loaded.
                filter.setSize(profile.getWidth(), profile.getHeight());
                filter.loadOverlayBitmap(context, R.drawable.shou_logo);
                filter.enable();
            }
        });
    }

    public void clearScreen() {
        post(new Runnable() {
            @Override
            public void run() {
                filter.disable();
            }
        });
    }

    /**
     * Writes data (e.g. the app in front) to the data track, if the profile has one.
     */
    public void sendData(final byte[] data) {
        post(new Runnable() {
            @Override
            public void run() {
                // The step keeps the caller's array reference until it runs, so changes made to
                // the array before then are seen.
                recorder.writeData(data);
            }
        });
    }

    @Override
    public void onInfo(MediaImpl muxer, int what, int extra) {
        // Info events are only logged.
        LogUtil.info("NGLScreenWorker", "muxer info: %d, %d", what, extra);
    }

    /**
     * The muxer can't go on (101 the server went away, 102 the network failed): the worker stops.
     */
    @Override
    public void onError(MediaImpl muxer, int what, int extra) {
        LogUtil.error("NGLScreenWorker", "muxer error: %d, %d", what, extra);
        // Checked so that an error arriving after release or fail neither tears down twice nor
        // reports again.
        if (running) {
            teardown();
            notifyStatus(STATUS_ERROR_OCCURRED, what);
        }
    }
}
