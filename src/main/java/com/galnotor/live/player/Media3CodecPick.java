/*
 * Picks video decoder names for a MIME type, keeping hardware decoders and ranking them for a
 * given format. getDecoderInfos enumerates decoders through the API 21 queries in
 * Media3CodecPickApi21, reached by reflection via api21Invoke, or else through the older
 * MediaCodecList index walk. It then strips software-only names and stores the result in a static
 * cache shared with mergeHwCandidates. orderedForFormat reads that cache, puts functionally
 * supported decoders and a stored preferred HEVC decoder first, and drops names failing the size,
 * rate and profile checks. When a platform query cannot be evaluated, the checks lean toward
 * accepting the decoder.
 */
package com.galnotor.live.player;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Hardware-first video decoder selection with a per-MIME decoder name cache.
 */
public final class Media3CodecPick {

    /**
     * Maps a key of lowercased MIME plus the two flags, for example "video/avc|0|0", to an
     * unmodifiable list of decoder names; empty results are cached too, and both writers run under
     * the class lock.
     */
    private static final Map<String, List<String>> decoderCache = new HashMap<>();
    /**
     * Set once by api21(); once api21Resolved is true the stored value, possibly null, is returned
     * without another lookup.
     */
    private static Class<?> api21Class;
    private static boolean api21Resolved;

    /**
     * Shorthand for the non-secure, non-tunneling query, which is the "|0|0" cache entry that
     * mergeHwCandidates also rewrites.
     */
    public static List<String> getDecoderInfos(String mimeType) {
        return getDecoderInfos(mimeType, false, false);
    }

    /**
     * Repeated calls with one key return the same shared unmodifiable list, so callers must copy
     * before sorting, as orderedForFormat does. A null or empty MIME gives an empty list without
     * touching the cache.
     */
    public static synchronized List<String> getDecoderInfos(String mimeType,
                                                            boolean secureDecodersExplicit,
                                                            boolean requiresTunnelingDecoder) {
        if (TextUtils.isEmpty(mimeType)) {
            return Collections.emptyList();
        }
        String cacheKey = mimeType.toLowerCase(Locale.US)
                + "|" + (secureDecodersExplicit ? 1 : 0)
                + "|" + (requiresTunnelingDecoder ? 1 : 0);
        List<String> cached = decoderCache.get(cacheKey);
        if (cached != null) {
            return cached;
        }

        List<String> names = new ArrayList<>();
        LinkedHashSet<String> seen = new LinkedHashSet<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The reflective call fills names directly; a null result (class or method missing, or
            // an exception) or false sends control to the legacy walk.
            Object ok = api21Invoke("collectDecoders",
                    new Class[]{String.class, boolean.class, boolean.class, List.class},
                    mimeType, secureDecodersExplicit, requiresTunnelingDecoder, names);
            if (!(ok instanceof Boolean) || !(Boolean) ok) {
                collectLegacy(mimeType, secureDecodersExplicit, names, seen);
            }
        } else {
            collectLegacy(mimeType, secureDecodersExplicit, names, seen);
        }

        // Walks backward so removals do not shift the indices still to visit.
        for (int i = names.size() - 1; i >= 0; i--) {
            if (isSoftwareOnly(names.get(i))) {
                names.remove(i);
            }
        }
        List<String> out = Collections.unmodifiableList(new ArrayList<>(names));
        decoderCache.put(cacheKey, out);
        return out;
    }

