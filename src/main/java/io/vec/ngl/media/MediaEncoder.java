/*
 * Wraps an Android MediaCodec encoder and picks its codec, color format and bitrate mode by API
 * level. The usual order is: create, optionally setConstantBitrate, configure, then createProgram
 * or getInputSurface, start, encodeImage per frame, signalEndOfStream, stop and release. Output is
 * drained with dequeueOutputBuffer, getOutputBuffer and releaseOutputBuffer. configure picks
 * colorFormat and size. createProgram then builds the GL program that turns rendered images into
 * that layout, and on older APIs sets the frame size and image format that feedInput uses. In
 * socket mode no codec is made, and only createProgram does real work.
 */
package io.vec.ngl.media;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import io.vec.ngl.NGLImage;
import io.vec.ngl.NGLProgram;
import io.vec.util.LogUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstraction class for "MediaCodec".
 */
public class MediaEncoder {

    /**
     * configure picks the video codec by this field, not by the mime in the format it is given.
     */
    private String mimeType;
    /**
     * Set by create: socket mode gives 1, otherwise 0. In mode 1, configure and start skip all
     * work and getInputSurface returns null.
     */
    private int mode; // 1: no MediaCodec is created
    /**
     * Set by configure's video path. On API 18+ it is always the surface format, so
     * createProgram's switch over byte-buffer formats only runs on older devices.
     */
    private int colorFormat;
    /**
     * Byte count feedInput queues per frame. It is set only by createProgram's pre-18 branch, so
     * that call must come before encodeImage.
     */
    private int frameSize;
    /**
     * Passed with colorFormat to NGLImage.download. It is -1 except for the two 32-bit formats,
     * which pass colorFormat itself.
     */
    private int imageFormat;
    /**
     * Read from the format in configure's video path and used to work out frameSize.
     */
    private int width, height;

    /**
     * Read by setBitrateMode inside configure, so setConstantBitrate only takes effect when called
     * before configure.
     */
    private boolean constantBitrate;
    /**
     * Null until configure creates it, and it stays null in mode 1; isCreated and the stop and
     * release guards rely on that.
     */
    private MediaCodec codec;

    /**
     * Instances come only from create.
     */
    private MediaEncoder(String mimeType, int mode) {
        this.mimeType = mimeType;
        this.mode = mode;
    }

    /**
     * On API 18+ it returns the surface format. Before that it builds a list of supported formats
     * from the codec's capabilities, in the order the codec lists them, and returns the first,
     * after dropping planar YUV 4:2:0 for the two listed components when another choice remains.
     */
    @SuppressLint("NewApi")
    private static int selectColorFormat(MediaCodecInfo codecInfo, String mimetype) {
        // From API 18 frames reach the codec through an input surface, so the codec's listed byte
        // formats are not checked.
        if (isApi18OrLater()) {
            // Support only "COLOR_FormatSurface"
            return MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface;
        } else {
            List<Integer> candidateColorFormats = new ArrayList<>();

            MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mimetype);
            for (int colorFormat : capabilities.colorFormats) {
                LogUtil.debug("MediaEncoder", "CodecCapabilities: %d[0x%x]", colorFormat, colorFormat);

                // A listed format of 0 is replaced by the name-based fallback before the support
                // check.
                if (colorFormat == 0) {
                    colorFormat = fallbackColorFormat(codecInfo.getName());
                }
                if (isSupportedColorFormat(colorFormat)) {
                    candidateColorFormats.add(colorFormat);
                }
            }
            // If the codec lists only formats that createProgram cannot produce, encoding cannot
            // go on, so this fails at once.
            if (candidateColorFormats.isEmpty()) {
                throw new RuntimeException("[MediaEncoder] No supported color format for " + codecInfo.getName() + " / " + mimetype);
            }
            // A single candidate is returned before the blacklist, so a component that offers only
            // that format still keeps it.
            if (candidateColorFormats.size() == 1) {
                return candidateColorFormats.get(0);
            }

            // Blacklist COLOR_FormatYUV420Planar on these encoders:
            String componentName = codecInfo.getName().trim();
            if (componentName.equalsIgnoreCase("OMX.Exynos.avc.enc")
                    || componentName.equalsIgnoreCase("OMX.SEC.avc.enc")) {
                // The cast to Integer removes by value; the int overload of remove would remove by
                // index instead.
                candidateColorFormats.remove((Integer) MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
            }
            return candidateColorFormats.get(0);
        }
    }

