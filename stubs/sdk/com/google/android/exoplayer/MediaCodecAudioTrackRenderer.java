/*
 * Stand-in for ExoPlayer r1's MediaCodecAudioTrackRenderer, written from the app's calls. It
 * decodes and plays nothing.
 */
package com.google.android.exoplayer;

import com.google.android.exoplayer.hls.HlsSampleSource;

public class MediaCodecAudioTrackRenderer extends TrackRenderer {

    public MediaCodecAudioTrackRenderer(HlsSampleSource source) {
        super(source);
    }
}
