/*
 * Drives one ExoPlayer through two steps: prepare asks the RendererBuilder for renderers, and its
 * callback either prepares the player with them or reports an error. maybeReportPlayerState merges
 * the build state with the player's own state and tells listeners only when playWhenReady or that
 * merged state changes, so both ExoPlayer.Listener events and prepare pass through it.
 * builderCallback and rendererBuildingState are shared by prepare, release and the build
 * callbacks, and each new build cancels the old callback so that a late answer is ignored.
 */
package com.zenmelix.shou.player;

import android.os.Handler;
import android.view.Surface;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.metadata.MetadataTrackRenderer;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Wraps an ExoPlayer for the player screen. A {@link RendererBuilder} builds the renderers, and
 * listeners see building and playing as one playback state: STATE_PREPARING while the renderers
 * are built, then the player's own state. Must be made on the thread that drives it; listeners
 * are called there.
 */
public class ExoMediaPlayer implements ExoPlayer.Listener, MediaCodecVideoTrackRenderer.EventListener {

    /**
     * Builds the renderers for one media source and hands them to the callback.
     */
    public interface RendererBuilder {
        /**
         * Until the callback is called, listeners keep seeing STATE_PREPARING; it should answer on
         * the thread that drives the player, since no field here is synchronized.
         */
        void buildRenderers(ExoMediaPlayer player, RendererBuilderCallback callback);
    }

    /**
     * trackNames and multiTrackSources may be null; renderers may hold nulls.
     */
    public interface RendererBuilderCallback {
        /**
         * Of these, only renderers is used by the player.
         */
        void onRenderers(String[][] trackNames, Object[] multiTrackSources, TrackRenderer[] renderers);

        void onRenderersError(Exception e);
    }

    public interface Listener {
        /**
         * Called only when playWhenReady or the merged playback state differs from the last pair
         * reported.
         */
        void onStateChanged(boolean playWhenReady, int playbackState);

        /**
         * An ExoPlaybackException whose cause is what went wrong. The playback state is idle
         * afterwards, without its own onStateChanged.
         */
        void onError(Exception e);

