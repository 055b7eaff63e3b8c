/*
 * Stand-in for ExoPlayer r1's Id3Parser, written from the app's calls: it stands for ID3 frames by
 * id and parses nothing.
 */
package com.google.android.exoplayer.metadata;

import java.util.Map;

public class Id3Parser implements MetadataParser<Map<String, Object>> {
}
