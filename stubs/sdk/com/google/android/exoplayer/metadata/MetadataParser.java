/*
 * Stand-in for ExoPlayer r1's MetadataParser, written from the app's calls. The stand-in renderers
 * parse no metadata; T is the kind a parser stands for.
 */
package com.google.android.exoplayer.metadata;

public interface MetadataParser<T> {
}