        void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio);
    }

    /** Video, audio, text, timed metadata and debug. */
    private static final int RENDERER_COUNT = 5;
    /**
     * Given to ExoPlayer.Factory: 1 s of media must be buffered to start or after a seek, and 5 s
     * to resume after the buffer ran out.
     */
    private static final int MIN_BUFFER_MS = 1000;
    private static final int MIN_REBUFFER_MS = 5000;

    /**
     * Build state of the renderers, kept apart from ExoPlayer's playback state; only BUILDING
     * changes what listeners see.
     */
    private static final int RENDERER_BUILDING_STATE_IDLE = 1;
    private static final int RENDERER_BUILDING_STATE_BUILDING = 2;
    private static final int RENDERER_BUILDING_STATE_BUILT = 3;

    private final RendererBuilder rendererBuilder;
    private final ExoPlayer player;
    /**
     * Made in the constructor, so it posts to the constructing thread's Looper, and that thread
     * must have one.
     */
    private final Handler playbackHandler;
    /**
     * Iteration works on a snapshot, so a listener may add listeners while being called without
     * breaking the loop.
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    /** The player has no renderer that reads metadata into them, so nothing reaches these. */
    private final MetadataTrackRenderer.MetadataRenderer<Map<String, Object>> id3MetadataListener =
            new MetadataTrackRenderer.MetadataRenderer<Map<String, Object>>() { };
    private final MetadataTrackRenderer.MetadataRenderer<String> eia608MetadataListener =
            new MetadataTrackRenderer.MetadataRenderer<String>() { };

    /**
     * Callback of the build in flight, or null when none is running.
     */
    private InternalRendererBuilderCallback builderCallback;
    /**
     * prepare moves it to BUILDING, a delivered build moves it to BUILT, and an error or release
     * moves it back to IDLE.
     */
    private int rendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
    /**
     * Last pair sent to listeners; starting at false and STATE_IDLE means a fresh, paused, idle
     * player reports nothing.
     */
    private boolean lastReportedPlayWhenReady;
    private int lastReportedPlaybackState = ExoPlayer.STATE_IDLE;
    private Surface surface;

    public ExoMediaPlayer(RendererBuilder rendererBuilder) {
        this.rendererBuilder = rendererBuilder;
        player = ExoPlayer.Factory.newInstance(RENDERER_COUNT, MIN_BUFFER_MS, MIN_REBUFFER_MS);
        // Registered at once, so every player state change goes through maybeReportPlayerState.
        player.addListener(this);
        playbackHandler = new Handler();
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * The handler of the thread that made this player; renderer events and metadata go to it.
     */
    public Handler getPlaybackHandler() {
        return playbackHandler;
    }

    public MetadataTrackRenderer.MetadataRenderer<Map<String, Object>> getId3MetadataListener() {
        return id3MetadataListener;
    }

    public MetadataTrackRenderer.MetadataRenderer<String> getEia608MetadataListener() {
        return eia608MetadataListener;
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    public Surface getSurface() {
        return surface;
    }

    public void clearSurface() {
        surface = null;
    }

    /**
     * Builds the renderers (again) and prepares the player with them; a build still running is
     * dropped.
     */
    public void prepare() {
        // Marks the old callback so its late answer is dropped.
        if (builderCallback != null) {
            builderCallback.canceled = true;
        }
        // Read before the state is overwritten: only a built player has been prepared and needs
        // stopping.
        boolean built = rendererBuildingState == RENDERER_BUILDING_STATE_BUILT;
        rendererBuildingState = RENDERER_BUILDING_STATE_BUILDING;
        if (built) {
            player.stop();
        }
        // Reports STATE_PREPARING now, since the state is BUILDING; for example, after play on a
        // fresh player, listeners get true with STATE_PREPARING here.
        maybeReportPlayerState();
        // A fresh callback each time, so only this build's answer is honoured.
        builderCallback = new InternalRendererBuilderCallback();
        // The builder may answer inside this call; builderCallback is already set, so a
        // synchronous answer works too.
        rendererBuilder.buildRenderers(this, builderCallback);
    }

    public void play() {
        player.setPlayWhenReady(true);
    }

    public void pause() {
        player.setPlayWhenReady(false);
    }

    /**
     * True while set to play, whether or not the media is ready.
     */
    public boolean isPlaying() {
        return player.getPlayWhenReady();
    }

    public void seekTo(long positionMs) {
        player.seekTo(positionMs);
    }

    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    /**
     * ExoPlayer.UNKNOWN_TIME while unknown, as for a live stream.
     */
    public long getDuration() {
        return player.getDuration();
    }

    public int getBufferedPercentage() {
        return player.getBufferedPercentage();
    }

    /**
     * Listeners hear nothing more from this player.
     */
    public void release() {
        // Cancels and forgets the build, so an answer arriving after release touches neither the
        // released player nor the listeners.
        if (builderCallback != null) {
            builderCallback.canceled = true;
            builderCallback = null;
        }
        // Reset so the player no longer counts as built; no state change is reported here.
        rendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
        surface = null;
        player.release();
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Reads the state from the player rather than from the arguments, so a build in progress
        // still shows as PREPARING.
        maybeReportPlayerState();
    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
        // Player errors take the same path as build errors.
        reportError(e);
    }

    void onRenderers(TrackRenderer[] renderers) {
        // Cleared before the player is prepared, so a listener that calls prepare from
        // onStateChanged keeps its new callback.
        builderCallback = null;
        // Built before the player is prepared, so the states it goes through are reported.
        rendererBuildingState = RENDERER_BUILDING_STATE_BUILT;
        player.prepare(renderers);
        // Now the player's own state is used; if it is still STATE_PREPARING, the pair matches the
        // last report and nothing is sent.
        maybeReportPlayerState();
    }

    void onRenderersError(Exception e) {
        // Cleared before reporting, so a listener that calls prepare from onError keeps its new
        // callback.
        builderCallback = null;
        // Wrapped so listeners get the same exception type as for player errors.
        reportError(new ExoPlaybackException(e));
    }

    /**
     * The error stands for the idle state that follows it, so that state is not reported too.
     */
    private void reportError(ExoPlaybackException e) {
        // The player no longer counts as built, so the next prepare does not stop it first.
        rendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
        // Example: after an error while STATE_READY, the player's later move to STATE_IDLE matches
        // this value, and maybeReportPlayerState stays silent.
        lastReportedPlaybackState = ExoPlayer.STATE_IDLE;
        for (Listener listener : listeners) {
            listener.onError(e);
        }
    }

    private void maybeReportPlayerState() {
        boolean playWhenReady = player.getPlayWhenReady();
        // While the renderers are being built the player itself may be idle or stopped, so
        // PREPARING is reported in its place.
        int playbackState = rendererBuildingState == RENDERER_BUILDING_STATE_BUILDING
                ? ExoPlayer.STATE_PREPARING : player.getPlaybackState();
        // Either half is enough: a pause alone, true to false in the same state, is reported.
        if (lastReportedPlayWhenReady != playWhenReady || lastReportedPlaybackState != playbackState) {
            lastReportedPlayWhenReady = playWhenReady;
            lastReportedPlaybackState = playbackState;
            for (Listener listener : listeners) {
                listener.onStateChanged(playWhenReady, playbackState);
            }
        }
    }

    /**
     * Drops the answer of a build that prepare or release replaced.
     */
    private class InternalRendererBuilderCallback implements RendererBuilderCallback {

        /**
         * Set by prepare or release and checked when the builder answers.
         */
        boolean canceled;

        @Override
        public void onRenderers(String[][] trackNames, Object[] multiTrackSources, TrackRenderer[] renderers) {
            if (!canceled) {
                ExoMediaPlayer.this.onRenderers(renderers);
            }
        }

        @Override
        public void onRenderersError(Exception e) {
            if (!canceled) {
                ExoMediaPlayer.this.onRenderersError(e);
            }
        }
    }
}
