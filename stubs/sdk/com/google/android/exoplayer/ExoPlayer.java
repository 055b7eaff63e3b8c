/*
 * Stand-in for ExoPlayer r1's ExoPlayer, written from the app's calls (player/ExoMediaPlayer and
 * VideoPlayerFragment). The player it makes decodes nothing: see ExoPlayerImpl.
 */
package com.google.android.exoplayer;

public interface ExoPlayer {

    int STATE_IDLE = 1;
    int STATE_PREPARING = 2;
    int STATE_BUFFERING = 3;
    int STATE_READY = 4;
    int STATE_ENDED = 5;

    long UNKNOWN_TIME = -1;

    /**
     * Called on the thread that made the player.
     */
    interface Listener {

        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayerError(ExoPlaybackException error);
    }

    final class Factory {

        private Factory() {
        }

        /**
         * minBufferMs is how far ahead of the position the player counts media as buffered.
         */
        public static ExoPlayer newInstance(int rendererCount, int minBufferMs, int minRebufferMs) {
            // rendererCount and minRebufferMs are ignored, while real ExoPlayer sizes its renderer
            // set and its rebuffering threshold from them.
            return new ExoPlayerImpl(minBufferMs);
        }
    }

    void addListener(Listener listener);

    void prepare(TrackRenderer... renderers);

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    int getPlaybackState();

    void seekTo(long positionMs);

    void stop();

    void release();

    long getCurrentPosition();

    long getDuration();

    int getBufferedPercentage();
}