    /**
     * Resolves the helper class at most once; below API 21 it records null, so every later
     * api21Invoke returns null at once.
     */
    private static Class<?> api21() {
        if (api21Resolved) {
            return api21Class;
        }
        api21Resolved = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return null;
        }
        try {
            api21Class = Media3CodecPickApi21.class;
        } catch (Throwable t) {
            api21Class = null;
        }
        return api21Class;
    }

    /**
     * Calls a public static helper method by name and parameter types, which must match its
     * declared signature exactly; any lookup or invocation failure yields null, which callers read
     * as "could not evaluate".
     */
    private static Object api21Invoke(String method, Class<?>[] types, Object... args) {
        try {
            Class<?> clazz = api21();
            if (clazz == null) {
                return null;
            }
            Method m = clazz.getMethod(method, types);
            return m.invoke(null, args);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Pre-API 21 enumeration by index: skips encoders, blank or already seen names, names ending
     * in .secure unless secure decoders were asked for, and codecs not declaring the MIME; an
     * exception stops the walk and keeps what was collected so far.
     */
    private static void collectLegacy(String mimeType,
                                      boolean secureDecodersExplicit,
                                      List<String> names,
                                      LinkedHashSet<String> seen) {
        try {
            int count = MediaCodecList.getCodecCount();
            for (int i = 0; i < count; i++) {
                MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
                if (info == null || info.isEncoder()) {
                    continue;
                }
                String name = info.getName();
                if (TextUtils.isEmpty(name) || seen.contains(name)) {
                    continue;
                }
                if (!secureDecodersExplicit
                        && name.toLowerCase(Locale.US).endsWith(".secure")) {
                    continue;
                }
                if (!mimeDeclared(info, mimeType)) {
                    continue;
                }
                seen.add(name);
                names.add(name);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Checks only the profile: profiles mapToAndroidProfile cannot translate, and helper results
     * that are not a Boolean, count as supported, so only an explicit false from
     * isProfileSupported rejects. Level is passed through, but with tunneling false the helper
     * does not enforce it.
     */
    public static boolean isFormatFunctionallySupported(String decoderName, String mime,
                                                        int profile, int level) {
        if (TextUtils.isEmpty(decoderName)) {
            return false;
        }
        int androidProfile = mapToAndroidProfile(mime, profile);
        if (androidProfile < 0) {
            return true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Object ok = api21Invoke("isProfileSupported",
                    new Class[]{String.class, String.class, int.class, int.class, boolean.class},
                    decoderName, normalizeMime(mime), androidProfile, level, false);
            if (ok instanceof Boolean) {
                return (Boolean) ok;
            }
        }
        return true;
    }

    /**
     * Requires a non-empty, non-software decoder that passes the profile check, then rejects only
     * on an explicit false from isSizeAndRateSupported; a null from a failed reflective call lets
     * it pass.
     */
    public static boolean isFormatSupported(String decoderName, String mime, int sampleWidth,
                                            int sampleHeight, double frameRate,
                                            int profile, int level) {
        if (TextUtils.isEmpty(decoderName) || isSoftwareOnly(decoderName)) {
            return false;
        }
        if (!isFormatFunctionallySupported(decoderName, mime, profile, level)) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Object ok = api21Invoke("isSizeAndRateSupported",
                    new Class[]{String.class, String.class, int.class, int.class, double.class},
                    decoderName, mime, sampleWidth, sampleHeight, frameRate);
            if (Boolean.FALSE.equals(ok)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Empty names count as software. On API 29+ the platform flag read by isSoftwareOnlyV29
     * decides; below that, or if the call fails, the prefixes in softwareOnlyByName decide.
     */
    public static boolean isSoftwareOnly(String decoderName) {
        if (TextUtils.isEmpty(decoderName)) {
            return true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Object ok = api21Invoke("isSoftwareOnlyV29",
                    new Class[]{String.class}, decoderName);
            if (ok instanceof Boolean) {
                return (Boolean) ok;
            }
        }
        return softwareOnlyByName(decoderName);
    }

    /**
     * Returns -1 for "no usable profile", which isFormatFunctionallySupported treats as supported.
     * HEVC keeps only 1 to 4 unchanged; AVC keeps values up to 16 unchanged and translates larger
     * ones through the table, so 100 becomes 8 and 244 becomes 64; any other MIME gives -1.
     */
    public static int mapToAndroidProfile(String mime, int profile) {
        if (profile < 0) {
            return -1;
        }
        String m = normalizeMime(mime);
        if (m == null) {
            return -1;
        }
        if (m.contains("hevc") || m.contains("h265")) {
            if (profile == 1 || profile == 2 || profile == 3 || profile == 4) {
                return profile;
            }
            return -1;
        }
        if (m.contains("avc") || m.contains("h264")) {
            if (profile <= 16) {
                return profile;
            }
            switch (profile) {
                case 66:
                    return 1;
                case 77:
                    return 2;
                case 88:
                    return 4;
                case 100:
                    return 8;
                case 110:
                    return 16;
                case 122:
                    return 32;
                case 244:
                    return 64;
                case 578:
                    return 65536;
                default:
                    return -1;
            }
        }
        return -1;
    }

    /** Merge hardware candidates into the same cache read via getDecoderInfos. */
    public static synchronized void mergeHwCandidates(String mimeType, List<String> candidates) {
        if (TextUtils.isEmpty(mimeType) || candidates == null || candidates.isEmpty()) {
            return;
        }
        String mime = normalizeMime(mimeType);
        // Same key getDecoderInfos builds with both flags off; if that entry is absent it is built
        // first so the merge keeps the enumerated decoders.
        String cacheKey = mime.toLowerCase(Locale.US) + "|0|0";
        List<String> existing = decoderCache.get(cacheKey);
        if (existing == null) {
            getDecoderInfos(mime);
            existing = decoderCache.get(cacheKey);
        }
        LinkedHashSet<String> merged = new LinkedHashSet<>();
        // Candidates come first and keep their order; names that are software-only or contain
        // .secure anywhere are dropped, and if none survive the cache is left untouched.
        for (String name : candidates) {
            if (!TextUtils.isEmpty(name) && !isSoftwareOnly(name)
                    && !name.toLowerCase(Locale.US).contains(".secure")) {
                merged.add(name);
            }
        }
        if (merged.isEmpty()) {
            return;
        }
        // Cached entries are appended after the candidates and the set drops duplicates, so
        // candidates [A, C] with cached [B, A] give [A, C, B].
        if (existing != null) {
            for (String name : existing) {
                if (!TextUtils.isEmpty(name) && !isSoftwareOnly(name)) {
                    merged.add(name);
                }
            }
        }
        List<String> out = Collections.unmodifiableList(new ArrayList<>(merged));
        decoderCache.put(cacheKey, out);
    }

    /**
     * Accepts when a declared type equals the normalized MIME ignoring case, or when both pass
     * HevcDecoderStore.isHevcMime; a null type list or an exception gives false.
     */
    public static boolean mimeDeclared(MediaCodecInfo info, String mimeType) {
        if (info == null || TextUtils.isEmpty(mimeType)) {
            return false;
        }
        try {
            String[] mimes = info.getSupportedTypes();
            if (mimes == null) {
                return false;
            }
            String want = normalizeMime(mimeType);
            for (int j = 0; j < mimes.length; j++) {
                if (want.equalsIgnoreCase(mimes[j])) {
                    return true;
                }
                if (HevcDecoderStore.isHevcMime(want)
                        && HevcDecoderStore.isHevcMime(mimes[j])) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Trims, lowercases and folds aliases, so " Video/X-H265 " becomes "video/hevc" and
     * "video/avc1" becomes "video/avc"; null or empty input is returned as is.
     */
    public static String normalizeMime(String mime) {
        if (TextUtils.isEmpty(mime)) {
            return mime;
        }
        String lower = mime.trim().toLowerCase(Locale.US);
        if ("video/h265".equals(lower) || "video/x-h265".equals(lower)) {
            return "video/hevc";
        }
        if ("video/x-h264".equals(lower) || "video/avc1".equals(lower)) {
            return "video/avc";
        }
        return lower;
    }

    /**
     * Copies the cached list because it is unmodifiable. Collections.sort is stable, so the
     * comparator moves functionally supported decoders ahead while keeping enumeration order
     * within each group; each comparison repeats the reflective profile query.
     */
    public static List<String> orderedForFormat(Context context, String mimeType,
                                                int sampleWidth, int sampleHeight,
                                                double frameRate, int profile, int level) {
        final String mime = normalizeMime(mimeType);
        List<String> infos = new ArrayList<>(getDecoderInfos(mime));
        Collections.sort(infos, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                boolean suppA = isFormatFunctionallySupported(a, mime, profile, level);
                boolean suppB = isFormatFunctionallySupported(b, mime, profile, level);
                return Boolean.compare(suppB, suppA);
            }
        });

        LinkedHashSet<String> finalOrder = new LinkedHashSet<>();
        // For HEVC only, the stored preferred decoder goes first when it passes the full format
        // check, even if enumeration did not list it.
        if (context != null && HevcDecoderStore.isHevcMime(mime)) {
            String preferred = HevcDecoderStore.getPreferred(context);
            if (!TextUtils.isEmpty(preferred)
                    && isFormatSupported(preferred, mime, sampleWidth, sampleHeight, frameRate,
                    profile, level)) {
                finalOrder.add(preferred);
            }
        }
        for (int i = 0; i < infos.size(); i++) {
            String name = infos.get(i);
            // The set skips the preferred decoder if it appears again, and every name must pass
            // isFormatSupported, so the result can be empty.
            if (TextUtils.isEmpty(name) || finalOrder.contains(name) || isSoftwareOnly(name)) {
                continue;
            }
            if (isFormatSupported(name, mime, sampleWidth, sampleHeight, frameRate,
                    profile, level)) {
                finalOrder.add(name);
            }
        }
        return new ArrayList<>(finalOrder);
    }

    /**
     * Lowercased names starting with arc. count as hardware; listed software prefixes, .sw. inside
     * omx.sec. names and the one listed HEVC name count as software; any other name without an
     * omx. or c2. prefix is software too. So OMX.google.hevc.decoder is software and
     * c2.example.avc.decoder is not.
     */
    public static boolean softwareOnlyByName(String name) {
        if (TextUtils.isEmpty(name)) {
            return true;
        }
        String lower = name.toLowerCase(Locale.US);
        if (lower.startsWith("arc.")) {
            return false;
        }
        if (lower.startsWith("omx.google.") || lower.startsWith("omx.ffmpeg.")) {
            return true;
        }
        if (lower.startsWith("omx.sec.") && lower.contains(".sw.")) {
            return true;
        }
        if (lower.equals("omx.qcom.video.decoder.hevcswvdec")
                || lower.startsWith("c2.android.")
                || lower.startsWith("c2.google.")) {
            return true;
        }
        return !(lower.startsWith("omx.") || lower.startsWith("c2."));
    }

    private Media3CodecPick() {
    }
}
