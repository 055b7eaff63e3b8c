/*
 * Stand-in for ExoPlayer r1's MetadataTrackRenderer, written from the app's calls. It reads no
 * metadata, so nothing reaches its MetadataRenderer.
 */
package com.google.android.exoplayer.metadata;

import android.os.Looper;

import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.hls.HlsSampleSource;

public class MetadataTrackRenderer<T> extends TrackRenderer {

    public interface MetadataRenderer<T> {
    }

    public MetadataTrackRenderer(HlsSampleSource source, MetadataParser<T> metadataParser,
            MetadataRenderer<T> metadataRenderer, Looper metadataRendererLooper) {
        // metadataParser, metadataRenderer and the looper are ignored here.
        super(source);
    }
}
