/*
 * Holds one process-wide Otto bus whose post, when called off the main thread, is handed to a
 * main-looper Handler and retried there, so subscribers are invoked from the main thread; callers
 * reach it through getBus.
 */
package com.zenmelix.shou.event;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

public final class BusProvider {

    private final static AndroidBus bus = new AndroidBus();

    public static Bus getBus() {
        return bus;
    }

    /**
     * Bus that delivers events posted from background threads on the main thread.
     */
    static class AndroidBus extends Bus {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void post(final Object event) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                super.post(event);
            } else {
                // Re-enters post on the main thread, where the looper check now passes and
                // super.post delivers the event.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        AndroidBus.this.post(event);
                    }
                });
            }
        }
    }
}
