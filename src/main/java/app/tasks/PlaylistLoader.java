/*
 * Finds, reads and parses TV playlists, either in a comma-separated TXT layout with #genre# group
 * lines or in M3U, and imports them. Storage-scanned tv.txt files and directly imported files are
 * copied over the app's private tv.txt, and ChannelSync.refreshAll then reloads from it. Bundled
 * assets are instead merged straight into CategoryRules. Each source's content MD5 is saved so
 * later runs skip unchanged content. After an import, a channel reload is posted to the main
 * thread, and EPG defaults are set up when no EPG source has been chosen yet.
 */
package app.tasks;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.epg.EpgManager;
import app.plugin.FileHashes;
import app.util.AppHelper;
import com.galnotor.live.App;
import com.galnotor.live.UiSettings;
import com.galnotor.live.MainTask;
import model.Category;
import model.Channel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class PlaylistLoader {
    /**
     * The handler is bound to the main looper, so background imports can post UI work through it.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile so that a clear from one thread is seen by the others.
     */
    public static volatile ListActionHandler cachedPlaylist;
    /** The screen that shows the lists; MainTask 8 reloads it after an import. */
    public static volatile PlaylistListener listener;

    public static void clearCache() {
        cachedPlaylist = null;
    }

    /**
     * Returns the trimmed value of attr="..." or attr='...', trying double quotes first. It
     * returns an empty string for a null line, an absent attribute or a missing closing quote.
     * Example: for the line a="1" b='x' and attr b, the double-quote key is absent, so the
     * single-quote key matches and x is returned.
     */
    public static String extractAttr(String line, String attr) {
        if (line == null) return "";

        // support both " and '
        String key = attr.concat("=\"");
        int pos = line.indexOf(key);
        char quote = '\"';

        if (pos < 0) {
            key = attr.concat("='");
            pos = line.indexOf(key);
            quote = '\'';
        }

        if (pos < 0) return "";

        int start = pos + key.length();
        int end = line.indexOf(quote, start);
        if (end < 0) return "";

        return line.substring(start, end).trim();
    }

    // 全盘扫本机可见路径，发现包含 tv.txt 播放源文件时自动导入
    public static void scanAndImport(App app) {
        if (app == null) return;

        ArrayList<File> candidates = new ArrayList<File>();
        // Linked maps keep insertion order and drop duplicate paths, so each directory is probed
        // once, in the order it was found.
        Map<String, Boolean> dirs = new LinkedHashMap<String, Boolean>();

        try {
            File externalDir = Environment.getExternalStorageDirectory();
            if (externalDir != null)
                dirs.put(externalDir.getAbsolutePath(), Boolean.TRUE);
        } catch (Throwable ignored) {
        }

        try {
            File[] allRoots = app.getExternalFilesDirs(null);
            if (allRoots != null) {
                for (int i = 0; i < allRoots.length; i++) {
                    File externalDir = allRoots[i];
                    if (externalDir != null)
                        dirs.put(externalDir.getAbsolutePath(), Boolean.TRUE);
                }
            }
        } catch (Throwable ignored) {
        }

        // Each directory child of these mount roots becomes a candidate volume; self and emulated
        // are skipped because the primary external storage added above already lies under
        // /storage/emulated.
        String[] roots = new String[]{"/storage", "/mnt", "/mnt/media_rw", "/mnt/usb"};

        for (int i = 0; i < roots.length; i++) {
            try {
                File root = new File(roots[i]);
                // listFiles returns null for a missing or unreadable root, and the continue then
                // skips that root.
                File[] children = root.listFiles();

                if (children == null) continue;
                for (int j = 0; j < children.length; j++) {
                    File ch = children[j];
                    if (ch == null || !ch.isDirectory()) continue;
                    String name = ch.getName();
                    if ("self".equals(name) || "emulated".equals(name)) continue;
                    dirs.put(ch.getAbsolutePath(), Boolean.TRUE);
                }
            } catch (Throwable ignored) {
            }
        }

        Map<String, Boolean> scanned = new LinkedHashMap<String, Boolean>();
        Iterator<String> it = dirs.keySet().iterator();
        while (it.hasNext()) {
            String path = it.next();
            File playlist = new File(path, "tv.txt");
            String key = playlist.getAbsolutePath();
            if (scanned.put(key, Boolean.TRUE) == null)
                candidates.add(playlist);
        }

        boolean imported = false;
        for (int i = 0; i < candidates.size(); i++) {
            File file = candidates.get(i);
            if (file == null) continue;
            try {
                // Missing, unreadable and under-4-byte files are skipped, and reading is limited
                // to 8,388,608 bytes (8 MiB).
                if (!file.isFile() || !file.canRead() || file.length() < 4) continue;
                byte[] content = AppHelper.readFileLimited(file, 8388608L);
                if (content == null || content.length == 0) continue;

                String md5 = FileHashes.md5Hex(content);
                String sourceKey = file.getAbsolutePath();
                // 文件内容有变化才重新导入
                if (!TextUtils.isEmpty(md5) && md5.equals(UiSettings.getSourceMd5(app, sourceKey)))
                    continue;

                String playlistText = StreamUrls.decodeBytes(content);

                // The parse only checks that at least one channel results; the raw bytes, not the
                // parsed result, are what get saved.
                List channels = (List) parsePlaylist(playlistText).host;
                if (channels.isEmpty()) continue;

                // Every accepted candidate overwrites the same private tv.txt, so when several
                // qualify, the last one processed is what remains. The MD5 is stored only after a
                // successful write, so content whose save failed is tried again on the next scan.
                if (AppHelper.saveBytes(localPlaylistFile(), content)) {
                    if (!TextUtils.isEmpty(md5))
                        UiSettings.saveSourceMd5(app, sourceKey, md5);

                    ChannelSync.refreshAll(app);
                    imported = true;
                }
            } catch (Throwable ignored) {
            }
        }
        // 有导入才刷新
        if (imported) {
            // The reload runs after the loop, so several imported files cause a single UI reload.
            postReloadChannels();
            PlaylistLoader.reloadAndSync();
        }
    }

    // 导出用的文本：与 tv.txt 同一套"节目,URL[,tvg-id]"格式，按分类汇总
    public static String buildExportText() {
        StringBuilder sb = new StringBuilder(4096);
        ArrayList<Category> categories = CategoryRules.getCategories();

        for (int i = 0; i < categories.size(); i++) {
            Category cat = categories.get(i);
            if (cat == null) continue;

            String group = cat.name == null ? "" : cat.name.trim();
            // A blank category name gets the same default label that parsePlaylist uses for empty
            // genre lines, so exported text parses back into the same groups.
            if (group.isEmpty()) group = "自定义";
            sb.append(group).append(",#genre#\n");
            ArrayList<Channel> channels = CategoryRules.getChannelsForCategory(cat.categoryId);

            for (int j = 0; j < channels.size(); j++) {
                Channel ch = channels.get(j);
                if (ch == null || TextUtils.isEmpty(ch.channelName)) continue;

                String url = "";
                if (ch.urls != null && !ch.urls.isEmpty()) {
                    StringBuilder u = new StringBuilder();
                    // A channel's URLs are joined with # into one field, with null and empty parts
                    // dropped; for example [a, "", b] becomes a#b. A channel left with no URL is
                    // omitted.
                    for (int k = 0; k < ch.urls.size(); k++) {
                        String part = (String) ch.urls.get(k);
                        if (part == null || part.isEmpty()) continue;
                        if (u.length() > 0) u.append('#');
                        u.append(part);
                    }
                    url = u.toString();
                }
                if (url.isEmpty()) continue;

                sb.append(ch.channelName.trim()).append(',').append(url);
                // 有 EPG 的把 tvg-id 也带上
                if (!TextUtils.isEmpty(ch.epgId))
                    sb.append(',').append(ch.epgId.trim());
                sb.append('\n');
            }
        }
        return sb.toString();
    }

    // tv.txt 的落地位置：应用私有目录下的 lanweb/tv.txt
    public static File localPlaylistFile() {
        // App.instance must already be set; the directory is created on demand whenever it is
        // absent.
        File dir = new File(App.instance.getFilesDir(), "lanweb");
        if (!dir.isDirectory()) dir.mkdirs();
        return new File(dir, "tv.txt");
    }

    // 把 assets/tv 下随包附带的播放源导入进来
    // 为避免重复，仅当文件内容的摘要与上次不同时才重新导入
    public static void importAssetPlaylists(Context context) {
        if (context == null) return;

        String[] names;
        try {
            // If listing the assets fails, the whole asset import is abandoned.
            names = context.getAssets().list("tv");
        } catch (Throwable ignored) {
            return;
        }
        if (names == null || names.length == 0) return;

        boolean imported = false;
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            if (TextUtils.isEmpty(name)) continue;

            String lower = name.toLowerCase();
            // Only names ending in .txt, .m3u or .m3u8, compared case-insensitively, are imported.
            if (!lower.endsWith(".txt") && !lower.endsWith(".m3u") && !lower.endsWith(".m3u8"))
                continue;

            String assetName = "tv/".concat(name);

            byte[] bytes = null;
            InputStream is = null;
            try {
                is = context.getAssets().open(assetName);
                ByteArrayOutputStream out = new ByteArrayOutputStream(4096);

                byte[] buf = new byte[4096];
                int total = 0;
                int n;
                // Chunks of up to 4096 bytes are appended until the end of the stream or until the
                // running total exceeds the limit; the chunk that crosses the limit is not
                // written.
                while ((n = is.read(buf)) > 0) {
                    total += n;
                    if (total > 8388608) break;
                    out.write(buf, 0, n);
                }
                // 超过上限的文件不导入
                if (total <= 8388608) bytes = out.toByteArray();
            } catch (Throwable ignored) {
            } finally {
                // Closing in finally releases the asset stream even when reading throws.
                AppHelper.closeQuietly(is);
            }

            String md5;
            String sourceKey;
            ListActionHandler parsed;
            try {
                if (bytes == null || bytes.length < 4) continue;

                // 内容摘要未变化则不再重复导入
                md5 = FileHashes.md5Hex(bytes);
                // The asset: prefix keeps saved asset digests apart from the absolute-path keys
                // that scanAndImport uses.
                sourceKey = "asset:" + assetName;
                if (!TextUtils.isEmpty(md5) && md5.equals(UiSettings.getSourceMd5(context, sourceKey)))
                    continue;

                String playlistText = StreamUrls.decodeBytes(bytes);

                parsed = parsePlaylist(playlistText);
            } catch (Throwable ignored) {
                continue;
            }

            try {
                List channels = (List) parsed.host;
                if (channels.isEmpty()) continue;

                // Unlike the storage scan, assets are merged directly: parsed.items and the
                // channel list go to mergeChannels, and no tv.txt file is written.
                CategoryRules.mergeChannels((List) parsed.items, channels);
                if (!TextUtils.isEmpty(md5))
                    UiSettings.saveSourceMd5(context, sourceKey, md5);

                imported = true;
            } catch (Throwable ignored) {
            }
        }
        if (imported) {
            postReloadChannels();
            reloadAndSync();
        }
    }

    /**
     * Copies a playlist file into the private tv.txt and reloads channels from it. Returns false
     * when the file is missing, empty, yields no channels or cannot be saved, or when App.instance
     * is null; otherwise it returns refreshAll's result. With reload set, a successful refresh
     * also runs reloadAndSync.
     */
    public static boolean importFile(File file, boolean reload) {
        if (file == null || !file.isFile()) return false;

        byte[] bytes = AppHelper.readFileLimited(file, 8388608L);
        if (bytes == null || bytes.length == 0) return false;

        String playlistText = StreamUrls.decodeBytes(bytes);

        List channels = (List) parsePlaylist(playlistText).host;
        if (channels.isEmpty()) {
            return false;
        }

        File target = localPlaylistFile();

        // 从其他路径导入时才需要覆写
        String sourcePath = file.getAbsolutePath();
        String targetPath = target.getAbsolutePath();
        // When the chosen file is already the private tv.txt, it is written only if missing, so
        // the file is not rewritten onto itself.
        if (!sourcePath.equals(targetPath)) {
            if (!AppHelper.saveBytes(target, bytes)) return false;
        } else {
            if (!target.isFile()) if (!AppHelper.saveBytes(target, bytes)) return false;
        }
        App app = App.instance;
        if (app == null) return false;

        boolean refreshed = ChannelSync.refreshAll(app);

        if (refreshed && reload)
            PlaylistLoader.reloadAndSync();

        return refreshed;
    }

    public static void postReloadChannels() {
        // Posting through the main-looper handler lets background imports call this.
        mainHandler.post(new MainTask(8));
    }

    public static void reloadAndSync() {
        App app = App.instance;
        if (app == null) return;
        // Default EPG sources are set and an update started only when there is no EPG selection
        // yet, so an existing choice is left untouched.
        if (UiSettings.hasEpgSelection(app)) return;
        UiSettings.initDefaultEpgSources(app);
        EpgManager.startUpdate(app, false);
    }

    /**
     * Returns a ListActionHandler used as a result holder: host holds the parsed channels, items
     * the companion list that importAssetPlaylists passes to mergeChannels, and callback the
     * de-duplicated EPG URLs from an M3U header, or null. Empty text gives the empty holder.
     */
    public static ListActionHandler parsePlaylist(String text) {
        ListActionHandler r = new ListActionHandler();
        if (TextUtils.isEmpty(text)) return r;

        // The format is chosen from the first 4096 characters only: if neither #EXTM3U nor #EXTINF
        // appears there, the text is parsed as TXT.
        String head = text.substring(0, Math.min(text.length(), 4096));

        // 最多 9999 条
        int cap = 9999;
        if (!head.contains("#EXTM3U") && !head.contains("#EXTINF")) {
            ExtensionInstaller pb = new ExtensionInstaller(0);
            // Splitting on CRLF, LF or CR handles every common line ending.
            String[] lines = text.split("\r\n|\n|\r");
            String group = "";

            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];
                if (line == null || line.isEmpty()) line = "";
                else {
                    // A leading byte-order mark is removed, and every double quote in the line is
                    // stripped before trimming.
                    if (line.charAt(0) == 0xFEFF) line = line.substring(1);
                    line = line.replace("\"", "");
                    line = line.trim();
                }
                if (TextUtils.isEmpty(line)) continue;

                // A #genre# line starts a new group; for example News,#genre# sets the group to
                // News, and a line with nothing else gets the default label.
                if (line.contains("#genre#")) {
                    group = line.replace("#genre#", "").replace(",", "").trim();
                    if (TextUtils.isEmpty(group)) group = "自定义";
                } else {
                    // A # line with no URL is a comment and is skipped, but a # line that contains
                    // :// falls through.
                    if (line.startsWith("#") && !line.contains("://")) continue;

                    if (!line.contains("://")) {
                        // 不含地址的行当作分类名
                        group = line;
                        continue;
                    }

                    // 无逗号不认，说明不是合法 TXT 格式，不做处理
                    if (!line.contains(",")) continue;

                    String[] segs = line.split(",", 4);
                    if (segs.length < 2) continue;

                    String name, url;
                    if (segs[1].contains("://")) {
                        name = segs[0].trim();
                        url = segs[1].trim();
                    } else if (segs[0].contains("://")) {
                        url = segs[0].trim();
                        name = segs[1].trim();
                    } else continue;

                    String tvgId = "";
                    String area = "";

                    if (segs.length == 3) {
                        tvgId = segs[2].trim();
                    } else if (segs.length >= 4) {
                        tvgId = segs[2].trim();
                        area = ChannelGuard.normalize(segs[3].trim());
                    }

                    // A fourth TXT column is the channel's area (the fifth argument); the M3U
                    // branch passes its logo sixth.
                    pb.addEntry(group, name, url, tvgId, area, "");
                    // 达到上限即停止
                    if (((LinkedHashMap) pb.primary).size() >= cap) break;
                }
            }
            pb.populate(r, false);
            return r;
        }
        // Text carrying HLS segment or variant tags is a single stream manifest rather than a
        // channel list, so it yields an empty result.
        if (text.contains("#EXT-X-STREAM-INF")
                || text.contains("#EXT-X-TARGETDURATION")
                || text.contains("#EXT-X-MEDIA-SEQUENCE")
                || text.contains("#EXT-X-PLAYLIST-TYPE")
                || text.contains("#EXT-X-ENDLIST")
                || text.contains("#EXT-X-MAP")) return r;

        ExtensionInstaller pb = new ExtensionInstaller(0);
        String[] lines = text.split("\r\n|\n|\r");

        // Values from #EXTINF, #EXTGRP and #EXTVLCOPT lines carry over to the next URL line; group
        // persists across entries until something changes it.
        String group = "";
        String ua = "";
        String name = "";
        String tvgId = "";
        String logo = "";

        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line == null || line.isEmpty()) line = "";
            else if (line.charAt(0) == 0xFEFF) line = line.substring(1);

            line = line.trim();
            if (TextUtils.isEmpty(line)) continue;

            if (line.startsWith("#EXTM3U")) {
                // The EPG address is taken from x-tvg-url, then url-tvg, then tvg-url. A
                // comma-separated value gives several URLs, each kept once; for example "a, b,a"
                // yields [a, b].
                String tvgUrl = extractAttr(line, "x-tvg-url");
                if (TextUtils.isEmpty(tvgUrl)) tvgUrl = extractAttr(line, "url-tvg");
                if (TextUtils.isEmpty(tvgUrl)) tvgUrl = extractAttr(line, "tvg-url");

                if (!TextUtils.isEmpty(tvgUrl)) {
                    String[] tvgUrls = tvgUrl.split(",");
                    for (int j = 0; j < tvgUrls.length; j++) {
                        String epgUrl = tvgUrls[j];
                        if (epgUrl == null) epgUrl = "";
                        epgUrl = epgUrl.trim();
                        if (epgUrl.isEmpty()) continue;

                        if (r.callback == null) r.callback = new ArrayList<String>();
                        if (!((ArrayList) r.callback).contains(epgUrl)) ((ArrayList) r.callback).add(epgUrl);
                    }
                }
            } else if (line.regionMatches(true, 0, "#EXTVLCOPT:http-user-agent=", 0, 27)) {
                // The option prefix matched just above is compared case-insensitively over all 27
                // of its characters.
                ua = line.substring("#EXTVLCOPT:http-user-agent=".length()).trim();
            } else if (line.startsWith("#EXTGRP:")) {
                group = line.substring("#EXTGRP:".length()).trim();
            } else if (line.startsWith("#EXTINF:")) {
                String extinf = line.substring("#EXTINF:".length()).trim();

                // A group-title overrides the current group, and that group stays in effect for
                // later entries that have none.
                String groupTitle = extractAttr(extinf, "group-title");
                if (!TextUtils.isEmpty(groupTitle)) group = groupTitle;

                tvgId = extractAttr(extinf, "tvg-id");
                // tvg-name stands in when tvg-id is missing or empty.
                if (TextUtils.isEmpty(tvgId)) tvgId = extractAttr(extinf, "tvg-name");
                if (tvgId == null) tvgId = "";
                else tvgId = tvgId.trim();

                logo = extractAttr(extinf, "tvg-logo");

                // The display name is the text after the last comma, so commas inside earlier
                // attribute values do not break it; with no comma, the name is empty.
                int comma = extinf.lastIndexOf(',');
                if (comma >= 0) name = extinf.substring(comma + 1).trim();
                else name = "";
            } else if (!line.startsWith("#") && line.contains("://")) {
                // Any line that is not a comment and contains :// is the stream URL for the
                // pending entry.
                String streamUrl = line.trim();
                if (!TextUtils.isEmpty(ua)) {
                    try {
                        // The user agent is appended as |User-Agent= followed by the URL-encoded
                        // value; if encoding throws, the URL is kept without it.
                        String encodedUa = URLEncoder.encode(ua.trim(), "UTF-8");
                        streamUrl = streamUrl + "|User-Agent=" + encodedUa;
                    } catch (Throwable ignored) {
                    }
                }
                pb.addEntry(group, name, streamUrl, tvgId, "", logo);
                // 达到上限即停止
                if (((LinkedHashMap) pb.primary).size() >= cap) break;
                // The per-entry fields are cleared so they do not leak into the next URL; group is
                // deliberately kept.
                ua = "";
                name = "";
                tvgId = "";
                logo = "";
            }
        }
        pb.populate(r, false);
        return r;
    }

    public static ListActionHandler parsePlaylistBytes(byte[] bytes) {
        // Input under 4 bytes gives the empty result; a null array throws here.
        if (bytes.length < 4) return new ListActionHandler();

        String text = StreamUrls.decodeBytes(bytes);
        return parsePlaylist(text);
    }
}
