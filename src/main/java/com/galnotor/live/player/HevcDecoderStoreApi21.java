/*
 * Queries the platform MediaCodecList to answer HEVC decoder questions. It checks whether a named
 * codec can decode a given size and frame rate, picks a hint decoder name, and feeds every codec
 * entry to HevcDecoderStore for collection. Every public method catches all throwables and falls
 * back to a fixed result, so callers never see an exception from the codec framework.
 */
package com.galnotor.live.player;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.text.TextUtils;

import java.util.Locale;
import java.util.Set;

/** API 21+：MediaCodecList、分辨率探测 */
public final class HevcDecoderStoreApi21 {

    private HevcDecoderStoreApi21() {
    }

    /**
     * Rounds width and height up to the codec's alignment. For example, width 1918 with alignment
     * 16 gives (1918 + 15) / 16 * 16 = 1920. Alignment defaults to 2 if the query throws, and is
     * at least 1 so the division cannot be by zero.
     */
    private static int[] alignVideoSize(MediaCodecInfo.VideoCapabilities videoCaps, int width, int height) {
        int alignW = 2;
        int alignH = 2;
        try {
            alignW = Math.max(1, videoCaps.getWidthAlignment());
            alignH = Math.max(1, videoCaps.getHeightAlignment());
        } catch (Throwable ignored) {
        }
        int w = ((width + alignW - 1) / alignW) * alignW;
        int h = ((height + alignH - 1) / alignH) * alignH;
        return new int[]{w, h};
    }

    /**
     * Returns the platform's decoder name for the format. A null result or any throw becomes "".
     */
    private static String findDecoderHint(MediaCodecList codecList, String mime, int w, int h) {
        try {
            String codec = codecList.findDecoderForFormat(MediaFormat.createVideoFormat(mime, w, h));
            return codec != null ? codec : "";
        } catch (Throwable ignored) {
        }
        return "";
    }

    /**
     * Matches the name case-insensitively across all codecs, not only regular ones. Returns null
     * when nothing matches.
     */
    private static MediaCodecInfo findInfo(String name) {
        MediaCodecList list = new MediaCodecList(MediaCodecList.ALL_CODECS);
        for (MediaCodecInfo info : list.getCodecInfos()) {
            if (name.equalsIgnoreCase(info.getName())) {
                return info;
            }
        }
        return null;
    }

    public static boolean isSizeAndRateSupported(String codecName, String mime, int width, int height, double fps) {
        // With no codec name or no usable size there is nothing to check, so the answer is true.
        // An unknown codec or missing video capabilities gives false.
        if (TextUtils.isEmpty(codecName) || width <= 0 || height <= 0) {
            return true;
        }
        try {
            MediaCodecInfo info = findInfo(codecName);
            if (info == null) {
                return false;
            }
            String mimeType = TextUtils.isEmpty(mime) ? "video/hevc" : mime;
            MediaCodecInfo.CodecCapabilities caps;
            try {
                caps = info.getCapabilitiesForType(mimeType);
            } catch (Throwable ignored) {
                return false;
            }
            if (caps == null) {
                return false;
            }
            MediaCodecInfo.VideoCapabilities videoCaps = caps.getVideoCapabilities();
            if (videoCaps == null) {
                return false;
            }
            int[] alignedDim = alignVideoSize(videoCaps, width, height);
            int w = alignedDim[0];
            int h = alignedDim[1];
            // A frame rate below 1 means the rate is unknown, so only the size is checked.
            if (fps < 1.0) {
                return videoCaps.isSizeSupported(w, h);
            }
            // The fractional rate is dropped before the check, so 29.97 is checked as 29.
            double rate = Math.floor(fps);
            if (videoCaps.areSizeAndRateSupported(w, h, rate)) {
                return true;
            }
            // 竖屏尺寸再按横屏方向探测一次
            if (width < height) {
                int[] swapped = alignVideoSize(videoCaps, height, width);
                if (fps < 1.0) {
                    return videoCaps.isSizeSupported(swapped[0], swapped[1]);
                }
                return videoCaps.areSizeAndRateSupported(swapped[0], swapped[1], rate);
            }
            return false;
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Asks for a 1080p decoder first, then a 720p one. A name that Media3CodecPick marks as
     * software-only, or that contains ".secure", is discarded as a hint.
     */
    public static String platformFormatHint() {
        try {
            MediaCodecList codecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
            String codec = findDecoderHint(codecList, "video/hevc", 1920, 1080);
            if (TextUtils.isEmpty(codec)) {
                codec = findDecoderHint(codecList, "video/hevc", 1280, 720);
            }
            if (!TextUtils.isEmpty(codec)) {
                if (Media3CodecPick.softwareOnlyByName(codec)
                        || codec.toLowerCase(Locale.US).contains(".secure")) {
                    return "";
                }
            }
            return codec != null ? codec : "";
        } catch (Throwable ignored) {
        }
        return "";
    }

    /**
     * Adds entries to out through HevcDecoderStore.considerFromApi21. A throw stops the scan
     * quietly, and entries already added stay in out.
     */
    public static void scanInto(Set<String> out) {
        try {
            MediaCodecInfo[] infos = new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos();
            for (MediaCodecInfo info : infos) {
                HevcDecoderStore.considerFromApi21(info, out);
            }
        } catch (Throwable ignored) {
        }
    }
}
