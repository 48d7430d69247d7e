/*
 * Builds and configures a MediaCodec video encoder from a VideoCallConfig. createCodec asks
 * CodecSelector for an encoder, creates it by name, resets it and configures it with the
 * MediaFormat from createMediaFormat. That format sets the color format, bitrate, frame rate and
 * keyframe interval. findHwEncoder is a separate static lookup that scans the codec list itself
 * instead of going through CodecSelector. Instances keep no state, so createCodec can be called
 * repeatedly.
 */
package cz.dorvezo.libsoftphone.internal.video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import cz.dorvezo.ali.Log;
import cz.dorvezo.commons.util.CollectionUtil;

import java.io.IOException;

public class EncoderFactory {
    private static final cz.dorvezo.ali.Log LOG = new cz.dorvezo.ali.Log(EncoderFactory.class);

    static final String VP8_MIME = "video/x-vnd.on2.vp8";
    static final String VP9_MIME = "video/x-vnd.on2.vp9";
    static final String H264_MIME = MediaFormat.MIMETYPE_VIDEO_AVC;
    static final String[] SOFTWARE_IMPLEMENTATION_PREFIXES = {"OMX.google.", "OMX.SEC."};
    static final String NVIDIA_PREFIX = "OMX.Nvidia.";
    static final String QCOM_PREFIX = "OMX.qcom.";
    static final String EXYNOS_PREFIX = "OMX.Exynos.";
    static final String INTEL_PREFIX = "OMX.Intel.";

    /**
     * Returns null when no encoder is found or creation throws IOException. Otherwise it returns a
     * codec configured for encoding with no surface or crypto passed to configure, which the
     * caller still has to start.
     */
    public MediaCodec createCodec(VideoCallConfig config) {
        MediaCodec codec;
        MediaCodecInfo encoderInfo;

        try {
            encoderInfo = CodecSelector.getEncoder(config.mimeType);
            if (encoderInfo == null) {
                // Thrown only to reach the catch below, so a missing encoder and a failed creation
                // end in the same log-and-return-null path.
                throw new IOException("Could not find hw encoder of type: " + config.mimeType);
            }

            codec = MediaCodec.createByCodecName(encoderInfo.getName());
        } catch (IOException e) {
            LOG.error("Initialization of video encoder failed because of: " + e.getCause());
            return null;
        }

        // Returns the freshly created codec to its uninitialized state before configure is called.
        codec.reset();

        MediaFormat format = createMediaFormat(config, encoderInfo);
        LOG.info("Creating " + format.toString());

        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

        return codec;
    }

    /**
     * Scans every advertised format. COLOR_FormatSurface wins at once. Otherwise a YUV420Flexible
     * entry is kept if one appears, and with neither the result stays -1. The error log runs on
     * every path that does not return Surface.
     */
    private int getColorFormat(String mimeType, MediaCodecInfo encoderInfo) {
        MediaCodecInfo.CodecCapabilities capabilities = encoderInfo.getCapabilitiesForType(mimeType);
        int[] goodFormats = capabilities.colorFormats;
        int colorFormat = -1;
        for (int format : goodFormats) {
            if (MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface == format) {
                return MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface;
            } else if (MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible == format) {
                colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;
            }
        }
        LOG.error("Could not use COLOR_FormatSurface! The app will most likely crash soon because of this!!!");
        return colorFormat;
    }

    private MediaFormat createMediaFormat(VideoCallConfig config, MediaCodecInfo encoderInfo) {
        LOG.info("Creating codec for config:\n" + config.toString());
        MediaFormat format = MediaFormat.createVideoFormat(config.mimeType, config.size.getWidth(), config.size.getHeight());
        int colorFormat = getColorFormat(config.mimeType, encoderInfo);
        // -1 arrives here when the codec offers neither Surface nor YUV420Flexible.
        if (colorFormat == -1) {
            LOG.fail("Could not find suitable colorFormat for codec!");
        }

        // Midpoint of the configured range: min 500000 and max 1500000 give 1000000 bit/s. The sum
        // of the two must fit in an int. The optimum computed next is only logged, never written
        // into the format.
        int averageBitrate = (config.minBitrate + config.maxBitrate) / 2;

        int optimalBitrateBitsPerSecond = calculateOptimalBitrateBitsPerSecond(config);

        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        LOG.debug("Choosing encoder bitrate %d bits, which is %d kilobytes, optimal would be %d kilobytes",
                averageBitrate, bitsToKiloBytes(averageBitrate), bitsToKiloBytes(optimalBitrateBitsPerSecond));
        format.setInteger(MediaFormat.KEY_BIT_RATE, averageBitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, config.preferredFps);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5); // 5 seconds between keyframes

        return format;
    }

    /**
     * Returns the first encoder in list order that supports the MIME type (ignoring case), offers
     * COLOR_FormatSurface, and has a name that neither starts with "OMX.google" nor contains
     * ".sw.". Failing that it returns the first surface-capable software encoder seen, or null.
     * Unlike CodecSelector, it does not check the blacklist.
     */
    public static MediaCodecInfo findHwEncoder(String mimeType) {
        MediaCodecList list = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        MediaCodecInfo[] codecInfos = list.getCodecInfos();
        MediaCodecInfo softwareCodec = null;
        for (MediaCodecInfo codecInfo : codecInfos) {
            String types[] = codecInfo.getSupportedTypes();
            for (String type : types) {
                if (mimeType.equalsIgnoreCase(type)) {
                    String name = codecInfo.getName();
                    if (codecInfo.isEncoder()) {
                        MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mimeType);
                        if (!CollectionUtil.contains(capabilities.colorFormats, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)) {
                            LOG.info("Codec \u201c%s, name \u201c%s\u201d does not support COLOR_FormatSurface\u201d:", mimeType, name);
                        } else if (!name.startsWith("OMX.google") && !name.contains(".sw.")) {
                            LOG.info("We will use codec \u201c%s\u201d", name);
                            return codecInfo;
                        } else {
                            LOG.info("Codec \u201c%s\u201d: SW encoder \u201c%s\u201d ignored", mimeType, name);
                            if (softwareCodec == null) {
                                softwareCodec = codecInfo;
                            }
                        }
                    }
                }
            }
        }
        LOG.warning("Could not find any HW encoder. Using fallback SW encoder: " + (softwareCodec != null ? softwareCodec.getName() : "null"));
        return softwareCodec;
    }

    /**
     * Integer division truncates twice: 1000000 bits gives 125000, then 125. Any value under 8000
     * gives 0.
     */
    private int bitsToKiloBytes(int bits) {
        return bits / 8 / 1000;
    }

    /**
     * At 1280x720 and 30 fps, size is 921600 and fpsAboveFifteen is 15, so b = (int)(1794.08 +
     * 1797.12) = 3591, returned as 3591000. 1920x1080 at 30 fps takes the other branch: 2000 +
     * 270*15 = 6050. Below 15 fps the fps term turns negative and lowers the estimate.
     */
    private int calculateOptimalBitrateBitsPerSecond(VideoCallConfig config) {
        // Empirical estimate in kbit/s, converted to bit/s at the end
        int fpsAboveFifteen = config.preferredFps - 15;

        int b;
        int size = config.size.getWidth() * config.size.getHeight();
        if (config.size.equals(new VideoSize(1920, 1080))) {
            // 1080p uses its own linear estimate
            b = 2000 + 270 * fpsAboveFifteen;
        } else {
            b = (int) (0.0019467 * size + 0.00013 * fpsAboveFifteen * size);
        }

        return b * 1000;
    }
}
