/*
 * Stand-in for ExoPlayer r1's HlsSampleSource, written from the app's calls. It gives the player
 * the playlist of its chunk source; it reads no samples.
 */
package com.google.android.exoplayer.hls;

import java.io.IOException;

public class HlsSampleSource {

    private final HlsChunkSource chunkSource;

    /**
     * frameAccurate and downstreamRendererCount are ignored here.
     */
    public HlsSampleSource(HlsChunkSource chunkSource, boolean frameAccurate, int downstreamRendererCount) {
        this.chunkSource = chunkSource;
    }

    public HlsPlaylist getPlaylist() {
        return chunkSource.playlist;
    }

    /**
     * Loads the playlist again; blocks, so it runs off the main thread.
     */
    public void refreshPlaylist() throws IOException {
        chunkSource.refreshPlaylist();
    }
}
