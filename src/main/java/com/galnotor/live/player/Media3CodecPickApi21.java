/*
 * Runs the MediaCodecList and CodecCapabilities queries that Media3CodecPick reaches only by
 * reflection, so each public method's parameter types must stay in step with the Class arrays
 * given to api21Invoke. Each lookup builds a fresh ALL_CODECS list: collectDecoders appends
 * decoder names to the caller's list, while the per-decoder checks locate a codec with findInfo
 * and resolveCodecMime and then read its capabilities. Missing capability data mostly yields true,
 * and decoders absent from the list are judged by name through Media3CodecPick.softwareOnlyByName.
 */
package com.galnotor.live.player;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.text.TextUtils;

import java.util.List;
import java.util.Locale;

/** API 21+ MediaCodecList and CodecCapabilities queries. */
public final class Media3CodecPickApi21 {

    private Media3CodecPickApi21() {
    }

    /**
     * Rounds each dimension up to the codec's alignment, for example height 1080 with alignment 16
     * becomes 1088; if the query fails both default to 2, and a reported value below 1 is raised
     * to 1 so the division cannot be by zero.
     */
    private static int[] alignVideoSize(MediaCodecInfo.VideoCapabilities vc, int width, int height) {
        int alignW = 2;
        int alignH = 2;
        try {
            alignW = Math.max(1, vc.getWidthAlignment());
            alignH = Math.max(1, vc.getHeightAlignment());
        } catch (Throwable ignored) {
        }
        int aw = ((width + alignW - 1) / alignW) * alignW;
        int ah = ((height + alignH - 1) / alignH) * alignH;
        return new int[]{aw, ah};
    }

    /**
     * Returns true once the scan completes, even with nothing added, so the caller falls back to
     * its legacy walk only when the list could not be read or the scan threw; names appended
     * before an exception stay in out.
     */
    public static boolean collectDecoders(String mimeType,
                                          boolean secureDecodersExplicit,
                                          boolean requiresTunnelingDecoder,
                                          List<String> out) {
        try {
            // ALL_CODECS also lists codecs meant for special uses such as tunneled playback, which
            // the tunneling filter below depends on seeing.
            MediaCodecInfo[] infos = new MediaCodecList(
                    MediaCodecList.ALL_CODECS).getCodecInfos();
            if (infos == null) {
                return false;
            }
            String want = Media3CodecPick.normalizeMime(mimeType);
            for (int i = 0; i < infos.length; i++) {
                MediaCodecInfo info = infos[i];
                if (info == null || info.isEncoder()) {
                    continue;
                }
                String name = info.getName();
                if (TextUtils.isEmpty(name)) {
                    continue;
                }
                // On API 29+ alias entries are skipped so a codec listed under extra names is
                // reported once; if the alias query throws, the codec is kept.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try {
                        if (info.isAlias()) {
                            continue;
                        }
                    } catch (Throwable ignored) {
                    }
                }
                String lowerName = name.toLowerCase(Locale.US);
                if (!secureDecodersExplicit && lowerName.endsWith(".secure")) {
                    continue;
                }
                if (!Media3CodecPick.mimeDeclared(info, want)) {
                    continue;
                }
                // Capabilities must be requested with the type string the codec declares, which
                // can differ from the normalized MIME for HEVC spellings.
                String codecMime = resolveCodecMime(info, want);
                if (codecMime == null) {
                    continue;
                }
                // With tunneling required, a codec stays only if it reports tunneled playback and
                // any error drops it; otherwise codecs that require tunneling are dropped while
                // errors keep the codec.
                if (requiresTunnelingDecoder) {
                    try {
                        MediaCodecInfo.CodecCapabilities tc = info.getCapabilitiesForType(codecMime);
                        if (tc == null || !tc.isFeatureSupported(
                                MediaCodecInfo.CodecCapabilities.FEATURE_TunneledPlayback)) {
                            continue;
                        }
                    } catch (Throwable ignored) {
                        continue;
                    }
                } else {
                    try {
                        MediaCodecInfo.CodecCapabilities ntc = info.getCapabilitiesForType(codecMime);
                        if (ntc != null && ntc.isFeatureRequired(
                                MediaCodecInfo.CodecCapabilities.FEATURE_TunneledPlayback)) {
                            continue;
                        }
                    } catch (Throwable ignored) {
                    }
                }
                out.add(name);
            }
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Linear case-insensitive search returning the first codec with that name; it can throw, and
     * each caller wraps it in a catch.
     */
    private static MediaCodecInfo findInfo(String decoderName) {
        MediaCodecInfo[] infos = new MediaCodecList(
                MediaCodecList.ALL_CODECS).getCodecInfos();
        for (int j = 0; j < infos.length; j++) {
            if (decoderName.equalsIgnoreCase(infos[j].getName())) {
                return infos[j];
            }
        }
        return null;
    }