    /**
     * Collects every encoder whose supported types match mimeType, trimmed and case-insensitive,
     * skipping two named software components. It returns one of two preferred component names if
     * present, otherwise the first candidate in enumeration order, or null when there are none.
     */
    @SuppressLint("NewApi")
    private static MediaCodecInfo selectCodecInfo(String mimeType) {
        List<MediaCodecInfo> candidateInfos = new ArrayList<>();

        if (isApi21OrLater()) {
            // REGULAR_CODECS lists codecs suited to normal playback and encoding. The older static
            // enumeration below serves devices before API 21, with the same filters.
            MediaCodecList mcl = new MediaCodecList(MediaCodecList.REGULAR_CODECS);

            for (MediaCodecInfo codecInfo : mcl.getCodecInfos()) {
                if (!codecInfo.isEncoder()) {
                    continue;
                }

                String[] types = codecInfo.getSupportedTypes();
                for (int j = 0; j < types.length; j++) {
                    if (!types[j].trim().equalsIgnoreCase(mimeType)) {
                        continue;
                    }
                    String componentName = codecInfo.getName().trim();
                    LogUtil.debug("MediaEncoder", "%s encoder: %s", mimeType, componentName);

                    // Matching encoders with these two names are never added, so they can only be
                    // chosen if... they are not; if they are the only matches the list stays empty
                    // and null is returned.
                    if (componentName.equalsIgnoreCase("AVCEncoder") ||
                            componentName.equalsIgnoreCase("OMX.google.h264.encoder")) {
                        LogUtil.debug("MediaEncoder", "Ignore: %s", componentName);
                        continue;
                    }
                    candidateInfos.add(codecInfo);
                }
            }
        } else {
            int numCodecs = MediaCodecList.getCodecCount();
            for (int i = 0; i < numCodecs; i++) {
                MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
                LogUtil.debug("MediaEncoder", "MediaCodecInfo: %s", codecInfo.getName());

                if (!codecInfo.isEncoder()) {
                    continue;
                }
                String types[] = codecInfo.getSupportedTypes();
                for (int j = 0; j < types.length; j++) {
                    if (!types[j].trim().equalsIgnoreCase(mimeType)) {
                        continue;
                    }

                    String componentName = codecInfo.getName().trim();
                    LogUtil.debug("MediaEncoder", "%s encoder: %s", mimeType, componentName);

                    if (componentName.equalsIgnoreCase("AVCEncoder") ||
                            componentName.equalsIgnoreCase("OMX.google.h264.encoder")) {
                        LogUtil.debug("MediaEncoder", "Ignore: %s", componentName);
                        continue;
                    }
                    candidateInfos.add(codecInfo);
                }
            }
        }

        // configure turns the null into an IOException naming the mime type.
        if (candidateInfos.isEmpty()) {
            LogUtil.error("MediaEncoder", "No %s encoders available!", mimeType);
            return null;
        }

        MediaCodecInfo ret = null;
        // The preferred names win over enumeration order. For candidates [A, preferred, B] the
        // preferred one is returned even though A came first.
        for (MediaCodecInfo candidateInfo : candidateInfos) {
            String componentName = candidateInfo.getName().trim();

            // Prefer HW encoder
            if (componentName.equalsIgnoreCase("OMX.SEC.AVC.Encoder")
                    || componentName.equalsIgnoreCase("OMX.Exynos.AVC.Encoder")) {
                ret = candidateInfo;
                break;
            }
        }
        if (ret == null) {
            ret = candidateInfos.get(0);
        }

        LogUtil.debug("MediaEncoder", "Selected MediaCodec: %s", ret.getName());
        return ret;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Public methods:

    public final static MediaEncoder create(String mimeType, boolean isSocketMode) {
        // Socket mode makes mode 1, so no MediaCodec is ever created; any other call makes mode 0.
        return isSocketMode
                ? new MediaEncoder(mimeType, 1)
                : new MediaEncoder(mimeType, 0);
    }

    /**
     * Passes through to MediaCodec: a non-negative result is a buffer index, and negative values
     * are INFO_ codes such as the one isOutputBuffersChanged tests for.
     */
    public int dequeueOutputBuffer(MediaCodec.BufferInfo info, int timeoutUs) {
        return codec.dequeueOutputBuffer(info, timeoutUs);
    }

    /**
     * MediaCodec only allows this after configure and before start, so call it between those two.
     * It is null in mode 1 and below API 18, where frames go through feedInput instead.
     */
    @SuppressLint("NewApi")
    public Surface getInputSurface() {
        Surface ret = null;
        if (mode != 1 && isApi18OrLater()) {
            ret = codec.createInputSurface();
        }
        return ret;
    }

    /**
     * On API 21+ the codec is asked directly and the array is ignored, which matches
     * getInputBuffers returning null there.
     */
    @SuppressLint("NewApi")
    public ByteBuffer getInputBuffer(int index, ByteBuffer[] buffers) {
        return (isApi21OrLater() ? codec.getInputBuffer(index) : buffers[index]);
    }

    public void releaseOutputBuffer(int index, boolean render) {
        codec.releaseOutputBuffer(index, render);
    }

    /**
     * Does nothing in mode 1. Video mimes get a chosen codec and color format; other mimes let
     * MediaCodec pick by type. The format passed in is changed, as bitrate mode and color format
     * keys are written into it before the codec is configured.
     */
    public void configure(MediaFormat format) throws IOException {
        if (mode != 1) {
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("video/")) {
                MediaCodecInfo codecInfo = selectCodecInfo(mimeType);
                if (codecInfo == null) {
                    throw new IOException("No " + mimeType + " encoder to use!");
                }
                codec = MediaCodec.createByCodecName(codecInfo.getName());
                width = format.getInteger(MediaFormat.KEY_WIDTH);
                height = format.getInteger(MediaFormat.KEY_HEIGHT);

                // Must run before codec.configure, because the bitrate mode only reaches the codec
                // through the format.
                setBitrateMode(format, codecInfo, mimeType);

                colorFormat = selectColorFormat(codecInfo, mimeType);
                LogUtil.debug("MediaEncoder", "configure: %d, %d, %d", width, height, colorFormat);
                // Writing the chosen format into the MediaFormat tells the codec which input
                // layout to expect.
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
            } else {
                codec = MediaCodec.createEncoderByType(mimeType);
            }
            // There is no output surface and no crypto, and the flag makes the codec an encoder.
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        }
    }

