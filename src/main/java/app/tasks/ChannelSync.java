/*
 * Builds and maintains an SQLite work database of categories and channels from a local playlist
 * file and the subscribed playlist URLs. The entry points syncFromUrl, refreshAll, update and
 * rebuildFromCache each run under the shared static lock. The playlist paths download or read
 * cached playlist bodies, build a stamp from the channels version and body MD5s, and merge the
 * parsed playlists in rebuildWorkDb. That method writes the merged data into work.db.tmp, swaps
 * the file in as work.db and loads it, while rebuildFromCache writes the in-memory lists the same
 * way. Progress and completion are posted to the main thread, and the stamp saved in preferences
 * lets update skip a rebuild when nothing changed.
 */
package app.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import app.epg.EpgManager;
import app.util.AppHelper;
import app.plugin.FileHashes;
import com.galnotor.live.App;
import com.galnotor.live.UiSettings;
import com.galnotor.live.MainTask;
import model.Category;
import model.Channel;
import net.Http;
import net.HttpResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * All members are static. rebuildWorkDb, writeDatabase and prepareDb take no lock themselves, so
 * the public entry points hold lock around them.
 */
public abstract class ChannelSync {
    /**
     * Serialises rebuilds, which all delete, write and rename the same fixed work.db.tmp file, so
     * two overlapping runs would remove or overwrite each other's temporary database.
     */
    public static final Object lock = new Object();
    /**
     * Bound to the main looper, so progress and finish tasks run on the UI thread whichever thread
     * the sync runs on.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Shared by every caller of postProgress; it is volatile because syncs run off the main
     * thread.
     */
    public static volatile long lastProgressTime = 0L;

    public static File workDbFile(Context ctx) {
        // The directory is created on demand, and the returned path may not exist yet.
        File dir = new File(ctx.getFilesDir(), "tvwork");
        if (!dir.isDirectory()) dir.mkdirs();
        return new File(dir, "work.db");
    }

    // Loads the work database, falling back to the bundled cache database.
    public static void verifyWorkDb(Context ctx) {
        // When App.instance is null, neither load is attempted; the cache database is tried only
        // after the work database fails to load.
        boolean ok = App.instance != null &&
            ChannelDatabase.loadDatabase(App.instance, workDbFile(ctx));
        if (ok || App.instance == null) return;
        ChannelDatabase.loadDatabase(App.instance, ChannelDatabase.cacheFile(ctx));
    }

    /**
     * Example: version 3, local MD5 "ab" and map {k1=m1, k2=m2} give "3|ab|k1=m1|k2=m2", and a
     * null local MD5 gives "3|" before the pairs. Entries follow insertion order, so reordering
     * the subscriptions also changes the stamp and forces a rebuild.
     */
    public static String buildStamp(long channelsVer, String localMd5, LinkedHashMap<String, String> tvMd5) {
        StringBuilder sb = new StringBuilder(128);
        sb.append(channelsVer);
        sb.append('|');
        sb.append(localMd5 == null ? "" : localMd5);
        for (Map.Entry<String, String> entry : tvMd5.entrySet()) {
            sb.append('|');
            sb.append(entry.getKey());
            sb.append('=');
            sb.append(entry.getValue());
        }
        return sb.toString();
    }

    public static void collectUrls(Context ctx, String url, ArrayList<String> out) {
        // Reads only the cached copy, with a limit of 8388608 bytes (8 MiB), and never goes to the
        // network; an unreadable cache adds nothing.
        byte[] body = AppHelper.readFileLimited(cacheFile(ctx, url), 8388608L);
        if (body == null) return;
        ListActionHandler parsed = PlaylistLoader.parsePlaylistBytes(body);
        if (parsed.callback == null) return;
        for (int i = 0; i < ((ArrayList<String>) parsed.callback).size(); i++) {
            String u = ((ArrayList<String>) parsed.callback).get(i);
            // Blank entries and entries already in out are skipped, so out keeps first-seen order
            // without duplicates.
            if (!TextUtils.isEmpty(u) && !out.contains(u)) out.add(u);
        }
    }

    // Posts progress to the main thread; non-forced updates are throttled to one per 200 ms.
    public static void postProgress(int pct, boolean force) {
        long now = SystemClock.uptimeMillis();
        // Forced calls bypass the throttle but still reset the timer. For example, an unforced
        // call 150 ms after the last post is dropped.
        if (!force && now - lastProgressTime < 200L) return;
        lastProgressTime = now;
        // The value is clamped to 0..99, so this method never reports completion: 120 becomes 99
        // and -5 becomes 0.
        int v = Math.max(0, Math.min(99, pct));
        mainHandler.post(new SyncProgressTask(v, 1));
    }

