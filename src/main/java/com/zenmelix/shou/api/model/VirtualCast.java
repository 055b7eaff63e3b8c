/*
 * Flattens a MediaProfile plus recording details into a plain record of public fields.
 * fromMediaProfile is the only builder and copies each value once, so later changes to the profile
 * do not reach the record.
 */
package com.zenmelix.shou.api.model;

import io.vec.ngl.media.MediaProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class VirtualCast {
    public int video_output_format;
    public int video_source_engine;
    public int video_encoding_engine;
    public int video_orientation;
    public int video_width;
    public int video_height;
    public int video_bitrate;
    public boolean video_swap_uv;
    public boolean video_show_touches;
    public double duration;
    public long size;
    public int audio_source;
    public List<String> app_names;

    public VirtualCast() {
    }

    /**
     * profile and packages must be non-null: the getters are called directly, and the ArrayList
     * copy constructor throws on null. The package set is copied into a new list in the set's
     * iteration order, so later edits to the set do not reach app_names.
     */
    public static VirtualCast fromMediaProfile(final MediaProfile profile, final int sourceEngine, final int orientation, final boolean showTouches, final double duration, final long size, final Set<String> packages) {
        final VirtualCast cast = new VirtualCast();

        cast.size = size;
        cast.duration = duration;
        cast.video_output_format = profile.getProfileType();
        cast.video_source_engine = sourceEngine;
        cast.video_encoding_engine = profile.getMode();
        cast.video_orientation = orientation;
        cast.video_width = profile.getWidth();
        cast.video_height = profile.getHeight();
        cast.video_bitrate = profile.getBitRate();
        cast.video_swap_uv = profile.isMirrored();
        cast.video_show_touches = showTouches;
        cast.audio_source = profile.getAudioSource();
        cast.app_names = new ArrayList<>(packages);

        return cast;
    }
}
