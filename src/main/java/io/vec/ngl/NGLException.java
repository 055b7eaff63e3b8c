/*
 * Carries a message naming the native step that failed, often with the id or surface involved.
 */
package io.vec.ngl;

/**
 * A native NGL call that reported failure. Unchecked, so pipelines catch it only where they can go
 * on without the failed piece.
 */
public class NGLException extends RuntimeException {

    public NGLException(String message) {
        super(message);
    }
}
