/*
 * Stand-in for ExoPlayer r1's ExoPlaybackException, written from the app's calls: an error in
 * playback, with what went wrong as its cause.
 */
package com.google.android.exoplayer;

public class ExoPlaybackException extends Exception {

    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
