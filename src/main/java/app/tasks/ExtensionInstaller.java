package app.tasks;

import android.app.Activity;
import android.text.TextUtils;

import app.plugin.FileHashes;
import app.plugin.PluginInstaller;
import app.util.AppHelper;
import app.settings.VoidAction;
import com.galnotor.live.MainTask;
import com.galnotor.live.plugin.PluginHost;
import locale.Localizer;
import model.Category;
import model.Channel;
import model.PluginEntry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Multi-purpose holder whose two slots depend on the constructor used: a playlist
 * merger (channel entries and category order), a seeding wrapper around such a
 * merger, a status pair, or a queued extension install task.
 *
 * Category ids are negative (-100 and below); channel ids start above 900000.
 */
public final class ExtensionInstaller implements VoidAction {

    public Object primary;
    public Object secondary;

    /**
     * Mode 1: seeding wrapper (nested merger + list of category titles).
     * Mode 3: status pair ("net", empty message).
     * Any other mode: merger (entries keyed by category and channel name + category order).
     */
    public ExtensionInstaller(int mode) {
        if (mode != 1) {
            if (mode != 3) {
                primary = new LinkedHashMap<>();
                secondary = new LinkedHashMap<>();
                return;
            }
            primary = "net";
            secondary = "";
            return;
        }
        primary = new ExtensionInstaller(0);
        secondary = new ArrayList<>();
    }

    /**
     * Adds a channel URL (or URL list) under its category.
     * URLs already listed for the channel are skipped.
     */
    @SuppressWarnings("unchecked")
    public final void addEntry(String categoryTitle, String channelName, String url,
                          String tvgId, String area, String logo) {
        if (TextUtils.isEmpty(channelName) || TextUtils.isEmpty(url)) return;
        channelName   = channelName.trim();
        if (channelName.isEmpty()) return;
        // The URL field itself may hold several alternative lines; each part is
        // registered separately.
        ArrayList<String> parts = StreamUrls.parseUrlList(url);
        if (parts.isEmpty()) return;

        if (TextUtils.isEmpty(categoryTitle)) categoryTitle = "自定义";
        LinkedHashMap<String, Integer> categories = (LinkedHashMap<String, Integer>) secondary;
        if (!categories.containsKey(categoryTitle)) {
            categories.put(categoryTitle, categories.size());
        }

        LinkedHashMap<String, PlaylistMeta> entries = (LinkedHashMap<String, PlaylistMeta>) primary;
        String key = categoryTitle + "\u0000" + channelName;
        PlaylistMeta meta = entries.get(key);
        if (meta == null) {
            if (entries.size() >= 9999) return;
            meta = new PlaylistMeta();
            meta.categoryTitle = categoryTitle;
            meta.channelName = channelName;
            meta.tvgId   = tvgId != null ? tvgId : "";
            meta.area    = area != null ? area : "";
            meta.logo    = logo != null ? logo : "";
            entries.put(key, meta);
        }

        // Append each part unless an equivalent URL is already listed.
        for (int i = 0, n = parts.size(); i < n; i++) {
            String part = parts.get(i);
            if (!StreamUrls.containsNormalized(part, meta.urls)) meta.urls.add(part);
        }

        if (TextUtils.isEmpty(meta.tvgId)   && !TextUtils.isEmpty(tvgId))   meta.tvgId   = tvgId;
        if (TextUtils.isEmpty(meta.area)    && !TextUtils.isEmpty(area))    meta.area    = area;
        if (TextUtils.isEmpty(meta.logo)    && !TextUtils.isEmpty(logo))    meta.logo    = logo;
    }

