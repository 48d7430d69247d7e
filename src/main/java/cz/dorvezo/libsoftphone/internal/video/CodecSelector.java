/*
 * Picks a MediaCodec encoder or decoder for a MIME type from the platform's regular codec list.
 * getCodec collects the matching codecs with getByMime and, for encoders, drops those that cannot
 * take COLOR_FormatSurface. It then splits the rest into hardware and software groups by name. It
 * returns the first non-blacklisted hardware codec, else the first non-blacklisted software codec,
 * else the first candidate of any kind, else null. The class holds no state beyond the constant
 * blacklist, so its methods can be called in any order.
 */
package cz.dorvezo.libsoftphone.internal.video;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import cz.dorvezo.ali.Log;
import cz.dorvezo.commons.util.CollectionUtil;

import java.util.ArrayList;

class CodecSelector {
    private static final Log LOG = new Log(CodecSelector.class);

    /**
     * Exact codec names compared against getName. A listed codec is skipped by getViableCandidate
     * but can still be returned by the last-resort fallback in getCodec.
     */
    private static final String[] CODEC_BLACKLIST = new String[]{
            "OMX.IMG.MSVDX.Decoder.VP8"
    };

    private CodecSelector() {
    }

    static MediaCodecInfo getEncoder(String mimeType) {
        return getCodec(mimeType, true);
    }

    static MediaCodecInfo getDecoder(String mimeType) {
        return getCodec(mimeType, false);
    }

    /**
     * Order inside each group follows the platform list order. With hardware codecs A
     * (blacklisted) and B, B is chosen. With only A and no software codec, both groups yield null
     * and A is returned anyway as codecCandidates.get(0).
     */
    private static MediaCodecInfo getCodec(String mimeType, boolean encoder) {
        MediaCodecInfo codecInfo;

        ArrayList<MediaCodecInfo> codecCandidates = getByMime(mimeType, encoder);
        // Decoders skip this filter and keep every matching codec whatever color formats it
        // offers.
        if (encoder) {
            filterCorrectColorFormats(codecCandidates, mimeType);
        }

        ArrayList<MediaCodecInfo> hardwareCandidates = new ArrayList<>();
        ArrayList<MediaCodecInfo> softwareCandidates = new ArrayList<>();

        sortCandidates(codecCandidates, hardwareCandidates, softwareCandidates);

        codecInfo = getViableCandidate(hardwareCandidates);
        if (codecInfo == null) {
            LOG.warning("There are no viable hw codec candidates -> using sw candidate");
            codecInfo = getViableCandidate(softwareCandidates);
            if (codecInfo == null) {
                LOG.error("There are no viable codec candidates whatsoever!");
                // Reached only when every candidate is blacklisted or there are none; the first
                // option is then used even if it is blacklisted.
                if (!codecCandidates.isEmpty()) {
                    codecInfo = codecCandidates.get(0);
                } else {
                    codecInfo = null;
                }
            }
        }
        LOG.info("Selected " + (encoder ? "encoder" : "decoder") + " codec: " + ((codecInfo != null) ? codecInfo.getName() : "null"));

        return codecInfo;
    }

    private static ArrayList<MediaCodecInfo> getByMime(String mime, boolean encoder) {
        ArrayList<MediaCodecInfo> matches = new ArrayList<>();

        // REGULAR_CODECS gives the codecs meant for normal encoding and decoding, leaving out the
        // extra ones that ALL_CODECS would add.
        MediaCodecList list = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        MediaCodecInfo[] infos = list.getCodecInfos();

        for (MediaCodecInfo info : infos) {
            if (info.isEncoder() == encoder) {
                String[] types = info.getSupportedTypes();
                for (String type : types) {
                    // Matching ignores case, so a MIME string in upper case still finds the codec.
                    if (mime.equalsIgnoreCase(type)) {
                        matches.add(info);
                    }
                }
            }
        }
        return matches;
    }

    private static void filterCorrectColorFormats(ArrayList<MediaCodecInfo> codecCandidates, String mime) {
        // Walks backward so that removing index i does not shift the entries that are still to be
        // visited.
        for (int i = codecCandidates.size() - 1; i >= 0; i--) {
            MediaCodecInfo codec = codecCandidates.get(i);
            MediaCodecInfo.CodecCapabilities capabilities = codec.getCapabilitiesForType(mime);

            if (!CollectionUtil.contains(capabilities.colorFormats, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)) {
                codecCandidates.remove(i);
            }
        }
    }

    /**
     * Name check only: a name beginning with "OMX.google" or containing ".sw." counts as software,
     * and every other name, including unknown vendors, falls into the hardware group.
     */
    private static boolean isSoftware(MediaCodecInfo codecInfo) {
        return codecInfo.getName().startsWith("OMX.google") || codecInfo.getName().contains(".sw.");
    }

    private static void sortCandidates(ArrayList<MediaCodecInfo> codecCandidates, ArrayList<MediaCodecInfo> hardwareCandidates, ArrayList<MediaCodecInfo> softwareCandidates) {
        for (MediaCodecInfo info : codecCandidates) {
            if (isSoftware(info)) {
                softwareCandidates.add(info);
            } else {
                hardwareCandidates.add(info);
            }
        }
    }

    private static boolean isBlacklisted(MediaCodecInfo codecInfo) {
        if (CollectionUtil.contains(CODEC_BLACKLIST, codecInfo.getName())) {
            return true;
        }
        return false;
    }

    /**
     * Returns the first non-blacklisted codec in list order, or null for an empty list or one
     * holding only blacklisted codecs.
     */
    private static MediaCodecInfo getViableCandidate(ArrayList<MediaCodecInfo> candidates) {
        for (MediaCodecInfo mci : candidates) {
            if (isBlacklisted(mci)) {
                LOG.warning("Skipping codec: " + mci.getName() + " because it is blacklisted!");
            } else {
                return mci;
            }
        }
        return null;
    }
}
