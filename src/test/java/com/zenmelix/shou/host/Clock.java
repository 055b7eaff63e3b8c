/*
 * Waits for a condition while moving Robolectric's clock and main looper along with real time in
 * 20 ms steps, so delayed main-thread work falls due as it would on a device.
 */
package com.zenmelix.shou.host;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The host's clock moved with real time in small steps, as a device's moves, while a test waits
 * for something the app, its services or the stand-ins do (HOST.md).
 */
public final class Clock {
    private static final long STEP_MILLIS = 20;

    private Clock() {
    }

    /** Runs the main looper as time passes until done answers true; false after the timeout. */
    public static boolean waitFor(BooleanSupplier done, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        // Runs work that is already posted before the first check, so a condition that is already
        // met returns at once.
        ShadowLooper.idleMainLooper();
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(STEP_MILLIS);
            // The clock advances by the same 20 ms just slept, so messages posted with a delay
            // become due at about the real pace.
            ShadowSystemClock.advanceBy(Duration.ofMillis(STEP_MILLIS));
            ShadowLooper.idleMainLooper();
        }
        return true;
    }
}
