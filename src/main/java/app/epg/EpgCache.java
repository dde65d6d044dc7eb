/*
 * Keeps program-guide data for channels and answers two kinds of lookup: the current and next
 * program label for a channel, and its program list for the next 24 hours. The data comes from a
 * downloaded SQLite file opened read-only, from a plugin, from the per-id lists in
 * `channelPrograms`, and from `EpgManager`. `getCurrentProgram` works out a label on the calling
 * thread. `requestCurrentProgram` returns at once, answering from the cache and queuing a `UiTask`
 * on the single-thread executor when a key is missing. Both store results in a per-minute cache.
 * `lock` guards the database handle, the caches and `pendingKeys`, while `queueLock` guards only
 * the callback list.
 */
package app.epg;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.galnotor.live.pcdn.Pcdn;
import com.galnotor.live.plugin.PluginHost;

import app.util.AppHelper;
import app.settings.PlayerTask;
import app.tasks.UiTask;
import net.Http;
import net.HttpResponse;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class EpgCache {
    /**
     * Held while reading or replacing `database`, `programCache`, `previousProgramCache`,
     * `lastMinute`, `pendingKeys` and `channelPrograms`; queries in `getChannelPrograms` also run
     * while holding it.
     */
    public static final Object lock = new Object();
    public static SQLiteDatabase database;
    /**
     * Maps a `cacheKey` string to a LabelEntry, or to EMPTY, for the current minute only; a fresh
     * map replaces it on each minute change, rotateCache or database open.
     */
    public static HashMap programCache = new HashMap();
    /**
     * Holds the map that `programCache` had before its last replacement; `requestCurrentProgram`
     * returns its entries as a stale answer while a fresh lookup is queued.
     */
    public static HashMap previousProgramCache = new HashMap();
    /**
     * Epoch minute (milliseconds / 60000) to which `programCache` belongs; a different current
     * minute triggers rotation.
     */
    public static long lastMinute;
    // Cached marker for keys known to have no current program
    public static final LabelEntry EMPTY = new LabelEntry(0, "", "");

    /**
     * Keys with a lookup already submitted; because HashSet.add returns false for a key already
     * present, a key is not submitted twice while it stays in the set.
     */
    public static final HashSet pendingKeys = new HashSet();
    /** A queued lookup found a label since the idle callback last ran (guarded by `lock`). */
    public static boolean labelsFound;
    /**
     * One worker thread, so queued lookups run one after another.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static long lastRefresh;
    /**
     * Program lists keyed by tvg id, read by queryCachedNowNext, whose scan assumes each list is
     * ordered by start time.
     */
    public static final HashMap channelPrograms = new HashMap();
    /**
     * Presence of an epg id here counts as coverage when no database is open, letting
     * getCurrentProgram cache EMPTY for that id.
     */
    public static final HashMap knownEpgIds = new HashMap();

    // === Queue state ===
    public static final Object queueLock = new Object();
    /**
     * Drained by runPendingCallbacks, which casts each element to Runnable; removeCallback removes
     * an entry by equals.
     */
    public static final ArrayList callbacks = new ArrayList();
    public static volatile Runnable idleCallback;

    /**
     * Supplies the SimpleDateFormat used by formatProgramTitle.
     */
    public static final TimeFormatHolder timeFormat = new TimeFormatHolder(0);

    /**
     * Copies and clears the list under queueLock, then posts outside the lock, so callbacks added
     * meanwhile wait for the next drain; an empty list returns without creating a Handler.
     */
    public static void runPendingCallbacks() {
        ArrayList pending;
        synchronized (queueLock) {
            if (callbacks.isEmpty()) {
                return;
            }
            pending = new ArrayList(callbacks);
            callbacks.clear();
        }

        // Each callback runs later on the main thread, not inside this call.
        Handler callbackHandler = new Handler(Looper.getMainLooper());
        Iterator it = pending.iterator();
        while (it.hasNext()) {
            callbackHandler.post((Runnable) it.next());
        }
    }

    /**
     * Returns true when a database is open for the file afterwards. A null or empty url returns
     * false without touching the current handle.
     */
    public static boolean loadEpgDatabase(Context context, String url, long version) {
        if (url != null && !url.isEmpty()) {
            File epgDir = new File(context.getCacheDir(), "epg");
            File dbFile = new File(epgDir, "epg.db");

            synchronized (lock) {
                // A version above zero that matches the stored `epg_ver` reuses the open handle
                // with no download; a version of zero or less never matches, so it always
                // downloads.
                if (version > 0 && version == context.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE).getLong("epg_ver", 0L) && database != null && database.isOpen()) {
                    return true;
                }

                // Same matching version but no open handle: reopens the existing file if it holds
                // at least 512 bytes.
                if (version > 0
                        && version == context.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE).getLong("epg_ver", 0L)
                        && dbFile.isFile()
                        && dbFile.length() >= 512) {
                    return openDatabase(dbFile);
                }
            }

            // If the cache directory cannot be created, no download is tried and only an existing
            // file is opened.
            if (!epgDir.exists() && !epgDir.mkdirs()) {
                synchronized (lock) {
                    return openIfValid(dbFile);
                }
            }

            File tmpFile = new File(epgDir, "epg.db.tmp");
            // The download runs outside `lock`, so lookups are not blocked while it is in
            // progress.
            HttpResponse response = Http.get(url);

            if (response.isSuccessful()
                    && response.body != null) {
                // An empty body skips the replacement and reaches the fallback at the end, which
                // reopens the existing file.
                if (response.body.length == 0) {
                    // Empty body — fall through to cached file
                } else synchronized (lock) {
                    // The handle is closed before its file is deleted; readers holding a reference
                    // from queryNowNext keep it usable until they release it.
                    if (database != null) {
                        try {
                            database.close();
                        } catch (Throwable ignored) {
                        }
                        database = null;
                    }

                    try {
                        // The full body is written to the temp file first, so the old database is
                        // deleted only after a complete write.
                        if (!AppHelper.saveBytes(tmpFile, response.body)) throw new IOException("write failed");
                        if (dbFile.exists()) {
                            dbFile.delete();
                        }

                        if (!tmpFile.renameTo(dbFile)) {
                            // A failed rename returns false with `database` already null, so later
                            // lookups see no open database.
                            return false;
                        }

                        if (version > 0) {
                            // The version is stored only after the new file is in place, so the
                            // next call with the same version reuses it.
                            context.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE).edit().putLong("epg_ver", version).apply();
                        }

                        return openDatabase(dbFile);
                    } catch (IOException e) {
                        // On a write failure the old file has not been deleted yet, so it is
                        // reopened if valid.
                        return openIfValid(dbFile);
                    }
                }
            }

            // Non-successful or body-less responses and empty bodies end here and reopen whatever
            // valid file exists.
            synchronized (lock) {
                return openIfValid(dbFile);
            }
        } else {
            return false;
        }
    }

    /**
     * The "i:" and "n:" prefixes keep an id and a name with the same text from sharing an entry;
     * for example ("", "News") gives "n:News". With both empty the result is "", which callers
     * treat as nothing to look up.
     */
    public static String cacheKey(String epgId, String channelName) {
        if (epgId != null && !epgId.isEmpty()) {
            return "i:" + epgId;
        } else {
            return channelName != null && !channelName.isEmpty() ? "n:" + channelName : "";
        }
    }

    public static void removeCallback(PlayerTask listener) {
        synchronized (queueLock) {
            callbacks.remove(listener);
        }
    }

    /**
     * Sources are tried in order: plugin JSON, then the database for ids without a provider
     * prefix, then EpgManager. The first non-null list is used and clipped to programs overlapping
     * [nowSec, nowSec + 86400).
     */
    public static EpgResult getChannelPrograms(String tvgId, String channelName, String logicalChannelName, long nowSec) {
        long windowEnd = nowSec + 86400;
        String pluginJson = null;

        if (PluginHost.isEnabled() && logicalChannelName != null && !logicalChannelName.isEmpty()) {
            // The plugin receives the middle of the 24-hour window, converted to milliseconds.
            pluginJson = PluginHost.queryEpg(logicalChannelName, tvgId != null ? tvgId : "", (nowSec + 43200) * 1000L);
        }

        boolean hasCatchup = false;
        List programs;
        if (pluginJson != null) {
            try {
                JSONObject json = new JSONObject(pluginJson);
                // The catchup flag is taken from the plugin JSON even when it yields no usable
                // programs.
                hasCatchup = json.optInt("catchup", 0) == 1;
            } catch (Throwable ignored) {
            }
            programs = parsePrograms(pluginJson);
        } else {
            programs = null;
        }

        // The database is consulted only when the plugin gave nothing and `stripProviderPrefix`
        // returns null, that is, a plain id.
        if (programs == null && tvgId != null && !tvgId.isEmpty() && EpgManager.stripProviderPrefix(tvgId) == null) {
            synchronized (lock) {
                if (database != null && database.isOpen()) {
                    Cursor cursor = null;
                    try {
                        // The overlap test ("end" after now, start before the window end) keeps a
                        // program already running; ORDER BY start puts equal starts next to each
                        // other for removeDuplicatePrograms.
                        cursor = database.rawQuery("SELECT title, start, \"end\" FROM epg_programs WHERE epg_id = ? AND \"end\" > ? AND start < ? ORDER BY start", new String[]{tvgId, String.valueOf(nowSec), String.valueOf(windowEnd)});
                        ArrayList dbPrograms = new ArrayList();
                        while (cursor.moveToNext()) {
                            String title = cursor.getString(0);
                            if (title != null && !title.isEmpty()) {
                                dbPrograms.add(new Program(title, cursor.getLong(1), cursor.getLong(2)));
                            }
                        }
                        removeDuplicatePrograms(dbPrograms);
                        // An empty result leaves `programs` null, so the EpgManager fallback still
                        // runs.
                        if (!dbPrograms.isEmpty()) {
                            programs = dbPrograms;
                        }
                    } catch (Throwable ignored) {
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            }
        }

        if (programs == null) {
            programs = EpgManager.findProgramsForChannel(tvgId, channelName);
        }

        // Plugin and EpgManager lists are not limited to the window, so all sources are clipped
        // again here.
        ArrayList filtered = new ArrayList();
        Iterator it;
        if (programs != null) {
            for (it = programs.iterator(); it.hasNext(); ) {
                Program program = (Program) it.next();
                if (program.end > nowSec && program.start < windowEnd) {
                    filtered.add(program);
                }
            }
        }

        if (filtered.isEmpty()) {
            boolean isCatchupChannel = hasCatchup;
            if (!isCatchupChannel) {
                isCatchupChannel = PluginHost.hasCatchup(logicalChannelName);
            }

            // Catch-up channels with no programs get hourly placeholder slots with a fixed title.
            // Since 86400 / 3600 = 24, nowSec = 1000 yields 24 slots, [1000, 4600) through [83800,
            // 87400), the last ending exactly at windowEnd.
            if (isCatchupChannel) {
                long segStart = nowSec;
                while (segStart < windowEnd) {
                    long segEnd = segStart + 3600;
                    filtered.add(new Program("精彩节目", segStart, segEnd));
                    segStart = segEnd;
                }
            }

            // The catch-up flag comes from the plugin JSON or, failing that, from
            // PluginHost.hasCatchup.
            return new EpgResult(isCatchupChannel, filtered);
        } else {
            return new EpgResult(hasCatchup, filtered);
        }
    }

    /**
     * Local midnight in the default time zone.
     */
    public static long dayStart(long epochSec) {
        // The result is in seconds; the millisecond value is truncated to the start of the day.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(epochSec * 1000L);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis() / 1000L;
    }

    /**
     * Walks backwards so that remove(i) shifts only elements already checked; only neighbouring
     * equal starts are dropped, keeping the first of each run. Starts [10, 10, 20] become [10,
     * 20].
     */
    public static void removeDuplicatePrograms(ArrayList programs) {
        for (int i = programs.size() - 1; i > 0; --i) {
            if (((Program) programs.get(i)).start == ((Program) programs.get(i - 1)).start) {
                programs.remove(i);
            }
        }
    }

    /**
     * Applies the same rotation as a minute change, keeping the old map as the stale source.
     */
    public static void rotateCache() {
        synchronized (lock) {
            previousProgramCache = programCache;
            programCache = new HashMap();
        }
    }

    public static boolean isDatabaseOpen() {
        synchronized (lock) {
            return database != null && database.isOpen();
        }
    }

    /**
     * Works out the label on the caller's thread and caches it, including the "nothing airing"
     * result as EMPTY. Returns null for no label.
     */
    public static LabelEntry getCurrentProgram(String epgId, String channelName) {
        String key = cacheKey(epgId, channelName);
        if (key.isEmpty()) return null;

        LabelEntry result;
        synchronized (lock) {
            // At most one cache generation per minute, so a cached label and its progress value
            // are at most about a minute old.
            long currentMinute = Pcdn.nowMs() / 60000L;
            if (currentMinute != lastMinute) {
                lastMinute = currentMinute;
                previousProgramCache = programCache;
                programCache = new HashMap();
            }
            result = (LabelEntry) programCache.get(key);
            if (result != null) {
                // EMPTY separates "looked up, nothing airing" from "not cached"; both reach the
                // caller as null.
                return result != EMPTY ? result : null;
            }
        }

        // Lookups run without `lock` so slow queries do not stall other callers; queryNowNext
        // takes the lock only briefly.
        long nowSec = Pcdn.nowSec();
        String stripped = EpgManager.stripProviderPrefix(epgId);
        LabelEntry computed;
        // Provider-prefixed ids are looked up by their stripped form in EpgManager, and only once
        // it is ready.
        if (stripped != null) {
            computed = EpgManager.isReady() ? EpgManager.getCurrentProgramByName(stripped) : null;
        } else if (epgId != null && !epgId.isEmpty()) {
            computed = queryNowNext(nowSec, epgId);
            if (computed == null) {
                computed = queryCachedNowNext(nowSec, epgId);
            }
        } else {
            computed = null;
        }

        if (computed == null && EpgManager.isReady()) {
            computed = EpgManager.getCurrentProgram(channelName);
        }

        synchronized (lock) {
            // Checked again because another thread may have stored this key while the lock was
            // released; the first stored value wins.
            result = (LabelEntry) programCache.get(key);
            if (result != null) {
                return result != EMPTY ? result : null;
            }
            if (computed != null) {
                programCache.put(key, computed);
                return computed;
            }

            boolean hasCoverage;
            // EMPTY is cached only where the source is known to cover the key: an open database
            // for plain ids, otherwise `knownEpgIds`, and EpgManager readiness for prefixed ids or
            // name keys.
            if (stripped == null && epgId != null && !epgId.isEmpty()) {
                if (database != null && database.isOpen()) {
                    programCache.put(key, EMPTY);
                    return null;
                }
                hasCoverage = knownEpgIds.containsKey(epgId);
            } else {
                hasCoverage = EpgManager.isReady();
            }

            // Without coverage nothing is cached, so a later call retries once data arrives.
            if (!hasCoverage) {
                return null;
            }
            programCache.put(key, EMPTY);
            return null;
        }
    }

    /**
     * Every caller shown holds `lock`. Opening rotates the caches, so labels from the previous
     * file remain only as stale entries. On failure `database` is null and the result is false.
     */
    public static boolean openDatabase(File dbFile) {
        if (database != null) {
            try {
                database.close();
            } catch (Throwable ignored) {
            }
            database = null;
        }

        try {
            database = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
            previousProgramCache = programCache;
            programCache = new HashMap();
            return true;
        } catch (Throwable e) {
            if (database != null) {
                try {
                    database.close();
                } catch (Throwable ignored) {
                }
                database = null;
            }
            return false;
        }
    }

    public static boolean openIfValid(File dbFile) {
        // Files shorter than 512 bytes are refused without an open attempt.
        return dbFile.isFile() && dbFile.length() >= 512 && openDatabase(dbFile);
    }

    /**
     * Expects an object whose "programs" array holds {title, start, end} items. Items without a
     * title, with start <= 0 or with end <= start are skipped. Returns null on a parse error or
     * when no item is usable, which lets getChannelPrograms fall back to other sources.
     */
    public static ArrayList parsePrograms(String json) {
        if (json == null || json.isEmpty()) return null;

        try {
            JSONObject obj = new JSONObject(json);
            JSONArray jsonPrograms = obj.optJSONArray("programs");
            if (jsonPrograms == null || jsonPrograms.length() == 0) return null;

            ArrayList programs = new ArrayList(jsonPrograms.length());
            for (int i = 0; i < jsonPrograms.length(); ++i) {
                JSONObject item = jsonPrograms.optJSONObject(i);
                if (item == null) continue;

                String title = item.optString("title", "");
                long start = item.optLong("start", 0L);
                long end = item.optLong("end", 0L);
                if (!title.isEmpty() && start > 0 && end > start) {
                    programs.add(new Program(title, start, end));
                }
            }
            if (programs.isEmpty()) {
                return null;
            } else {
                // Sorted with SortComparator(0) before deduplication, which removes only
                // neighbouring items with equal starts.
                Collections.sort(programs, new SortComparator(0));
                removeDuplicatePrograms(programs);
                return programs;
            }
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Integer percent of the elapsed span, clamped to 0..100; for nowSec 1800, start 0 and end
     * 3600 the result is 1800 * 100 / 3600 = 50. Division truncates, and an empty or inverted span
     * gives 0.
     */
    public static int progressPercent(long nowSec, long start, long end) {
        if (end <= start) {
            return 0;
        }
        int percent = (int) ((nowSec - start) * 100L / (end - start));
        return percent < 0 ? 0 : (percent > 100 ? 100 : percent);
    }

    /**
     * Non-blocking form of getCurrentProgram: returns a fresh cached label, or else the previous
     * generation's entry, and queues a UiTask for a missing key.
     */
    public static LabelEntry requestCurrentProgram(String tvgId, String name) {
        String key = cacheKey(tvgId, name);
        if (key.isEmpty()) {
            return null;
        }

        synchronized (lock) {
            long currentMinute = Pcdn.nowMs() / 60000L;
            if (currentMinute != lastMinute) {
                lastMinute = currentMinute;
                previousProgramCache = programCache;
                programCache = new HashMap();
            }

            LabelEntry result = (LabelEntry) programCache.get(key);
            if (result != null) {
                return result != EMPTY ? result : null;
            }

            // Only the first request for a key submits a task; repeat calls just read the caches.
            if (pendingKeys.add(key)) {
                executor.execute(new UiTask(tvgId, name, key, 1, 0));
            }

            LabelEntry stale = (LabelEntry) previousProgramCache.get(key);
            // A missing stale entry and EMPTY both give null.
            return stale != EMPTY ? stale : null;
        }
    }

    /**
     * The reference is copied and acquired under `lock` and the queries run without it; a
     * download that closes the handle meanwhile leaves it open until they are done. Any failure
     * returns null.
     */
    public static LabelEntry queryNowNext(long nowSec, String tvgId) {
        SQLiteDatabase snapshot;
        synchronized (lock) {
            snapshot = database;
            if (snapshot != null && snapshot.isOpen()) snapshot.acquireReference();
        }
        if (snapshot == null || !snapshot.isOpen()) {
            return null;
        }

        Cursor nowCursor = null;
        Cursor nextCursor = null;
        try {
            // Latest-starting row that covers nowSec; with overlapping rows DESC LIMIT 1 picks the
            // most recent start.
            nowCursor = snapshot.rawQuery("SELECT title, start, \"end\" FROM epg_programs WHERE epg_id = ? AND start <= ? AND \"end\" > ? ORDER BY start DESC LIMIT 1", new String[]{tvgId, String.valueOf(nowSec), String.valueOf(nowSec)});
            if (!nowCursor.moveToFirst()) {
                return null;
            }

            String nowTitle = nowCursor.getString(0);
            long nowStart = nowCursor.getLong(1);
            long nowEnd = nowCursor.getLong(2);
            nowCursor.close();
            // Closed early and set to null so the finally block does not close it twice.
            nowCursor = null;
            if (nowTitle == null || nowTitle.isEmpty()) {
                return null;
            }

            String nextTitle = "";
            long nextStart = 0L;
            // Next is the first program starting strictly after nowSec, whether or not it follows
            // straight after the current one.
            nextCursor = snapshot.rawQuery("SELECT title, start FROM epg_programs WHERE epg_id = ? AND start > ? ORDER BY start ASC LIMIT 1", new String[]{tvgId, String.valueOf(nowSec)});
            if (nextCursor.moveToFirst()) {
                String queriedNextTitle = nextCursor.getString(0);
                if (queriedNextTitle != null) {
                    nextTitle = queriedNextTitle;
                }
                nextStart = nextCursor.getLong(1);
            }

            String nowLabel = formatProgramTitle(nowStart, nowTitle);
            // With no next row, nextTitle stays "" and formatProgramTitle returns "".
            String nextLabel = formatProgramTitle(nextStart, nextTitle);
            int progress = progressPercent(nowSec, nowStart, nowEnd);
            return new LabelEntry(progress, nowLabel, nextLabel);
        } catch (Throwable ignored) {
            return null;
        } finally {
            if (nowCursor != null) {
                nowCursor.close();
            }
            if (nextCursor != null) {
                nextCursor.close();
            }
            // Releases the reference acquired above; a close from loadEpgDatabase takes effect
            // only after this.
            snapshot.releaseReference();
        }
    }

    /**
     * The list is fetched under `lock` but scanned without it. The scan stops at the first program
     * covering nowSec, taking the element after it as next, or at the first future program. A gap
     * before a future program gives progress 0 and an empty current label.
     */
    public static LabelEntry queryCachedNowNext(long nowSec, String tvgId) {
        List cachedPrograms;
        synchronized (lock) {
            cachedPrograms = (List) channelPrograms.get(tvgId);
        }
        if (cachedPrograms == null || cachedPrograms.isEmpty()) return null;

        Program now = null;
        Program next = null;

        for (int i = 0; i < cachedPrograms.size(); i++) {
            Program p = (Program) cachedPrograms.get(i);
            if (p.start <= nowSec && p.end > nowSec) {
                now = p;
                next = i + 1 < cachedPrograms.size() ? (Program) cachedPrograms.get(i + 1) : null;
                break;
            }
            if (p.start > nowSec) {
                next = p;
                break;
            }
        }

        if (now == null) {
            if (next == null) return null;
            String nextTitle = formatProgramTitle(next.start, next.title);
            return new LabelEntry(0, "", nextTitle);
        }

        String nextTitle = next == null ? "" : formatProgramTitle(next.start, next.title);
        String nowTitle = formatProgramTitle(now.start, now.title);
        int progress = progressPercent(nowSec, now.start, now.end);
        return new LabelEntry(progress, nowTitle, nextTitle);
    }

    /**
     * Prefixes the title with the formatted local start time. An empty title gives "", and a start
     * of zero or less, or a format error, gives the title alone.
     */
    public static String formatProgramTitle(long start, String title) {
        if (title == null || title.isEmpty()) return "";
        if (start <= 0) return title;

        try {
            String startStr = ((SimpleDateFormat) timeFormat.get()).format(new Date(start * 1000L));
            return startStr + " " + title;
        } catch (Throwable ignored) {
            return title;
        }
    }
}