    public static void postFinished() {
        // Posted on the same handler as the progress tasks, so it runs after any progress already
        // queued.
        mainHandler.post(new MainTask(9));
    }

    /**
     * Returns -1 for a null app, an unusable URL or no readable content. It returns 0 when the
     * playlist has no channels, and 1 once rebuildWorkDb has run, whatever that method returns.
     */
    public static int syncFromUrl(App app, final String rawUrl) {
        if (app == null || TextUtils.isEmpty(rawUrl)) return -1;
        final String cleanUrl = normalizeUrl(rawUrl);
        if (cleanUrl.isEmpty()) return -1;
        final Context ctx = app.getApplicationContext();

        synchronized (lock) {
            // The URL is registered before downloading, so it stays in the subscription list even
            // when this call returns -1.
            UiSettings.addTvSubUrl(ctx, cleanUrl);
            postProgress(8, true);
            ArrayList<String> tvUrls = new ArrayList<String>();
            String tvMd5 = fetchPlaylist(ctx, cleanUrl, tvUrls);
            // Stops only when the download gave no MD5 and no cache file exists; a cache file that
            // exists but is too short is caught by the length check below.
            if (TextUtils.isEmpty(tvMd5) && !cacheFile(ctx, cleanUrl).isFile()) {
                postFinished();
                return -1;
            }
            postProgress(35, true);
            byte[] body = AppHelper.readFileLimited(cacheFile(ctx, cleanUrl), 8388608L);
            if (body == null || body.length < 4) {
                postFinished();
                return -1;
            }
            ListActionHandler parsed = PlaylistLoader.parsePlaylistBytes(body);
            // host holds the parsed channel list, the same list rebuildWorkDb writes as channels;
            // when it is empty, nothing is rebuilt.
            if (((List) parsed.host).isEmpty()) {
                postFinished();
                return 0;
            }
            String[] urls = UiSettings.getTvSubUrls(ctx);
            LinkedHashMap<String, String> md5Map = new LinkedHashMap<String, String>();
            // The stored MD5s of all subscriptions, including the one just fetched, are keyed by
            // cacheKey in list order, just as update builds its map, so unchanged sources yield an
            // equal stamp there.
            for (int i = 0; i < urls.length; i++) {
                String m = UiSettings.getTvSubMd5(ctx, cacheKey(urls[i]));
                if (!TextUtils.isEmpty(m)) md5Map.put(cacheKey(urls[i]), m);
            }
            String stamp = buildStamp(UiSettings.getChannelsVer(ctx), readStamp(), md5Map);
            // tvUrls holds only the URLs from the new playlist at this point; rebuildWorkDb adds
            // those from every cached subscription.
            rebuildWorkDb(ctx, urls, tvUrls, stamp, true);
            postFinished();
            return 1;
        }
    }

    /**
     * Subscriptions that already have a stored MD5 reuse their cached body without network access,
     * and only those without one are downloaded. Returns whether the rebuilt work database loaded.
     */
    public static boolean refreshAll(App app) {
        if (app == null) return false;
        Context ctx = app.getApplicationContext();
        synchronized (lock) {
            ArrayList<String> urls = new ArrayList<String>();
            String[] subs = UiSettings.getTvSubUrls(ctx);
            LinkedHashMap<String, String> tvMd5 = new LinkedHashMap<String, String>();
            for (int i = 0; i < subs.length; i++) {
                String md5 = UiSettings.getTvSubMd5(ctx, cacheKey(subs[i]));
                if (TextUtils.isEmpty(md5)) md5 = fetchPlaylist(ctx, subs[i], urls);
                else collectUrls(ctx, subs[i], urls);
                if (!TextUtils.isEmpty(md5)) tvMd5.put(cacheKey(subs[i]), md5);
            }
            String stamp = buildStamp(UiSettings.getChannelsVer(ctx), readStamp(), tvMd5);
            postProgress(10, true);
            boolean ok = rebuildWorkDb(ctx, subs, urls, stamp, true);
            postFinished();
            return ok;
        }
    }

