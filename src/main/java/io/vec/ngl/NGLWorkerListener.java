/*
 * Listener for worker updates, each reported as a status and reason code.
 */
package io.vec.ngl;

public interface NGLWorkerListener {

    void onWorkerUpdate(int status, int reason);

}