    /**
     * Synchronous: the frame is copied into one input buffer, and if none frees up within the 10
     * ms wait in feedInput the frame is not queued.
     */
    public void encodeImage(NGLImage image) {
        feedInput(image, false);
    }

    public void setConstantBitrate(boolean onOff) {
        constantBitrate = onOff;
    }

    /**
     * Pre-21 callers should fetch getOutputBuffers again when this is true, since old buffer
     * arrays are no longer valid.
     */
    public boolean isOutputBuffersChanged(int index) {
        return index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED;
    }

    /**
     * Builds the GL program that renders an image into the layout the encoder takes. In mode 1 it
     * always converts RGB to YUV, flipped vertically. On API 18+ it draws RGB straight to the
     * input surface, swapping red and blue on request. Below API 18 it picks shaders by
     * colorFormat and also fixes frameSize and imageFormat for feedInput.
     */
    public NGLProgram createProgram(boolean swapRedBlue) {
        NGLProgram program;

        if (mode == 1) {
            // v_texcoord.y becomes 1 - y, so a source y of 0.25 samples at 0.75 and the image
            // comes out flipped vertically.
            String vsh =
                "precision mediump float;\n" +
                "attribute vec4 a_position;\n" +
                "attribute vec4 a_texcoord;\n" +
                "varying vec2 v_texcoord;\n" +
                "void main() {\n" +
                "  v_texcoord = vec2(a_texcoord.x, 1.0 - a_texcoord.y);\n" +
                "  gl_Position = a_position;\n" +
                "}\n";

            String fsh =
                "precision mediump float;\n" +
                "uniform sampler2D sampler_0;\n" +
                "varying vec2 v_texcoord;\n" +
                "const mat4 RGBAtoYUVA = mat4(0.257,  -0.148,  0.439, 0.0,                             0.504,  -0.291, -0.368, 0.0,                             0.098,   0.439, -0.071, 0.0,                             0.0625,  0.500,  0.500, 1.0);" +
                "void main() {\n" +
                "  gl_FragColor = RGBAtoYUVA * texture2D(sampler_0, v_texcoord);\n" +
                "}\n";

            program = new NGLProgram(vsh, fsh);
            // The clear color is the matrix's result for opaque black (0, 0, 0, 1), which picks
            // out the matrix's fourth column, (0.0625, 0.5, 0.5, 1), so cleared areas match
            // rendered black.
            program.setClearColor(0.0625f, 0.5f, 0.5f, 1f);
        } else {
            if (isApi18OrLater()) {
                if (!swapRedBlue) {

                    program = new NGLProgram(null, null);

                } else {

                    // The .bgra swizzle swaps the red and blue channels while copying the texture
                    // to the surface.
                    String vsh =
                        "attribute vec4 a_position;\n" +
                        "attribute vec2 a_texcoord;\n" +
                        "varying vec2 v_texcoord;\n" +
                        "void main() {\n" +
                        "  v_texcoord = a_texcoord;\n" +
                        "  gl_Position = a_position;\n" +
                        "}\n";

                    String fsh =
                        "precision mediump float;\n" +
                        "uniform sampler2D sampler_0;\n" +
                        "varying vec2 v_texcoord;\n" +
                        "void main() {\n" +
                        "  gl_FragColor = texture2D(sampler_0, v_texcoord).bgra;\n" +
                        "}\n";

                    program = new NGLProgram(vsh, fsh);
                }
            } else {
                // Vertex shader flipping the texture vertically
                String vsh =
                    "precision mediump float;\n" +
                    "attribute vec4 a_position;\n" +
                    "attribute vec4 a_texcoord;\n" +
                    "varying vec2 v_texcoord;\n" +
                    "void main() {\n" +
                    "  v_texcoord = vec2(a_texcoord.x, 1.0 - a_texcoord.y);\n" +
                    "  gl_Position = a_position;\n" +
                    "}\n";
                String fsh;

                // Every format that isSupportedColorFormat accepts has a case here. Each case sets
                // the bytes per frame and the image format passed to download, alongside the
                // shader.
                switch (colorFormat) {

                    case MediaCodecInfo.CodecCapabilities.COLOR_Format24bitRGB888: // 11
                        imageFormat = -1;
                        // Three bytes per pixel: 640x480 gives 640 * 480 * 3 = 921600.
                        frameSize = width * height * 3;

                        fsh = "precision mediump float;\n" +
                              "uniform sampler2D sampler_0;\n" +
                              "varying vec2 v_texcoord;\n" +
                              "void main() {\n" +
                              "  gl_FragColor = texture2D(sampler_0, v_texcoord);\n" +
                              "}\n";

                        program = new NGLProgram(vsh, fsh);
                        program.setClearColor(0.0f, 0.0f, 0.0f, 1.0f);

                        break;
                    case MediaCodecInfo.CodecCapabilities.COLOR_Format24bitBGR888: // 12
                        imageFormat = -1;
                        frameSize = width * height * 3;

                        fsh = "precision mediump float;\n" +
                              "uniform sampler2D sampler_0;\n" +
                              "varying vec2 v_texcoord;\n" +
                              "void main() {\n" +
                              "  gl_FragColor = texture2D(sampler_0, v_texcoord).bgra;\n" +
                              "}\n";

                        program = new NGLProgram(vsh, fsh);
                        program.setClearColor(0.0f, 0.0f, 0.0f, 1.0f);

                        break;
                    case MediaCodecInfo.CodecCapabilities.COLOR_Format32bitBGRA8888: // 15
                        imageFormat = colorFormat;
                        // Four bytes per pixel: 640x480 gives 1228800. imageFormat carries the
                        // codec format itself only for the 32-bit cases.
                        frameSize = width * height * 4;

                        fsh = "precision mediump float;\n" +
                              "uniform sampler2D sampler_0;\n" +
                              "varying vec2 v_texcoord;\n" +
                              "void main() {\n" +
                              "  gl_FragColor = texture2D(sampler_0, v_texcoord).bgra;\n" +
                              "}\n";

                        program = new NGLProgram(vsh, fsh);
                        program.setClearColor(0.0f, 0.0f, 0.0f, 1.0f);

                        break;
                    case MediaCodecInfo.CodecCapabilities.COLOR_Format32bitARGB8888: // 16
                        imageFormat = colorFormat;
                        frameSize = width * height * 4;

                        fsh = "precision mediump float;\n" +
                              "uniform sampler2D sampler_0;\n" +
                              "varying vec2 v_texcoord;\n" +
                              "void main() {\n" +
                              "  gl_FragColor = texture2D(sampler_0, v_texcoord).argb;\n" +
                              "}\n";

                        program = new NGLProgram(vsh, fsh);
                        // With the .argb swizzle, opaque black (0, 0, 0, 1) is written as (1, 0,
                        // 0, 0), so the clear color is given in that swizzled order.
                        program.setClearColor(1.0f, 0.0f, 0.0f, 0.0f);

                        break;


                    case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV411Planar: // 17
                    case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV411PackedPlanar: // 18
                    case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar: // 19
                    case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar: // 20
                    case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar: // 21
                    case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar: // 39
                    case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar: // 0x7f000100
                    case MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar: // 0x7fa30c00
                        imageFormat = -1;
                        // 4:2:0 and 4:1:1 layouts take 1.5 bytes per pixel: 640x480 gives 640 *
                        // 480 * 3 / 2 = 460800.
                        frameSize = width * height * 3 / 2;

                        // The swap is applied to the sampled color before the YUV matrix, so the
                        // conversion sees red and blue already exchanged.
                        if (swapRedBlue) {
                            fsh = "precision mediump float;\n" +
                                  "uniform sampler2D sampler_0;\n" +
                                  "varying vec2 v_texcoord;\n" +
                                  "const mat4 RGBAtoYUVA = mat4(0.257,  -0.148,  0.439, 0.0,                             0.504,  -0.291, -0.368, 0.0,                             0.098,   0.439, -0.071, 0.0,                             0.0625,  0.500,  0.500, 1.0);" +
                                  "void main() {\n" +
                                  "  gl_FragColor = RGBAtoYUVA * texture2D(sampler_0, v_texcoord).bgra;\n" +
                                  "}\n";
                        } else {
                            fsh = "precision mediump float;\n" +
                                  "uniform sampler2D sampler_0;\n" +
                                  "varying vec2 v_texcoord;\n" +
                                  "const mat4 RGBAtoYUVA = mat4(0.257,  -0.148,  0.439, 0.0,                             0.504,  -0.291, -0.368, 0.0,                             0.098,   0.439, -0.071, 0.0,                             0.0625,  0.500,  0.500, 1.0);" +
                                  "void main() {\n" +
                                  "  gl_FragColor = RGBAtoYUVA * texture2D(sampler_0, v_texcoord);\n" +
                                  "}\n";
                        }

                        program = new NGLProgram(vsh, fsh);
                        program.setClearColor(0.0625f, 0.5f, 0.5f, 1f);

                        break;


                    case MediaCodecInfo.CodecCapabilities.COLOR_FormatYCbYCr: // 25
                    case MediaCodecInfo.CodecCapabilities.COLOR_FormatYCrYCb: // 26
                    case MediaCodecInfo.CodecCapabilities.COLOR_FormatCbYCrY: // 27
                    case MediaCodecInfo.CodecCapabilities.COLOR_FormatCrYCbY: // 28
                    case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV422Planar: // 22
                    case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV422PackedPlanar: // 23
                    case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV422SemiPlanar: // 24
                    case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV422PackedSemiPlanar: // 40
                        imageFormat = -1;
                        // Two bytes per pixel for the 4:2:2 layouts: 640x480 gives 614400.
                        frameSize = width * height * 2;

                        if (swapRedBlue) {
                            fsh = "precision mediump float;\n" +
                                  "uniform sampler2D sampler_0;\n" +
                                  "varying vec2 v_texcoord;\n" +
                                  "const mat4 RGBAtoYUVA = mat4(0.257,  -0.148,  0.439, 0.0,                             0.504,  -0.291, -0.368, 0.0,                             0.098,   0.439, -0.071, 0.0,                             0.0625,  0.500,  0.500, 1.0);" +
                                  "void main() {\n" +
                                  "  gl_FragColor = RGBAtoYUVA * texture2D(sampler_0, v_texcoord).bgra;\n" +
                                  "}\n";
                        } else {
                            fsh = "precision mediump float;\n" +
                                  "uniform sampler2D sampler_0;\n" +
                                  "varying vec2 v_texcoord;\n" +
                                  "const mat4 RGBAtoYUVA = mat4(0.257,  -0.148,  0.439, 0.0,                             0.504,  -0.291, -0.368, 0.0,                             0.098,   0.439, -0.071, 0.0,                             0.0625,  0.500,  0.500, 1.0);" +
                                  "void main() {\n" +
                                  "  gl_FragColor = RGBAtoYUVA * texture2D(sampler_0, v_texcoord);\n" +
                                  "}\n";
                        }

                        program = new NGLProgram(vsh, fsh);
                        program.setClearColor(0.0625f, 0.5f, 0.5f, 1f);

                        break;
                    case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV444Interleaved: // 29
                        imageFormat = -1;
                        // Three bytes per pixel for 4:4:4: 640x480 gives 921600.
                        frameSize = width * height * 3;

                        if (swapRedBlue) {
                            fsh = "precision mediump float;\n" +
                                  "uniform sampler2D sampler_0;\n" +
                                  "varying vec2 v_texcoord;\n" +
                                  "const mat4 RGBAtoYUVA = mat4(0.257,  -0.148,  0.439, 0.0,                             0.504,  -0.291, -0.368, 0.0,                             0.098,   0.439, -0.071, 0.0,                             0.0625,  0.500,  0.500, 1.0);" +
                                  "void main() {\n" +
                                  "  gl_FragColor = RGBAtoYUVA * texture2D(sampler_0, v_texcoord).bgra;\n" +
                                  "}\n";
                        } else {
                            fsh = "precision mediump float;\n" +
                                  "uniform sampler2D sampler_0;\n" +
                                  "varying vec2 v_texcoord;\n" +
                                  "const mat4 RGBAtoYUVA = mat4(0.257,  -0.148,  0.439, 0.0,                             0.504,  -0.291, -0.368, 0.0,                             0.098,   0.439, -0.071, 0.0,                             0.0625,  0.500,  0.500, 1.0);" +
                                  "void main() {\n" +
                                  "  gl_FragColor = RGBAtoYUVA * texture2D(sampler_0, v_texcoord);\n" +
                                  "}\n";
                        }

                        program = new NGLProgram(vsh, fsh);
                        program.setClearColor(0.0625f, 0.5f, 0.5f, 1f);

                        break;

                    default:
                        // Only reached for a colorFormat with no case, such as one set outside
                        // selectColorFormat.
                        throw new RuntimeException("[MediaEncoder] Not supported color format! " + colorFormat);
                }
            }

        }
        return program;
    }