    /**
     * A blank name or negative profile, missing capabilities, an empty profile list or any
     * exception give true; an unknown decoder is judged by name; a codec declaring no matching
     * type gives false.
     */
    public static boolean isProfileSupported(String decoderName, String mime, int profile, int level,
                                             boolean tunneling) {
        if (TextUtils.isEmpty(decoderName) || profile < 0) {
            return true;
        }
        try {
            MediaCodecInfo info = findInfo(decoderName);
            if (info == null) {
                return !Media3CodecPick.softwareOnlyByName(decoderName);
            }
            String want = Media3CodecPick.normalizeMime(mime);
            String codecMime = resolveCodecMime(info, want);
            if (codecMime == null) {
                return false;
            }
            MediaCodecInfo.CodecCapabilities caps = info.getCapabilitiesForType(codecMime);
            if (caps == null) {
                return true;
            }
            MediaCodecInfo.CodecProfileLevel[] pls = caps.profileLevels;
            if (pls == null || pls.length == 0) {
                return true;
            }
            // Any listed entry with the same profile value accepts, so profile 8 matches an entry
            // reporting 8 at any level unless the level check below applies.
            for (int p = 0; p < pls.length; p++) {
                MediaCodecInfo.CodecProfileLevel pl = pls[p];
                if (pl.profile != profile) {
                    continue;
                }
                // The level is only enforced when the flag is set.
                if (tunneling && level > 0 && pl.level < level) {
                    continue;
                }
                return true;
            }
            // Profile not listed: only platform software names are rejected here, and every other
            // decoder is still accepted.
            String nameL = decoderName.toLowerCase(Locale.US);
            return !(nameL.startsWith("omx.google.") || nameL.startsWith("c2.android.")
                    || nameL.startsWith("c2.google."));
        } catch (Throwable t) {
            return true;
        }
    }

    /**
     * A blank name or a non-positive size counts as supported; unlike the profile check, an
     * exception here gives false.
     */
    public static boolean isSizeAndRateSupported(String decoderName, String mime,
                                                 int sampleWidth, int sampleHeight, double frameRate) {
        if (TextUtils.isEmpty(decoderName) || sampleWidth <= 0 || sampleHeight <= 0) {
            return true;
        }
        try {
            MediaCodecInfo info = findInfo(decoderName);
            if (info == null) {
                return !Media3CodecPick.softwareOnlyByName(decoderName);
            }
            String want = Media3CodecPick.normalizeMime(mime);
            String codecMime = resolveCodecMime(info, want);
            // With no declared type matching, the raw MIME is tried, and failing to get
            // capabilities for it counts as supported.
            if (codecMime == null) {
                codecMime = mime;
            }
            MediaCodecInfo.CodecCapabilities caps;
            try {
                caps = info.getCapabilitiesForType(codecMime);
            } catch (Throwable t) {
                return true;
            }
            if (caps == null) {
                return true;
            }
            MediaCodecInfo.VideoCapabilities vc = caps.getVideoCapabilities();
            if (vc == null) {
                return true;
            }
            int[] aligned = alignVideoSize(vc, sampleWidth, sampleHeight);
            int aw = aligned[0];
            int ah = aligned[1];

            // A rate below 1 is read as unknown and only the size is checked; otherwise the rate
            // is floored, so 29.97 is tested as 29.
            if (frameRate < 1.0d) {
                if (vc.isSizeSupported(aw, ah)) {
                    return true;
                }
            } else if (vc.areSizeAndRateSupported(aw, ah, Math.floor(frameRate))) {
                return true;
            }
            // Retry with the dimensions swapped for portrait content.
            if (sampleWidth < sampleHeight) {
                // Only portrait input reaches this retry: 1080x1920 is re-aligned and tested as
                // 1920x1080 under the same rate rule.
                int[] alignedT = alignVideoSize(vc, sampleHeight, sampleWidth);
                if (frameRate < 1.0d) {
                    return vc.isSizeSupported(alignedT[0], alignedT[1]);
                }
                return vc.areSizeAndRateSupported(alignedT[0], alignedT[1], Math.floor(frameRate));
            }
            // Landscape or square input that failed the first test ends here.
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Media3CodecPick calls this only on API 29+, where MediaCodecInfo.isSoftwareOnly exists; an
     * unknown name or any error falls back to the name heuristics.
     */
    public static boolean isSoftwareOnlyV29(String decoderName) {
        try {
            MediaCodecInfo info = findInfo(decoderName);
            if (info != null) {
                return info.isSoftwareOnly();
            }
        } catch (Throwable ignored) {
        }
        return Media3CodecPick.softwareOnlyByName(decoderName);
    }

    /**
     * Returns whether any reported performance point covers the size and rate,
     * or null when none could be evaluated.
     */
    private static Boolean performancePointsCover(MediaCodecInfo.VideoCapabilities vc, int width,
                                                  int height, double frameRate) {
        try {
            boolean covered = false;
            Object points = vc.getClass().getMethod("getSupportedPerformancePoints").invoke(vc);
            if (points instanceof List && !((List<?>) points).isEmpty()) {
                List<?> list = (List<?>) points;
                int fps = frameRate < 1.0d ? 30 : (int) Math.floor(frameRate);
                boolean checked = false;
                for (int i = 0; i < list.size(); i++) {
                    Object point = list.get(i);
                    if (point == null) {
                        continue;
                    }
                    try {
                        Object result = point.getClass()
                                .getMethod("covers", int.class, int.class, int.class)
                                .invoke(point, width, height, fps);
                        checked = true;
                        if (result instanceof Boolean && (Boolean) result) {
                            covered = true;
                            break;
                        }
                    } catch (Throwable ignored) {
                    }
                }
                if (!checked) {
                    return null;
                }
                return covered;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Returns the codec's own spelling of the type: an exact case-insensitive match first, then,
     * for HEVC requests, the first declared type passing HevcDecoderStore.isHevcMime; null when
     * nothing matches or the query fails.
     */
    private static String resolveCodecMime(MediaCodecInfo info, String want) {
        try {
            String[] types = info.getSupportedTypes();
            if (types == null) {
                return null;
            }
            for (int i = 0; i < types.length; i++) {
                if (want.equalsIgnoreCase(types[i])) {
                    return types[i];
                }
            }
            if (HevcDecoderStore.isHevcMime(want)) {
                for (int i = 0; i < types.length; i++) {
                    if (HevcDecoderStore.isHevcMime(types[i])) {
                        return types[i];
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }
}
