/*
 * Runs the main looper one 16 ms frame at a time, with a 10 ms real sleep between frames, until
 * the condition holds or 1000 frames pass.
 */
package com.zenmelix.shou.host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Lets the main thread run as on a device, one 16 ms frame of the clock at a time with a short real
 * wait between (the backend answers in real time), until a condition holds (at most 1000 frames).
 */
public final class Looping {
    private Looping() {
    }

    public static void until(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // Sleeps only while the condition is still false, so a condition met by this frame
            // ends the loop without a wait.
            if (!condition.call()) {
                Thread.sleep(10);
            }
        }
        // After 1000 frames, 16 s of clock time, a condition that is still false fails the test
        // with the given description.
        assertTrue("timed out waiting for " + what, condition.call());
    }
}