    @SuppressLint("NewApi")
    public ByteBuffer getOutputBuffer(int index, ByteBuffer[] buffers) {
        // On API 21+ the array argument is ignored, matching getOutputBuffers returning null
        // there.
        return (isApi21OrLater() ? codec.getOutputBuffer(index) : buffers[index]);
    }

    public void start() {
        // In mode 1 there is no codec to start.
        if (mode != 1) {
            codec.start();
        }
    }

    public void stop() {
        // The guards keep stop and release from touching a codec that mode 1 or an unconfigured
        // encoder never created.
        if (isCreated()) {
            codec.stop();
        }
    }

    public void release() {
        if (isCreated()) {
            codec.release();
        }
    }

    public ByteBuffer[] getInputBuffers() {
        // Returns null on API 21+, where per-index getters replace the arrays.
        return isApi21OrLater() ? null : codec.getInputBuffers();
    }

    public ByteBuffer[] getOutputBuffers() {
        return isApi21OrLater() ? null : codec.getOutputBuffers();
    }

    public boolean isCreated() {
        return codec != null;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Private methods:

    @SuppressLint("NewApi")
    private void feedInput(NGLImage image, boolean isEos) {
        // Waits for a free input buffer. For a frame it fills the buffer with image.download and
        // queues frameSize bytes; at end of stream it queues an empty buffer with the end flag. If
        // no buffer is free in time, nothing is queued.
        ByteBuffer[] inputBuffers = getInputBuffers();

        // Timeout in microseconds: 10000 means waiting at most 10 ms.
        int inputIndex = codec.dequeueInputBuffer(10000);
        if (inputIndex >= 0) {
            ByteBuffer input = getInputBuffer(inputIndex, inputBuffers);
            // clear resets position and limit, so download writes from the start of a buffer the
            // codec may have left partly used.
            input.clear();

            if (isEos) {
                // An end-of-stream buffer carries no data; its timestamp is the current monotonic
                // time, changed from nanoseconds to microseconds.
                codec.queueInputBuffer(inputIndex, 0, 0,
                        System.nanoTime() / 1000, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            } else {
                image.download(input, imageFormat, colorFormat);

                int bufferFlags = 0;
                // The image timestamp is divided by 1000 for MediaCodec's microsecond presentation
                // time: 33,000,000 becomes 33,000.
                codec.queueInputBuffer(inputIndex, 0, frameSize, image.getTimestamp() / 1000, bufferFlags);
            }
        }
    }

    /**
     * Used when a codec lists color format 0. Names containing the given substring get the TI
     * packed semi-planar format; all others get YUV420SemiPlanar.
     */
    private static int fallbackColorFormat(String name) {
        return name.contains("OMX.TI.DUCATI1")
                ? MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar
                : MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
    }

    /**
     * Accepts the same 21 formats that createProgram's pre-18 switch handles, so a format that
     * passes here always gets a shader. Keep the two lists in step.
     */
    private static boolean isSupportedColorFormat(int colorFormat) {
        switch (colorFormat) {
            case MediaCodecInfo.CodecCapabilities.COLOR_Format24bitRGB888:
            case MediaCodecInfo.CodecCapabilities.COLOR_Format24bitBGR888:
            case MediaCodecInfo.CodecCapabilities.COLOR_Format32bitBGRA8888:
            case MediaCodecInfo.CodecCapabilities.COLOR_Format32bitARGB8888:

            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV411Planar:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV411PackedPlanar:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:

            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV422Planar:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV422PackedPlanar:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV422SemiPlanar:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV422PackedSemiPlanar:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYCbYCr:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYCrYCb:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatCbYCrY:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatCrYCbY:

            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV444Interleaved:
            case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
            case MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar:
                return true;
            default:
                return false;
        }
    }

    @SuppressLint("NewApi")
    private void setBitrateMode(MediaFormat format, MediaCodecInfo codecInfo, String mimeType) {
        if (isApi21OrLater()) {
            MediaCodecInfo.EncoderCapabilities encCaps = codecInfo.getCapabilitiesForType(mimeType).
                    getEncoderCapabilities();
            if (constantBitrate) {
                if (encCaps.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR)) {
                    format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
                }
            } else {
                if (encCaps.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR)) {
                    format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
                }
            }
        }
    }

    private static final boolean isApi18OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    private static final boolean isApi21OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * On API 18+ input comes through the surface, so MediaCodec's surface end-of-stream call is
     * used. Older devices queue an empty buffer with the end flag through feedInput, where the
     * null image is never touched.
     */
    public void signalEndOfStream(){
        if (isApi18OrLater()) {
            codec.signalEndOfInputStream();
        } else {
            feedInput(null, true);
        }
    }

    /**
     * Passes through to MediaCodec; the format is only final once output has started, typically
     * after the output-format-changed code from dequeueOutputBuffer.
     */
    public MediaFormat getOutputFormat(){
        return codec.getOutputFormat();
    }

}
