/*
 * Drives the two camera activities under Robolectric and checks what reaches the camera and the
 * recorded file. Each test builds the activity and hands its view a SurfaceTexture, as the system
 * would. It then moves time with steps, which sleeps for real so background threads can run and
 * advances the shadow clock so main-looper tasks fire. Touches go straight into onTouchEvent.
 * Results are read back from the file on external storage: its size, its count of video PES
 * packets from videoFrames, and whether isOpen still finds it among the process's open
 * descriptors. The camera is reached by reflection so its shadow can report previewing or
 * released.
 */
package com.zenmelix.shou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.zenmelix.shou.host.PhoneCamera;

import io.vec.ngl.NGLCameraWorker;
import io.vec.ngl.NGLView;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import tv.two33.android.R;

/** The two camera screens: FakeCamera's preview and VideoCamera's recording while touched. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    @Before
    public void givePhoneCameras() {
        // PhoneCamera.install runs before every test, so each test starts from the setup it makes
        // rather than from whatever the previous test left.
        PhoneCamera.install();
    }

    @Test
    public void fakeCameraPreviewsWhileItsSurfaceLasts() {
        ActivityController<FakeCamera> controller = Robolectric.buildActivity(FakeCamera.class).setup();
        SurfaceTexture surface = new SurfaceTexture(0);
        // Calling the listener by hand stands in for the TextureView getting its surface, and the
        // camera field is read only after this, once preview has started.
        controller.get().onSurfaceTextureAvailable(surface, 1280, 720);
        Camera camera = ReflectionHelpers.getField(controller.get(), "camera");
        assertTrue(shadowOf(camera).isPreviewing());

        // Under the TextureView listener contract, returning true lets the surface be released,
        // and the camera must be released by then as well.
        assertTrue(controller.get().onSurfaceTextureDestroyed(surface));
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void videoCameraRecordsWhileTouchedAndPausesOnRelease() throws Exception {
        ActivityController<VideoCamera> controller = preview();
        File file = new File(Environment.getExternalStorageDirectory(), "camera.ts");
        // The file must be empty before any touch, so every byte counted later comes from this
        // recording.
        assertEquals(0, file.length());

        long now = SystemClock.uptimeMillis();
        controller.get().onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // This holds the touch for about one second: fifty steps of 20 ms each, matching the 1000
        // ms gap between the down and up event times.
        steps(50);
        controller.get().onTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, 100, 100, 0));
        // A few more steps let the last frames be written before the size is taken.
        steps(5);
        long recorded = file.length();
        int frames = videoFrames(file);
        assertTrue("frames: " + frames, frames > 3);
        // Another 500 ms with no touch must add nothing, which shows that recording pauses on
        // release rather than only stopping on exit.
        steps(25);
        assertEquals(recorded, file.length());

        controller.pause().stop().destroy();
        steps(25);
        // The file must hold whole 188-byte MPEG-TS packets, so a partial packet left at close
        // fails here.
        assertEquals(0, file.length() % 188);
        assertEquals(frames, videoFrames(file));
        assertFalse(isOpen(file));
    }

    @Test
    public void videoCameraLetsTheCameraGoWhenOnlyTheSoftwareEncoderItSkipsIsLeft() throws Exception {
        ActivityController<VideoCamera> controller = preview();
        File file = new File(Environment.getExternalStorageDirectory(), "camera.ts");
        touch(controller);
        long recorded = file.length();
        assertTrue(recorded > 0);
        // The phone's encoder can't be had any more; only the software one the app skips is left.
        ShadowMediaCodecList.reset();
        // After the reset, only the named codec is registered, so the next touch finds no encoder
        // the app will use and the size must stay as it was.
        PhoneCamera.encoder("OMX.google.h264.encoder");
        touch(controller);
        assertEquals(recorded, file.length());
        leave(controller);

        // Opened again it shows the camera, records nothing and lets the camera go.
        controller = preview();
        touch(controller);
        leave(controller);
        // The reopened screen is left with an empty file that nothing holds open, so none of the
        // earlier recording remains.
        assertEquals(0, file.length());
        assertFalse(isOpen(file));
    }

    /**
     * Returns a VideoCamera already showing preview; the 25 steps give the camera worker about 500
     * ms to start on the new surface.
     */
    private static ActivityController<VideoCamera> preview() throws InterruptedException {
        ActivityController<VideoCamera> controller = Robolectric.buildActivity(VideoCamera.class).setup();
        NGLView preview = (NGLView) controller.get().findViewById(R.id.camera_preview);
        preview.onSurfaceTextureAvailable(new SurfaceTexture(0), 1280, 720);
        steps(25);
        return controller;
    }

    /**
     * One short touch: down, held for 25 steps (about 500 ms), then up, followed by 100 ms for the
     * tail to be written.
     */
    private static void touch(ActivityController<VideoCamera> controller) throws InterruptedException {
        long now = SystemClock.uptimeMillis();
        controller.get().onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        steps(25);
        controller.get().onTouchEvent(MotionEvent.obtain(now, now + 500, MotionEvent.ACTION_UP, 100, 100, 0));
        steps(5);
    }

    /** Leaves the screen, which must let the camera go. */
    private static void leave(ActivityController<VideoCamera> controller) throws InterruptedException {
        // The camera is fetched through the NGLCameraWorker singleton before the activity is torn
        // down, so it can still be checked after teardown.
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(NGLCameraWorker.getInstance(), "source"), "camera");
        controller.pause().stop().destroy();
        steps(25);
        assertTrue(shadowOf(camera).isReleased());
    }

    /** Whether this process still holds the file open. */
    private static boolean isOpen(File file) throws IOException {
        // Resolving the real path lets it match the absolute targets of the links in
        // /proc/self/fd. This relies on Linux's procfs.
        Path path = file.toPath().toRealPath();
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                try {
                    if (Files.readSymbolicLink(fd).equals(path)) {
                        return true;
                    }
                } catch (IOException closed) {
                    // closed while listed
                }
            }
        }
        return false;
    }

    /** The video PES packets (stream id 0xE0) in an MPEG-TS file. */
    private static int videoFrames(File file) throws IOException {
        // Walks the file in 188-byte packets and ignores a trailing partial one. A packet counts
        // when it starts with the 0x47 sync byte, has the payload-unit-start bit 0x40 set, and its
        // payload opens with the PES start code 00 00 01 followed by stream id 0xE0.
        byte[] ts = Files.readAllBytes(file.toPath());
        int frames = 0;
        for (int i = 0; i + 188 <= ts.length; i += 188) {
            // Bit 0x20 of byte 3 marks an adaptation field, whose length is byte 4. For example, a
            // byte 3 of 0x30 gives (3 & 2) != 0, and with a length of 7 the payload starts at 4 +
            // 1 + 7 = 12.
            int payload = 4 + (((ts[i + 3] >> 4) & 2) != 0 ? 1 + (ts[i + 4] & 0xff) : 0);
            // The bound check keeps the four start-code bytes inside the packet when a long
            // adaptation field leaves little room for payload.
            if (ts[i] == 0x47 && (ts[i + 1] & 0x40) != 0 && payload + 4 <= 188 && ts[i + payload] == 0
                    && ts[i + payload + 1] == 0 && ts[i + payload + 2] == 1 && (ts[i + payload + 3] & 0xff) == 0xe0) {
                frames++;
            }
        }
        return frames;
    }

    private static void steps(int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            // The real sleep lets camera and encoder threads run, while the clock advance and the
            // idle run main-looper work that is due within the same 20 ms.
            Thread.sleep(20);
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            ShadowLooper.idleMainLooper();
        }
    }
}
