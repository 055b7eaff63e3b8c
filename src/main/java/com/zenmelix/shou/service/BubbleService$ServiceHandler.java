package com.zenmelix.shou.service;

import android.os.Looper;
import android.os.Message;

import io.vec.util.WeakHandler;

/**
 * handler for service
 */
final class BubbleService$ServiceHandler extends WeakHandler<BubbleService> {
    /**
     * the reference to the service
     */
    final BubbleService service;

    /**
     * @param service the service
     * @param ref the service held weakly by the handler
     * @param looper the looper the handler runs on
     */
    public BubbleService$ServiceHandler(BubbleService service, BubbleService ref, Looper looper) {
        super(ref, looper);
        this.service = service;
    }

    /* (non-Javadoc)
     * @see io.vec.util.WeakHandler#handleMessage(android.os.Message)
     */
    @Override
    public void handleMessage(Message msg) {
        // The handler holds the service weakly. A message that arrives after the service has been
        // collected is dropped instead of dispatched.
        BubbleService service = this.getReference();
        if (service == null) {
            return;
        }
        service.dispatchMessage(msg);
    }
}
