package com.zenmelix.shou.service;

import android.os.Binder;

/**
 * Local binder class
 */
public class BubbleService$LocalBinder extends Binder {
    /**
     * the reference to the service
     */
    final BubbleService service;

    /**
     * @param service the service
     */
    public BubbleService$LocalBinder(BubbleService service) {
        super();
        // Lets clients bound in the same process reach this service directly.
        this.service = service;
    }
}
