/*
 * Stand-in for ExoPlayer r1's DefaultBandwidthMeter, written from the app's calls. The app only
 * makes one and hands it on; the stand-in loads no media segments, so it measures nothing.
 */
package com.google.android.exoplayer.upstream;

public class DefaultBandwidthMeter {
}
