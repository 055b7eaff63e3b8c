/*
 * Stand-in for ExoPlayer r1's player, written from the app's calls. It decodes nothing: it takes
 * the HLS playlist from the renderers' sample source, reports the duration and what is buffered
 * from it, and moves the position with the clock while it is ready and set to play. At the end of
 * the listed segments it has ended when the playlist has #EXT-X-ENDLIST; with a live playlist it
 * is buffering, and loads the playlist again every target duration until more is listed.
 * Listeners are called on the thread that made the player, as soon as the state changes.
 */
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.SystemClock;

import com.google.android.exoplayer.hls.HlsPlaylist;
import com.google.android.exoplayer.hls.HlsSampleSource;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

final class ExoPlayerImpl implements ExoPlayer {

    private final int minBufferMs;
    private final Handler handler = new Handler();
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();
    /** Set from prepare until stop. */
    private HlsSampleSource source;
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    /** The position at clockStartMs. */
    private long positionMs;
    private long clockStartMs;
    private boolean refreshing;

    private final Runnable updater = new Runnable() {
        @Override
        public void run() {
            update();
        }
    };

    ExoPlayerImpl(int minBufferMs) {
        this.minBufferMs = minBufferMs;
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * The renderer builder has loaded the playlist already, so preparing is done at once.
     */
    @Override
    public void prepare(TrackRenderer... renderers) {
        // Only the first non-null renderer's source is kept, and no renderer is driven, while the
        // real player prepares and runs every renderer it is given.
        for (TrackRenderer renderer : renderers) {
            if (renderer != null) {
                source = renderer.source;
                break;
            }
        }
        // Listeners never see STATE_PREPARING here, while the real player reports it before
        // buffering.
        setState(STATE_BUFFERING);
        update();
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            positionMs = getCurrentPosition();
            clockStartMs = SystemClock.elapsedRealtime();
            this.playWhenReady = playWhenReady;
            notifyState();
            if (source != null) {
                update();
            }
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    /**
     * Before prepare the position is only kept; after it, the player buffers from there.
     */
    @Override
    public void seekTo(long positionMs) {
        this.positionMs = Math.max(0, positionMs);
        clockStartMs = SystemClock.elapsedRealtime();
        if (source != null) {
            setState(STATE_BUFFERING);
            update();
        }
    }

    @Override
    public void stop() {
        handler.removeCallbacksAndMessages(null);
        setState(STATE_IDLE);
        source = null;
        refreshing = false;
    }

    @Override
    public void release() {
        listeners.clear();
        stop();
    }

    @Override
    public long getCurrentPosition() {
        long position = positionMs;
        if (playWhenReady && playbackState == STATE_READY) {
            position += SystemClock.elapsedRealtime() - clockStartMs;
        }
        return source == null ? position : Math.min(position, source.getPlaylist().getDurationMs());
    }

    /**
     * Known once the playlist has ended; a live playlist's duration is unknown.
     */
    @Override
    public long getDuration() {
        return source == null || !source.getPlaylist().isEnded() ? UNKNOWN_TIME
                : source.getPlaylist().getDurationMs();
    }

    /**
     * Buffered counts whole segments, up to the one minBufferMs ahead of the position.
     */
    @Override
    public int getBufferedPercentage() {
        long duration = getDuration();
        if (duration == UNKNOWN_TIME) {
            return 0;
        }
        if (duration == 0) {
            return 100;
        }
        long bufferedMs = source.getPlaylist().getSegmentEndMs(getCurrentPosition() + minBufferMs);
        return (int) (bufferedMs * 100 / duration);
    }

    private void setState(int state) {
        if (playbackState != state) {
            positionMs = getCurrentPosition();
            clockStartMs = SystemClock.elapsedRealtime();
            playbackState = state;
            notifyState();
        }
    }

    private void notifyState() {
        for (Listener listener : listeners) {
            // Listeners are called synchronously inside setState and setPlayWhenReady, so a
            // listener may run before prepare, seekTo or stop returns. The real player delivers
            // state changes later through its event handler.
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }

    /**
     * Sets the state for the position against the playlist, and while playing, comes back when
     * the position reaches the end of what is listed.
     */
    private void update() {
        handler.removeCallbacks(updater);
        HlsPlaylist playlist = source.getPlaylist();
        long endMs = playlist.getDurationMs();
        long position = getCurrentPosition();
        if (position < endMs) {
            setState(STATE_READY);
            if (playWhenReady) {
                handler.postDelayed(updater, endMs - position);
            }
        } else if (playlist.isEnded()) {
            setState(STATE_ENDED);
        } else {
            setState(STATE_BUFFERING);
            // A playlist without #EXT-X-TARGETDURATION is loaded again every second.
            refreshLater(Math.max(playlist.getTargetDurationMs(), 1000));
        }
    }

    private void refreshLater(long delayMs) {
        if (refreshing) {
            return;
        }
        refreshing = true;
        final HlsSampleSource refreshed = source;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        IOException error = null;
                        try {
                            refreshed.refreshPlaylist();
                        } catch (IOException e) {
                            error = e;
                        }
                        final IOException refreshError = error;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onRefreshed(refreshed, refreshError);
                            }
                        });
                    }
                }, "HlsPlaylistRefresh").start();
            }
        }, delayMs);
    }

    private void onRefreshed(HlsSampleSource refreshed, IOException error) {
        // Stopped or prepared again while it loaded: the answer is for nothing here.
        if (refreshed != source) {
            return;
        }
        refreshing = false;
        if (error != null) {
            ExoPlaybackException playbackError = new ExoPlaybackException(error);
            for (Listener listener : listeners) {
                listener.onPlayerError(playbackError);
            }
            stop();
        } else {
            update();
        }
    }
}
