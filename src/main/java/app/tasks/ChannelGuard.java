package app.tasks;

import java.util.Iterator;

/**
 * Id ranges and area names shared by the channel lists. User channels (from playlists) have ids
 * above 900000 and user categories ids of -100 and below; built-in ones come from the server list.
 */
public abstract class ChannelGuard {
    /** Administrative suffixes dropped from area names, longest first, so "X省" and "X" match. */
    public static final String[] AREA_SUFFIXES = {
            "维吾尔自治区", "壮族自治区", "回族自治区", "特别行政区", "自治区", "自治州", "地区", "省", "市", "区", "县"
    };

    /** True for a user playlist channel, whose id is above 900000. */
    public static boolean isExternalChannel(long channelId) {
        return channelId > 900000L;
    }

    /** True for a user playlist category, whose id is -100 or below. */
    public static boolean isExternalGroup(long groupId) {
        return groupId <= -100L;
    }

    /** Favourite channel ids in favourite order. */
    public static long[] getFavoriteIds() {
        synchronized (ChannelFlagCache.LOCK) {
            long[] ids = new long[ChannelFlagCache.favoriteSort.size()];
            int i = 0;
            for (Iterator it = ChannelFlagCache.favoriteSort.keySet().iterator(); it.hasNext(); ) {
                ids[i++] = ((Long) it.next()).longValue();
            }
            return ids;
        }
    }

    /**
     * Area name for comparison: trimmed, without spaces and without one administrative suffix;
     * "" for null. A name that is only a suffix is kept as it is.
     */
    public static String normalize(String area) {
        if (area == null) return "";
        String v = area.trim().replace(" ", "").replace("\u3000", "");
        for (int i = 0; i < AREA_SUFFIXES.length; i++) {
            String suffix = AREA_SUFFIXES[i];
            if (v.length() > suffix.length() && v.endsWith(suffix)) {
                return v.substring(0, v.length() - suffix.length());
            }
        }
        return v;
    }
}
