/*
 * Stand-in for ExoPlayer r1's MediaCodecUtil, written from the app's calls: it asks the device's
 * MediaCodecList about its decoders. The stand-in renderers need no decoder, so a device without
 * one for the type gets a decoder that is not adaptive.
 */
package com.google.android.exoplayer;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

public final class MediaCodecUtil {

    public static class DecoderQueryException extends Exception {

        DecoderQueryException(Throwable cause) {
            super("Failed to query underlying media codecs", cause);
        }
    }

    public static class DecoderInfo {

        public final String name;
        public final boolean adaptive;

        DecoderInfo(String name, boolean adaptive) {
            this.name = name;
            this.adaptive = adaptive;
        }
    }

    private MediaCodecUtil() {
    }

    @SuppressWarnings("deprecation")
    public static DecoderInfo getDecoderInfo(String mimeType, boolean secure) throws DecoderQueryException {
        // secure is ignored here, while the real utility looks only at secure decoders when it is
        // true.
        try {
            for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
                MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
                if (info.isEncoder()) {
                    continue;
                }
                for (String type : info.getSupportedTypes()) {
                    if (type.equalsIgnoreCase(mimeType)) {
                        boolean adaptive = Build.VERSION.SDK_INT >= 19
                                && info.getCapabilitiesForType(type).isFeatureSupported(
                                        MediaCodecInfo.CodecCapabilities.FEATURE_AdaptivePlayback);
                        return new DecoderInfo(info.getName(), adaptive);
                    }
                }
            }
        } catch (RuntimeException e) {
            throw new DecoderQueryException(e);
        }
        // When no decoder matches, the real MediaCodecUtil returns null, while this stub returns
        // an entry with a null name.
        return new DecoderInfo(null, false);
    }
}
