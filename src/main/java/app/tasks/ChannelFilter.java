package app.tasks;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.galnotor.live.plugin.PluginHost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import model.Category;

public abstract class ChannelFilter {

    /** Lazily built channel-id set: channels with a URL whose scheme is in the current allowed set. */
    public static volatile HashSet matchedChannelIds = null;
    /** Cache-key of the matched set (caller key + region type + allowed schemes). */
    public static volatile String matchKey = "";

    /**
     * Keyword rules per icon index.
     * A category gets the first index whose list contains a keyword found in "name englishName".
     */
    public static final String[][] categoryKeywords = {
            {""},
            {"", "favorite"},
            {"", ""},
            {"", "", "", ""},
            {"", "satellite"},
            {"", "", "", "", "", "", "", "", "", "", "", ""},
            {"", "", ""},
            {"", "", "", "", "", "", "", ""},
            {"", "movie", "film", "cinema"},
            {"", "", "", "", "", "", "", "", "", ""},
            {"", "", "", "", ""},
            {"", "", ""},
            {"", "", "", "", "", "", "", "", ""},
            {"", "", "", "", "", "", "", ""},
            {"", "", "", "", "", "", "", "", "", ""},
            {"", "", "", "", "", "", "", "", "", "", "", "", "", "", ""},
            {"", "", "", "", "", "", ""},
            {"", "", "", "", "", "", "", "", ""},
            {"", "", "", "", ""},
            {"", "", "", "", ""},
            {"", "", ""},
            {"", "", "", ""},
            {"", "", "", "", "", ""},
            {"", "", "", "", ""},
            {"", "", "", ""},
            {"", "", ""},
            {"", "", "", "", ""},
            {"", "", ""},
            {"", "", "", "", "", ""},
            {"", "", "", "", ""},
            {"", "shop"},
            {"", "", "", ""},
            {"", "", "", ""},
            {"", "", "", "", ""},
            {"", "discover"},
            {"", "test", "demo"},
            {"", "", "", "", ""},
            {"tvbus", "tv bus"},
            {"", "", "", ""},
            {"", "", ""},
            {"", "", "", "", "", ""},
            {"", "", "", "", "", "", "", "", "yy"},
            {"", "", "", "", "", ""},
            {"", "", "", "1080", "720"},
            {"", "", ""},
            {"", "", "", ""},
            {"", "", "", "", ""},
            {"", "", "", "", ""},
            {"", "", "", "", "", "", "", "", ""},
    };

    public static final int[] noIds = {};

    public static final int[] noIdsAlt = {};

    /** Returns true when the current region type has a non-empty set of allowed URL schemes. */
    public static boolean hasAllowedHosts() {
        Set hosts = getAllowedHosts();
        return hosts != null && !hosts.isEmpty();
    }

    /**
     * Assigns an icon index (position) to every category in the list.
     */
    public static void assignCategories(List categories) {
        if (categories == null) return;
        int categoryCount = 49;
        boolean[] used = new boolean[categoryCount];
        // First pass: keyword-based index. A category takes the first index
        // with a keyword found in its name and English name, or -1 when none matches.
        for (Iterator it = categories.iterator(); it.hasNext();) {
            Category c = (Category) it.next();
            if (c == null) continue;
            String haystack = ((c.name != null ? c.name : "") + " " + (c.englishName != null ? c.englishName : "")).toLowerCase(Locale.US);
            int category = -1;
            for (int idx = 0; idx < categoryCount; idx++) {
                boolean matched = false;
                for (String keyword : categoryKeywords[idx]) {
                    if (!keyword.isEmpty() && haystack.contains(keyword)) { matched = true; break; }
                }
                if (matched) { category = idx; break; }
            }
            c.position = category;
            if (category >= 0) used[category] = true;
        }
        // Second pass: unmatched categories take the first unused index from 3;
        // once all are used, they cycle through indexes 3..48.
        int spread = 0;
        for (Category c : (List<Category>) categories) {
            if (c == null || c.position >= 0) continue;
            int start = 3;
            while (start < categoryCount && used[start]) start++;
            if (start >= categoryCount) { start = 3 + (spread % (categoryCount - 3)); spread++; }
            used[start] = true;
            c.position = start;
        }
    }

    /**
     * Returns the icon index of a category; the fixed ids 0, -1 and -97 map to 0, 1 and 2.
     */
    public static int resolveCategory(Category category) {
        if (category == null) return 36;
        if (category.categoryId == 0L) return 0;
        if (category.categoryId == -1L) return 1;
        if (category.categoryId == -97L) return 2;
        return category.position >= 0 && category.position < 49 ? category.position : 36;
    }

    /** Returns true when the channel passes the scheme filter and may be shown. */
    public static boolean isChannelAllowed(long channelId, SQLiteDatabase database, String cacheKey) {
        if (!hasAllowedHosts()) return true;
        // Non-positive ids are never filtered.
        if (channelId <= 0) return true;
        // Exempt channels are never filtered.
        if (ChannelGuard.isExternalChannel(channelId)) return true;
        // Build the matched set from the channel URLs whenever the key, region type or allowed schemes change.
        if (!hasAllowedHosts()) {
            matchedChannelIds = null;
            return true;
        }
        String currentKey = (cacheKey == null ? "" : cacheKey) + "|" + GeoLocator.getRegionType()
                + "|" + getAllowedHosts().toString();
        if (matchedChannelIds == null || !currentKey.equals(matchKey)) {
            HashSet set = new HashSet();
            Cursor cursor = null;
            try {
                cursor = database.rawQuery("SELECT id, urls FROM channels", null);
                Set hosts = getAllowedHosts();
                while (cursor != null && cursor.moveToNext()) {
                    long id = cursor.getLong(0);
                    String urls = cursor.getString(1);
                    if (TextUtils.isEmpty(urls)) continue;
                    ArrayList candidates = StreamUrls.parseUrlList(urls);
                    for (int index = 0; index < candidates.size(); index++) {
                        if (isUrlAllowed((String) candidates.get(index), hosts)) {
                            set.add(id);
                            break;
                        }
                    }
                }
            } catch (Throwable t) {
                // A failed read is not kept: the channel is shown and the set is built again on the next call.
                return true;
            } finally {
                if (cursor != null) {
                    try { cursor.close(); } catch (Throwable ignored) { }
                }
            }
            matchedChannelIds = set;
            matchKey = currentKey;
            GeoLocator.getRegionType();
            AllowedSchemeCache.remember(getAllowedHosts());
        }
        HashSet ids = matchedChannelIds;
        return ids == null || ids.contains(channelId);
    }

    /** Returns true when the lowercase scheme of the URL is in the given set. */
    public static boolean isUrlAllowed(String url, Set hosts) {
        String scheme = "";
        if (url != null) {
            String normalized = StreamUrls.stripSchemePrefix(StreamUrls.normalize(url));
            if (!TextUtils.isEmpty(normalized)) {
                int idx = normalized.indexOf("://");
                if (idx > 0) scheme = normalized.substring(0, idx).trim().toLowerCase(Locale.US);
            }
        }
        return !scheme.isEmpty() && hosts.contains(scheme);
    }

    /** Allowed URL schemes for the current region type; empty when the region type is negative or no set exists. */
    public static Set getAllowedHosts() {
        int regionType = GeoLocator.getRegionType();
        if (regionType < 0) return Collections.emptySet();
        Set set = regionType == 1 ? PluginHost.alternateSchemes : PluginHost.defaultSchemes;
        return set == null ? Collections.emptySet() : set;
    }
}
