/*
 * Stand-in for ExoPlayer r1's HlsChunkSource, written from the app's calls. It holds the media
 * playlist and its URL, and loads it again to see what a live playlist has added. It loads no
 * media segments, so the bandwidth meter, variants and adaptive mode are not used.
 */
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.UriDataSource;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class HlsChunkSource {

    private final UriDataSource dataSource;
    private final String playlistUrl;
    volatile HlsPlaylist playlist;

    public HlsChunkSource(UriDataSource dataSource, String playlistUrl, HlsPlaylist playlist,
            DefaultBandwidthMeter bandwidthMeter, int[] variantIndices, int adaptiveMode) {
        this.dataSource = dataSource;
        this.playlistUrl = playlistUrl;
        this.playlist = playlist;
    }

    /**
     * Blocks while it loads, so it runs off the main thread.
     */
    void refreshPlaylist() throws IOException {
        playlist = new HlsPlaylistParser().parse(new ByteArrayInputStream(dataSource.load(playlistUrl)));
    }
}
