/*
 * Stand-in for ExoPlayer r1's ManifestParser, written from the app's calls (HlsPlaylistParser is
 * one; ManifestFetcher uses it).
 */
package com.google.android.exoplayer.util;

import java.io.IOException;
import java.io.InputStream;

public interface ManifestParser<T> {

    /**
     * Takes only the stream, whereas ExoPlayer's parse is also given the manifest's URL.
     */
    T parse(InputStream inputStream) throws IOException;
}
