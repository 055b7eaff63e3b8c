/*
 * Stand-in for ExoPlayer r1's Eia608Parser, written from the app's calls: it stands for caption
 * text and parses nothing.
 */
package com.google.android.exoplayer.metadata;

public class Eia608Parser implements MetadataParser<String> {
}