    public static void saveUrls(Context ctx, ArrayList<String> tvUrls) {
        // An empty list returns before anything is written, so the previously stored URL list and
        // the EPG state stay untouched.
        if (tvUrls.isEmpty()) return;
        String[] list = tvUrls.toArray(new String[tvUrls.size()]);
        // Joins the trimmed, non-empty URLs one per line.
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < list.length; i++) {
            String line = list[i] == null ? "" : list[i].trim();
            if (line.isEmpty()) continue;
            if (joined.length() > 0) joined.append('\n');
            joined.append(line);
        }
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences sp = ctx.getSharedPreferences("ms_cfg", 0);
        sp.edit().putString("epg_plist_urls", joined.toString()).apply();
        // Default EPG sources are initialised only when none are selected yet, and then an EPG
        // update is started.
        if (!UiSettings.hasEpgSelection(ctx)) UiSettings.initDefaultEpgSources(ctx);
        EpgManager.startUpdate(ctx, true);
    }

    public static void update(App app) {
        if (app == null) return;
        Context ctx = app.getApplicationContext();
        synchronized (lock) {
            File local = PlaylistLoader.localPlaylistFile();
            // When the local playlist is missing or shorter than 4 bytes but channels are loaded,
            // they are exported to it first, so they take part in the stamp and the merge.
            if ((!local.isFile() || local.length() < 4) && CategoryRules.channelCount() > 0) {
                String text = PlaylistLoader.buildExportText();
                if (!TextUtils.isEmpty(text) && text.length() >= 4) {
                    // Write failures are ignored, and the run continues with whatever local file
                    // exists.
                    try { AppHelper.saveBytes(local, text.getBytes("UTF-8")); } catch (Throwable ignored) {}
                }
            }
            String[] subUrls = UiSettings.getTvSubUrls(ctx);
            // hasSources also becomes rebuildWorkDb's report flag, so with no sources no progress
            // is shown.
            boolean hasSources = subUrls.length > 0 || PlaylistLoader.localPlaylistFile().isFile();
            if (hasSources) postProgress(5, true);
            LinkedHashMap<String, String> tvMd5 = new LinkedHashMap<String, String>();
            ArrayList<String> tvUrls = new ArrayList<String>();
            for (int i = 0; i < subUrls.length; i++) {
                // Spreads progress over 5..35 across the downloads. With 3 subscriptions the
                // values are 5, 15 and 25.
                if (hasSources) postProgress(5 + (i * 30) / Math.max(1, subUrls.length), true);
                String md5 = fetchPlaylist(ctx, subUrls[i], tvUrls);
                if (!TextUtils.isEmpty(md5)) tvMd5.put(cacheKey(subUrls[i]), md5);
            }
            String localMd5 = readStamp();
            String stamp = buildStamp(UiSettings.getChannelsVer(ctx), localMd5, tvMd5);
            SharedPreferences sp = ctx.getSharedPreferences("ms_cfg", 0);
            // Unchanged sources and a loadable work database: skip the rebuild.
            if (stamp.equals(sp.getString("tv_work_stamp", "")) && App.instance != null &&
                    ChannelDatabase.loadDatabase(App.instance, workDbFile(ctx))) {
                // Even when the rebuild is skipped, the EPG URL list is saved from the fresh
                // downloads.
                saveUrls(ctx, tvUrls);
                postFinished();
                return;
            }
            rebuildWorkDb(ctx, subUrls, tvUrls, stamp, hasSources);
            postFinished();
        }
    }

    /**
     * Reads only cached bodies and never downloads. The local playlist is seeded first, then each
     * subscription in order. When preparing or writing the temporary database fails, the parsed
     * data is still applied, the existing database is reloaded and false is returned without
     * saving the stamp, so the next update rebuilds again. Otherwise it returns whether the new
     * work.db loaded.
     */
    public static boolean rebuildWorkDb(Context ctx, String[] subUrls, ArrayList<String> tvUrls, String stamp, boolean report) {
        if (report) postProgress(40, false);
        ExtensionInstaller merge = new ExtensionInstaller(1);
        File local = PlaylistLoader.localPlaylistFile();
        // Files shorter than 4 bytes are ignored here, the same minimum used for downloads and
        // cache reads.
        if (local.isFile() && local.length() >= 4L) {
            byte[] localBody = AppHelper.readFileLimited(local, 8388608L);
            if (localBody != null) merge.seed(PlaylistLoader.parsePlaylistBytes(localBody));
        }
        if (report) postProgress(50, false);
        int count = subUrls.length;
        for (int i = 0; i < count; i++) {
            byte[] body = AppHelper.readFileLimited(cacheFile(ctx, subUrls[i]), 8388608L);
            if (body == null || body.length < 4) continue;
            ListActionHandler sub = PlaylistLoader.parsePlaylistBytes(body);
            merge.seed(sub);
            if (sub.callback != null) {
                for (int j = 0; j < ((ArrayList<String>) sub.callback).size(); j++) {
                    String u = ((ArrayList<String>) sub.callback).get(j);
                    if (!TextUtils.isEmpty(u) && !tvUrls.contains(u)) tvUrls.add(u);
                }
            }
            // Spreads progress over 50..65. With 3 subscriptions the values are 55, 60 and 65.
            if (report) postProgress(50 + (i + 1) * 15 / Math.max(1, count), false);
        }
        ListActionHandler parsed = new ListActionHandler();
        if (!((ArrayList<String>) merge.secondary).isEmpty()) {
            // The merged URL list is copied, so parsed does not share the list held by merge.
            parsed.callback = new ArrayList<String>((ArrayList<String>) merge.secondary);
        }
        ((ExtensionInstaller) merge.primary).populate(parsed, true);
        if (report) postProgress(65, false);
        ChannelCache.clear();

        File wdb = workDbFile(ctx);
        File tmp = new File(wdb.getParentFile(), "work.db.tmp");
        // Removes a leftover temporary file from an earlier interrupted run.
        if (tmp.exists()) tmp.delete();
        if (!prepareDb(ctx, tmp)) {
            applyData(parsed, report);
            verifyWorkDb(ctx);
            return false;
        }
        if (report) postProgress(72, false);
        List<Category> cats = (List<Category>) parsed.items;
        List<Channel> chans = (List<Channel>) parsed.host;
        if (!writeDatabase(tmp, cats, chans, report)) {
            tmp.delete();
            applyData(parsed, report);
            verifyWorkDb(ctx);
            return false;
        }
        if (report) postProgress(92, false);
        // The old file is deleted before the rename. If renameTo fails, the data is copied over
        // instead and the temporary file is removed.
        if (wdb.exists()) wdb.delete();
        if (!tmp.renameTo(wdb)) {
            AppHelper.copyFile(tmp, wdb);
            tmp.delete();
        }
        // Applied on every path, including the failure branches above, so the category rules
        // reflect the merged playlist either way.
        applyData(parsed, report);
        // The stamp is saved only after a successful write, which is what lets update skip the
        // next rebuild.
        UiSettings.saveTvWorkStamp(ctx, stamp);
        saveUrls(ctx, tvUrls);
        boolean loaded = App.instance != null && ChannelDatabase.loadDatabase(App.instance, workDbFile(ctx));
        PlaylistLoader.postReloadChannels();
        if (report) postProgress(99, false);
        return loaded;
    }

    public static void applyData(ListActionHandler parsed, boolean report) {
        // A false flag passes null rather than Boolean.FALSE to saveTv.
        Boolean reportProgress = report ? Boolean.TRUE : null;
        CategoryRules.saveTv((List) parsed.items, (List) parsed.host, reportProgress);
    }

    // Keeps only the first whitespace-separated token and requires an http(s) scheme.
    public static String normalizeUrl(String rawUrl) {
        if (rawUrl == null) return "";
        String url = rawUrl.trim();
        int space = url.indexOf(' ');
        if (space > 0) url = url.substring(0, space).trim();
        String lower = url.toLowerCase();
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) return "";
        return url;
    }

    /**
     * Each URL maps to tvsub/<cacheKey>.bin, so spellings that normalise alike share one cache
     * file.
     */
    public static File cacheFile(Context ctx, String url) {
        File dir = new File(ctx.getFilesDir(), "tvsub");
        if (!dir.isDirectory()) dir.mkdirs();
        return new File(dir, cacheKey(url) + ".bin");
    }

    /**
     * Network errors are swallowed, and only bodies of 4 bytes to 8 MiB are accepted and cached.
     * The MD5 stored in settings is the hash of the body actually used, which may be the cached
     * one. URL-list entries are appended to out without duplicates, and the return value is that
     * MD5, or "" when nothing usable exists.
     */
    public static String fetchPlaylist(Context ctx, String rawUrl, ArrayList<String> out) {
        String url = normalizeUrl(rawUrl);
        if (url.isEmpty()) return "";
        File cache = cacheFile(ctx, url);
        byte[] body = null;

        try {
            HttpResponse r = Http.get(url);
            if (r.isSuccessful() && r.body != null && r.body.length >= 4 &&
                    r.body.length <= 8388608L) {
                body = r.body;
                try { AppHelper.saveBytes(cache, body); } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) { }

        // Fall back to the last cached copy when the download fails.
        if (body == null) body = AppHelper.readFileLimited(cache, 8388608L);
        if (body == null || body.length < 4) {
            // Storing an empty MD5 makes refreshAll download this subscription again instead of
            // trusting the cache.
            UiSettings.saveTvSubMd5(ctx, cacheKey(url), "");
            return "";
        }

        String md5 = FileHashes.md5Hex(body);
        UiSettings.saveTvSubMd5(ctx, cacheKey(url), md5);
        ListActionHandler parsed = PlaylistLoader.parsePlaylistBytes(body);
        if (parsed.callback != null) {
            for (int i = 0; i < ((ArrayList<String>) parsed.callback).size(); i++) {
                String u = ((ArrayList<String>) parsed.callback).get(i);
                if (!TextUtils.isEmpty(u) && !out.contains(u)) out.add(u);
            }
        }
        return md5;
    }

    // Seeds the temporary database from the cache database, or creates an empty schema.
    public static boolean prepareDb(Context ctx, File tmp) {
        File cacheDb = ChannelDatabase.cacheFile(ctx);
        // A cache database under 512 bytes is treated as absent, and the copy must also reach that
        // size to count as prepared.
        if (cacheDb.isFile() && cacheDb.length() >= 512L) {
            if (!AppHelper.copyFile(cacheDb, tmp)) return false;
            return tmp.isFile() && tmp.length() >= 512L;
        }

        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openOrCreateDatabase(tmp, null);
            db.execSQL("CREATE TABLE IF NOT EXISTS categories (" +
                "id INTEGER PRIMARY KEY, name TEXT, en_name TEXT, logo TEXT, " +
                "sort INTEGER, password TEXT, icon INTEGER NOT NULL DEFAULT -1)");
            db.execSQL("CREATE TABLE IF NOT EXISTS channels (" +
                "id INTEGER PRIMARY KEY, name TEXT, en_name TEXT, pinyin TEXT, " +
                "channel_code INTEGER, logo TEXT, level INTEGER, category_bits INTEGER, " +
                "source INTEGER NOT NULL DEFAULT 1, " +
                "epg_id TEXT, catchup_id TEXT, timeshift_id TEXT, region_id INTEGER, " +
                "area TEXT, urls TEXT, sort INTEGER, password TEXT)");
            db.close();
            // Cleared after closing so the finally block does not close the database a second
            // time.
            db = null;
            return tmp.isFile();
        } catch (Throwable ignored) {
            return false;
        } finally {
            if (db != null) {
                try { db.close(); } catch (Throwable ignored) {}
            }
        }
    }

    public static String cacheKey(String url) {
        return FileHashes.md5Of(normalizeUrl(url));
    }

    /**
     * Returns "" when the local playlist is missing, shorter than 4 bytes or unreadable; otherwise
     * it returns the MD5 of its body.
     */
    public static String readStamp() {
        File local = PlaylistLoader.localPlaylistFile();
        if (!local.isFile() || local.length() < 4) return "";
        byte[] body = AppHelper.readFileLimited(local, 8388608L);
        return body != null ? FileHashes.md5Hex(body) : "";
    }

    /**
     * The file must already exist, since it is opened without create, so prepareDb runs first.
     * Null lists are treated as empty. Any exception returns false, and the transaction is then
     * never marked successful. All inserts use CONFLICT_REPLACE, so when ids repeat, the later row
     * wins.
     */
    public static boolean writeDatabase(File dbPath, List<Category> categories, List<Channel> channels, boolean report) {
        if (categories == null) categories = new ArrayList<Category>();
        if (channels == null) channels = new ArrayList<Channel>();
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openDatabase(dbPath.getAbsolutePath(), null,
                SQLiteDatabase.OPEN_READWRITE);

            // Optional channel columns differ between database versions.
            Cursor c = null;
            boolean hasSource = false;
            boolean hasCatchup = false;
            boolean hasShift = false;
            boolean hasArea = false;
            boolean hasPassword = false;
            try {
                c = db.rawQuery("PRAGMA table_info(channels)", null);
                while (c != null && c.moveToNext()) {
                    String col = c.getString(1);
                    if ("area".equalsIgnoreCase(col)) hasArea = true;
                    else if ("catchup_id".equalsIgnoreCase(col)) hasCatchup = true;
                    else if ("timeshift_id".equalsIgnoreCase(col)) hasShift = true;
                    else if ("password".equalsIgnoreCase(col)) hasPassword = true;
                    else if ("source".equalsIgnoreCase(col)) hasSource = true;
                }
            } finally {
                if (c != null) {
                    try { c.close(); } catch (Throwable ignored) {}
                }
            }
            // The source column is added when the database lacks it, because every channel row
            // below sets it.
            if (!hasSource) {
                db.execSQL("ALTER TABLE channels ADD COLUMN source INTEGER NOT NULL DEFAULT 1");
            }

            db.beginTransaction();
            for (int i = 0; i < categories.size(); i++) {
                Category cat = categories.get(i);
                // Categories with id 0 are skipped, and channels further down are skipped unless
                // their id is positive.
                if (cat == null || cat.categoryId == 0L) continue;
                ContentValues cv = new ContentValues();
                cv.put("id", cat.categoryId);
                cv.put("name", cat.name != null ? cat.name : "");
                // The English name falls back to name, which may itself be null.
                cv.put("en_name", (cat.englishName != null ? cat.englishName : cat.name));
                cv.put("logo", (cat.logo != null ? cat.logo : ""));
                cv.put("sort", cat.sortOrder);
                db.insertWithOnConflict("categories", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            }

            int total = channels.size();
            for (int i = 0; i < total; i++) {
                Channel ch = channels.get(i);
                if (ch == null || ch.channelId <= 0L) continue;
                ContentValues cv = new ContentValues();
                cv.put("id", ch.channelId);
                cv.put("name", ch.channelName != null ? ch.channelName : "");
                cv.put("en_name", ch.englishName != null ? ch.englishName : "");
                cv.put("pinyin", ch.pinyin != null ? ch.pinyin : "");
                cv.put("channel_code", ch.channelCode);
                cv.put("logo", ch.logo != null ? ch.logo : "");
                cv.put("level", ch.level);
                cv.put("category_bits", ch.categoryBits);
                // Rows written here get source 0 rather than the column default of 1.
                cv.put("source", 0);
                cv.put("epg_id", ch.epgId != null ? ch.epgId : "");
                cv.put("region_id", ch.regionId);
                cv.put("urls", StreamUrls.joinLines(ch.urls));
                // sort is the list index, so skipped entries leave gaps in the order.
                cv.put("sort", i);
                if (hasCatchup) cv.put("catchup_id", ch.catchupId != null ? ch.catchupId : "");
                if (hasShift) cv.put("timeshift_id", ch.timeshiftId != null ? ch.timeshiftId : "");
                if (hasArea) cv.put("area", ch.area != null ? ch.area : "");
                // The password is always written blank.
                if (hasPassword) cv.put("password", "");
                db.insertWithOnConflict("channels", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                // Reports on every 64th row (i = 0, 64, 128 …) within 72..90. For example, 640
                // channels at i = 320 give 72 + 321*18/640 = 81.
                if (report && total > 0 && (i & 63) == 0) {
                    int pct = 72 + Math.min(18, (i + 1) * 18 / total);
                    postProgress(pct, false);
                }
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            return true;
        } catch (Throwable ignored) {
            return false;
        } finally {
            if (db != null) {
                try { db.close(); } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Rewrites work.db from the in-memory categories and channels without parsing playlists,
     * saving a stamp, showing progress or posting finish; app must not be null, since it is
     * dereferenced first.
     */
    public static void rebuildFromCache(App app) {
        final Context ctx = app.getApplicationContext();
        synchronized (lock) {
            ArrayList<Category> cats = CategoryRules.getCategories();
            ArrayList<Channel> chans = CategoryRules.getChannels();

            ChannelCache.clear();
            boolean ok = false;
            File wdb = workDbFile(ctx);
            File tmp = new File(wdb.getParentFile(), "work.db.tmp");
            if (tmp.exists()) tmp.delete();
            if (prepareDb(ctx, tmp)) {
                if (writeDatabase(tmp, cats, chans, false)) {
                    if (wdb.exists()) wdb.delete();
                    if (!tmp.renameTo(wdb)) {
                        AppHelper.copyFile(tmp, wdb);
                        tmp.delete();
                    }
                    if (App.instance != null) ChannelDatabase.loadDatabase(App.instance, workDbFile(ctx));
                    ok = true;
                } else {
                    tmp.delete();
                }
            }
            // On any failure, the existing work database, or the cache database, is loaded
            // instead.
            if (!ok) verifyWorkDb(ctx);
        }
    }
}
