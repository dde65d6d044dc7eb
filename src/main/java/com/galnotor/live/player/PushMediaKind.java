package com.galnotor.live.player;

import android.text.TextUtils;

import app.tasks.StreamUrls;

/**
 * Classifies a play link as catchup, timeshift, VOD, short video or none, from keywords in
 * the url and the item's duration.
 */
public final class PushMediaKind {
    public static final int NONE = 0;
    public static final int CATCHUP = 1;
    public static final int SHIFT = 2;
    public static final int VOD = 3;
    /** Short item, no longer than {@link #VIDEO_MAX_MS}. */
    public static final int VIDEO = 4;

    /** Longest duration still treated as a VIDEO item (10 minutes). */
    static final long VIDEO_MAX_MS = 10L * 60L * 1000L;

    private PushMediaKind() {}

    public static boolean looksCatchup(String playLink) {
        if (TextUtils.isEmpty(playLink)) return false;
        String l = playLink.toLowerCase();
        return l.contains("catchup") || l.contains("tvback") || l.contains("huikan")
                || l.contains("mode=catchup");
    }

    public static boolean looksTimeshift(String playLink) {
        if (TextUtils.isEmpty(playLink)) return false;
        String l = playLink.toLowerCase();
        return l.contains("timeshift") || l.contains("time-shift") || l.contains("time_shift")
                || l.contains("mode=timeshift");
    }

    public static int classify(String orig, boolean exclVod, long durMs) {
        return classify(orig, exclVod, durMs, false);
    }

    /**
     * @param hintVod when set, the duration alone decides between VIDEO and VOD once the url is
     *                neither catchup nor timeshift.
     */
    public static int classify(String orig, boolean exclVod, long durMs, boolean hintVod) {
        // Catchup is tested first, so a url that matches both keyword sets is CATCHUP.
        if (looksCatchup(orig)) return CATCHUP;
        if (looksTimeshift(orig)) return SHIFT;
        // With the hint, an unknown duration (0 or less) is VOD; without it, it is NONE.
        if (hintVod) return durMs > 0 && durMs <= VIDEO_MAX_MS ? VIDEO : VOD;
        // Stream-protocol urls and exclVod only count when there is no hint.
        if (StreamUrls.isStreamProtocol(orig) || exclVod) return NONE;
        if (durMs <= 0) return NONE;
        // Example: 600,000 ms is VIDEO and 600,001 ms is VOD.
        return durMs <= VIDEO_MAX_MS ? VIDEO : VOD;
    }
}
