/*
 * Stand-in for ExoPlayer r1's TrackRenderer, written from the app's calls. A renderer here only
 * carries the sample source it reads; the player takes the playlist from it.
 */
package com.google.android.exoplayer;

import com.google.android.exoplayer.hls.HlsSampleSource;

public abstract class TrackRenderer {

    final HlsSampleSource source;

    protected TrackRenderer(HlsSampleSource source) {
        this.source = source;
    }
}
