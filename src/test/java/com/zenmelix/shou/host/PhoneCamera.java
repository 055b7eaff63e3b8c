/*
 * Installs the cameras, camcorder profile and video encoder into Robolectric's shadows. install
 * adds back camera 0, front camera 1, a 720p profile and the default encoder; encoder can add
 * further named encoders. Each encoder registers its capabilities in the codec list and a codec
 * whose output is a start code followed by the input frame's leading bytes.
 */
package com.zenmelix.shou.host;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * The host's cameras as a phone has them (HOST.md): a back and a front camera, a 720p camcorder
 * profile and an H.264 encoder, which encodes a frame into its first bytes behind a start code.
 */
public final class PhoneCamera {
    private static final String ENCODER = "c2.host.avc.encoder";

    private PhoneCamera() {
    }

    public static void install() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);

        // The profile records 8,000,000 bps video at 30 fps, 1280x720, and 64,000 bps audio at
        // 44,100 Hz in one channel.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_720P, ShadowCamcorderProfile.createProfile(
                0, CamcorderProfile.QUALITY_720P, 2, 2, 8000000, 30, 1280, 720, 3, 64000, 44100, 1));
        encoder(ENCODER);
    }

    /** Adds an H.264 encoder of that name to the phone's codecs. */
    public static void encoder(String name) {
        MediaFormat avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720);
        // Advertises both surface input and planar YUV 420 input for 1280x720 AVC.
        int[] colorFormats = {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar};
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc)
                        .setIsEncoder(true).setColorFormats(colorFormats).build())
                .build());
        // The input buffer holds one YUV 420 frame, 1280*720*3/2 = 1,382,400 bytes, and the output
        // buffer holds 4096 bytes. After the 5-byte header, 4091 bytes are left, so a full frame
        // yields 5 + 4091 = 4096 bytes; the limit stops the copy from overflowing the output
        // buffer.
        ShadowMediaCodec.addEncoder(name, new ShadowMediaCodec.CodecConfig(1280 * 720 * 3 / 2, 4096,
                (in, out) -> {
                    out.put(new byte[]{0, 0, 0, 1, 0x65});
                    in.limit(in.position() + Math.min(in.remaining(), out.remaining()));
                    out.put(in);
                }));
    }
}
