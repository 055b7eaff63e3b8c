/*
 * Stand-in for ExoPlayer r1's HlsPlaylist, written from the app's calls: the timeline of an HLS
 * media playlist, from its #EXTINF durations, #EXT-X-TARGETDURATION and #EXT-X-ENDLIST.
 */
package com.google.android.exoplayer.hls;

import java.util.List;

public final class HlsPlaylist {

    /** Where each segment ends, counted from the start of the first one. */
    private final List<Long> segmentEndsMs;
    private final long targetDurationMs;
    private final boolean ended;

    HlsPlaylist(List<Long> segmentEndsMs, long targetDurationMs, boolean ended) {
        this.segmentEndsMs = segmentEndsMs;
        this.targetDurationMs = targetDurationMs;
        this.ended = ended;
    }

    /**
     * How much media the playlist lists so far.
     */
    public long getDurationMs() {
        return segmentEndsMs.isEmpty() ? 0 : segmentEndsMs.get(segmentEndsMs.size() - 1);
    }

    /**
     * The end of the segment that holds timeMs, or of the last segment when timeMs lies beyond.
     */
    public long getSegmentEndMs(long timeMs) {
        for (long end : segmentEndsMs) {
            if (end > timeMs) {
                return end;
            }
        }
        return getDurationMs();
    }

    public long getTargetDurationMs() {
        return targetDurationMs;
    }

    /**
     * True when the playlist has #EXT-X-ENDLIST: no segment will be added.
     */
    public boolean isEnded() {
        return ended;
    }
}