    /**
     * Walk the merged groups and append the Category + Channel objects into the
     * caller-owned output lists. With {@code hashKey=false} ids are sequential.
     * With {@code hashKey=true} ids are derived from a hash of the category title
     * (categories) or the (title, name) pair (channels), stepping forward on collision.
     */
    @SuppressWarnings("unchecked")
    public final void populate(ListActionHandler out, boolean hashKey) {
        LinkedHashMap<String, Long> catIdByTitle = new LinkedHashMap<>();
        LinkedHashMap<Long, Boolean> usedCategoryIds = new LinkedHashMap<>();
        LinkedHashMap<Long, Boolean> usedChannelIds = new LinkedHashMap<>();
        // Categories
        int idx = 0;
        for (Map.Entry<String, Integer> e : ((LinkedHashMap<String, Integer>) secondary).entrySet()) {
            Category c = new Category();
            long catId = -100L;
            if (hashKey) {
                int start = (0x7FFFFFFF & FileHashes.md5Of("c:" + e.getKey()).hashCode()) % 99;
                for (int i = 0; i < 99; i++) {
                    long candidate = -100L - (start + i) % 99;
                    if (!usedCategoryIds.containsKey(candidate)) {
                        catId = candidate;
                        break;
                    }
                }
            } else {
                catId = -100L - idx;   // sequential, no hash
            }
            c.categoryId = catId;
            c.name = e.getKey();
            c.englishName = c.name;
            c.sortOrder = idx;
            ((List) out.items).add(c);
            catIdByTitle.put(e.getKey(), c.categoryId);
            usedCategoryIds.put(c.categoryId, Boolean.TRUE);
            idx++;
        }
        // Channels
        int chIdx = 0;
        for (PlaylistMeta m : ((LinkedHashMap<String, PlaylistMeta>) primary).values()) {
            chIdx++;
            Channel c = new Channel();
            long chId;
            if (hashKey) {
                String keyStr = m.categoryTitle + "\u0000" + m.channelName;
                int start = (FileHashes.md5Of(keyStr).hashCode() & 0x7FFFFFFF) % 9999;
                // Falls back to the first id when every slot is taken.
                chId = 900001L;
                for (int i = 0; i < 9999; i++) {
                    long candidate = 900001L + (start + i) % 9999;
                    if (!usedChannelIds.containsKey(candidate)) {
                        chId = candidate;
                        break;
                    }
                }
            } else {
                chId = chIdx + 900000L;   // sequential
            }
            c.channelId = chId;
            c.channelName = m.channelName;
            c.englishName = c.channelName;
            c.channelCode = 0L;
            c.epgId  = m.tvgId   != null ? m.tvgId   : "";
            c.area   = m.area != null ? m.area : "";
            c.logo = m.logo != null ? m.logo : "";
            c.level = 0;

            Long catId = catIdByTitle.get(m.categoryTitle);
            c.categoryBits = catId != null ? catId.longValue() : -100L;

            // Copy URLs into the channel model.
            c.urls.addAll(m.urls);

            PluginHost.decorateChannel(c);
            ((List) out.host).add(c);
            usedChannelIds.put(c.channelId, Boolean.TRUE);
        }
    }

    /**
     * Feeds the categories and channels of an existing output list back into the
     * nested merger, keeping the category titles in order.
     */
    @SuppressWarnings("unchecked")
    public final void seed(ListActionHandler source) {
        ArrayList<String> titles = (ArrayList<String>) secondary;
        if (source.callback != null) {
            ArrayList<?> names = (ArrayList<?>) source.callback;
            for (int i = 0; i < names.size(); i++) {
                String cat = (String) names.get(i);
                if (!TextUtils.isEmpty(cat) && !titles.contains(cat)) {
                    titles.add(cat);
                }
            }
        }
        List<?> channels = (List<?>) source.host;
        if (channels == null) return;
        for (int i = 0; i < channels.size(); i++) {
            Channel ch = (Channel) channels.get(i);
            if (ch == null || TextUtils.isEmpty(ch.channelName)) continue;
            ArrayList<String> urls = ch.urls;
            if (urls == null) continue;
            // Resolve category title from the source array.
            String catTitle = "自定义";
            List<?> srcItems = (List<?>) source.items;
            if (srcItems != null) {
                for (int j = 0; j < srcItems.size(); j++) {
                    Category c = (Category) srcItems.get(j);
                    if (c != null && c.categoryId == ch.categoryBits && !TextUtils.isEmpty(c.name)) {
                        catTitle = c.name;
                        break;
                    }
                }
            }
            for (int u = 0; u < urls.size(); u++) {
                String url = urls.get(u);
                ((ExtensionInstaller) primary).addEntry(catTitle, ch.channelName, url, ch.epgId, ch.area, ch.logo);
            }
        }
    }

    public ExtensionInstaller(Activity parent, PluginEntry task) {
        primary = parent;
        secondary = task;
    }

    @Override
    public final void run() {
        final Activity activity = (Activity) primary;
        final PluginEntry entry = (PluginEntry) secondary;
        if (entry == null || TextUtils.isEmpty(entry.id)) return;
        synchronized (PluginInstaller.taskQueue) {
            for (Object queued : PluginInstaller.taskQueue) {
                if (entry.id.equals(((PluginEntry) queued).id)) {
                    AppHelper.showToast(activity, Localizer.getString("ext.queued", "Already in queue", "已在安装队列中"));
                    return;
                }
            }
            PluginInstaller.taskQueue.addLast(entry);
            if (activity != null) PluginInstaller.currentActivity = activity;
            if (!PluginInstaller.busy) {
                PluginInstaller.busy = true;
                new Thread(new MainTask(18), "ms-ext-rt").start();
            } else {
                AppHelper.showToast(activity, Localizer.getString("ext.queued", "Already in queue", "已在安装队列中"));
            }
        }
    }

}
