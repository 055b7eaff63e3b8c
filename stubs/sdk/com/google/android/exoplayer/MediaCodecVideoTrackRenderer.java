/*
 * Stand-in for ExoPlayer r1's MediaCodecVideoTrackRenderer, written from the app's calls. It
 * decodes and draws nothing, so it reports no events to its listener.
 */
package com.google.android.exoplayer;

import android.os.Handler;

import com.google.android.exoplayer.hls.HlsSampleSource;

public class MediaCodecVideoTrackRenderer extends TrackRenderer {

    public interface EventListener {
    }

    public MediaCodecVideoTrackRenderer(HlsSampleSource source, int videoScalingMode,
            long allowedJoiningTimeMs, Handler eventHandler, EventListener eventListener,
            int maxDroppedFrameCountToNotify) {
        super(source);
    }
}
