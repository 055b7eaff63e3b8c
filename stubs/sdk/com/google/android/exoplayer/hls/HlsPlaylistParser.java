/*
 * Stand-in for ExoPlayer r1's HlsPlaylistParser, written from the app's calls. It reads the tags
 * of a media playlist that give its timeline and skips the rest.
 */
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.util.ManifestParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class HlsPlaylistParser implements ManifestParser<HlsPlaylist> {

    @Override
    public HlsPlaylist parse(InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        String line = reader.readLine();
        if (line == null || !line.trim().startsWith("#EXTM3U")) {
            throw new IOException("Not an HLS playlist");
        }
        List<Long> segmentEndsMs = new ArrayList<>();
        long endMs = 0;
        long targetDurationMs = 0;
        boolean ended = false;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            try {
                if (line.startsWith("#EXTINF:")) {
                    String duration = line.substring("#EXTINF:".length()).split(",", 2)[0];
                    endMs += Math.round(Double.parseDouble(duration) * 1000);
                    segmentEndsMs.add(endMs);
                } else if (line.startsWith("#EXT-X-TARGETDURATION:")) {
                    targetDurationMs = Long.parseLong(line.substring("#EXT-X-TARGETDURATION:".length())) * 1000;
                } else if (line.equals("#EXT-X-ENDLIST")) {
                    ended = true;
                }
            } catch (NumberFormatException e) {
                throw new IOException("Bad number in " + line, e);
            }
        }
        // Segment URIs are never kept, so the result holds only end times; ExoPlayer's parser
        // keeps each segment's URL and also returns master playlists.
        return new HlsPlaylist(segmentEndsMs, targetDurationMs, ended);
    }
}
