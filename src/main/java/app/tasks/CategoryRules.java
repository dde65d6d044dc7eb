/*
 * Keeps the user's tv categories, tv channels and child-lock sets in memory and mirrors them in
 * user.db, with every method synchronizing on the one lock object (Java monitors are reentrant, so
 * the nested calls between these methods do not block). ensureDatabase opens the file and creates
 * the tables, ensureLoaded fills memory once through loadHidden and loadTv, and the getters hand
 * out copies of the lists. Changes to the lists are built on copies and passed to saveTv, which
 * replaces memory first and then rewrites tvcat and tvch whole. Hidden-state setters update memory
 * and write a single row.
 */
package app.tasks;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.galnotor.live.App;
import model.Category;
import model.Channel;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The user side of the channel data in user.db: the user's own tv lists (tvcat, tvch), the
 * child-lock hidden channels (hidelist) and locked categories (hidecat). Everything here is read
 * and written under lock.
 */
public abstract class CategoryRules {
    public static final Object lock = new Object();
    /**
     * Null until ensureDatabase succeeds; each writer checks it and keeps its change in memory
     * only while it is null.
     */
    public static SQLiteDatabase db;
    /** Hidden channel ids; the value is always TRUE. */
    public static final LinkedHashMap<Long, Boolean> hiddenChannels = new LinkedHashMap<Long, Boolean>();
    public static final LinkedHashSet<Long> hiddenCategories = new LinkedHashSet<Long>();
    public static final ArrayList<Category> tvCategories = new ArrayList<Category>();
    public static final ArrayList<Channel> tvChannels = new ArrayList<Channel>();
    /** Channel id to the tv list channel. */
    public static final HashMap<Long, Channel> channelIndex = new HashMap<Long, Channel>();
    /**
     * Set only by loadTv and saveTv, so while user.db cannot be opened ensureLoaded keeps retrying
     * on each call.
     */
    public static boolean tvLoaded;
    /** Set by loadTv when stored sort values are not the plain list positions. */
    public static boolean sortRepaired;
    /** Set once ChannelFlagCache has made its tables ready in db. */
    public static boolean flagSchemaReady;

    /** Adds the tvch columns that older databases lack. */
    public static void upgradeSchema() {
        synchronized (lock) {
            if (db == null) return;
            LinkedHashSet<String> cols = new LinkedHashSet<String>();
            Cursor c = null;
            try {
                // Column 1 of each table_info row is the column name, lowercased here so the
                // checks below ignore case.
                c = db.rawQuery("PRAGMA table_info(tvch)", null);
                while (c.moveToNext()) cols.add(c.getString(1).toLowerCase());
            } finally {
                if (c != null) c.close();
            }
            if (!cols.contains("epg_id")) db.execSQL("ALTER TABLE tvch ADD COLUMN epg_id TEXT");
            if (!cols.contains("catchup_id")) db.execSQL("ALTER TABLE tvch ADD COLUMN catchup_id TEXT");
            if (!cols.contains("timeshift_id")) db.execSQL("ALTER TABLE tvch ADD COLUMN timeshift_id TEXT");
            // The NOT NULL column needs a default, because existing rows get that value when the
            // column is added.
            if (!cols.contains("ord")) db.execSQL("ALTER TABLE tvch ADD COLUMN ord INTEGER NOT NULL DEFAULT 0");
        }
    }

    /** Opens user.db with its tables when App has not done it yet. */
    public static void ensureDatabase() {
        synchronized (lock) {
            if (db != null) return;
            App app = App.instance;
            if (app == null) return;
            try {
                File dbFile = app.getApplicationContext().getDatabasePath("user.db");
                File parent = dbFile.getParentFile();
                if (parent != null && !parent.exists()) parent.mkdirs();
                // Runs with the lock held, so two threads cannot both open the file; the early
                // return above keeps a single handle.
                db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
                db.execSQL("CREATE TABLE IF NOT EXISTS hidelist (channel_id INTEGER PRIMARY KEY)");
                db.execSQL("CREATE TABLE IF NOT EXISTS hidecat (category_id INTEGER PRIMARY KEY)");
                db.execSQL("CREATE TABLE IF NOT EXISTS tvcat (id INTEGER PRIMARY KEY, name TEXT NOT NULL, sort INTEGER NOT NULL)");
                db.execSQL("CREATE TABLE IF NOT EXISTS tvch (id INTEGER PRIMARY KEY, cat_id INTEGER NOT NULL, name TEXT NOT NULL, epg_id TEXT, catchup_id TEXT, timeshift_id TEXT, urls TEXT NOT NULL, sort INTEGER NOT NULL, ord INTEGER NOT NULL DEFAULT 0)");
                // Run even on a fresh file, where the columns already exist and nothing is
                // altered.
                upgradeSchema();
            } catch (Throwable t) {
                // Any failure while opening or creating tables closes the half-opened handle and
                // leaves db null, so callers treat the database as absent rather than half-ready.
                if (db != null) {
                    try { db.close(); } catch (Throwable ignored) {}
                }
                db = null;
            }
        }
    }

    /** Opens the database and reads the lists once. */
    public static void ensureLoaded() {
        synchronized (lock) {
            ensureDatabase();
            // loadTv sets tvLoaded, so the lists are read from disk at most once unless reload is
            // called.
            if (tvLoaded || db == null) return;
            loadHidden();
            loadTv();
        }
    }

    /** Reads the lists again from user.db (after a channel database load). */
    public static void reload() {
        // Unlike ensureLoaded this ignores tvLoaded and always rereads, discarding in-memory lists
        // that were never saved.
        synchronized (lock) {
            ensureDatabase();
            if (db == null) return;
            loadHidden();
            loadTv();
        }
    }

    public static void loadHidden() {
        synchronized (lock) {
            // Cleared before the db check, so with no database both sets end up empty instead of
            // keeping stale ids.
            hiddenChannels.clear();
            hiddenCategories.clear();
            if (db == null) return;
            Cursor c = null;
            try {
                c = db.rawQuery("SELECT channel_id FROM hidelist", null);
                while (c.moveToNext()) hiddenChannels.put(c.getLong(0), Boolean.TRUE);
            } finally {
                if (c != null) c.close();
            }
            c = null;
            try {
                c = db.rawQuery("SELECT category_id FROM hidecat", null);
                while (c.moveToNext()) hiddenCategories.add(c.getLong(0));
            } finally {
                if (c != null) c.close();
            }
        }
    }

    public static void loadTv() {
        synchronized (lock) {
            tvCategories.clear();
            tvChannels.clear();
            channelIndex.clear();
            sortRepaired = false;
            if (db == null) return;
            Cursor c = null;
            try {
                // Rows come back by stored sort with id as tie-break, and each category's
                // sortOrder is taken from its position in that result, not from the stored value.
                // For example, stored sorts 0, 2, 3 give positions 0, 1, 2, and the second row
                // sets sortRepaired.
                c = db.rawQuery("SELECT id, name, sort FROM tvcat ORDER BY sort, id", null);
                while (c.moveToNext()) {
                    Category cat = new Category();
                    cat.categoryId = c.getLong(0);
                    cat.name = c.getString(1) == null ? "" : c.getString(1);
                    cat.englishName = cat.name;
                    cat.sortOrder = tvCategories.size();
                    if (c.getInt(2) != cat.sortOrder) sortRepaired = true;
                    tvCategories.add(cat);
                }
            } finally {
                if (c != null) c.close();
            }
            c = null;
            try {
                // Channels use the same check, with ord and id breaking ties within one stored
                // sort value.
                c = db.rawQuery("SELECT id, cat_id, name, epg_id, catchup_id, timeshift_id, urls, sort FROM tvch ORDER BY sort, ord, id", null);
                while (c.moveToNext()) {
                    Channel ch = new Channel();
                    ch.channelId = c.getLong(0);
                    ch.categoryBits = c.getLong(1);
                    ch.channelName = c.getString(2) == null ? "" : c.getString(2);
                    ch.englishName = ch.channelName;
                    ch.epgId = c.getString(3) == null ? "" : c.getString(3);
                    ch.catchupId = c.getString(4) == null ? "" : c.getString(4);
                    ch.timeshiftId = c.getString(5) == null ? "" : c.getString(5);
                    // The urls column holds the list as text that StreamUrls parses; saveTv writes
                    // it back with joinLines.
                    ch.urls.addAll(StreamUrls.parseUrlList(c.getString(6)));
                    if (c.getInt(7) != tvChannels.size()) sortRepaired = true;
                    tvChannels.add(ch);
                    channelIndex.put(ch.channelId, ch);
                }
            } finally {
                if (c != null) c.close();
            }
            tvLoaded = true;
        }
    }

    /** True when loadTv found sort values to renumber. */
    public static boolean needsSave() {
        synchronized (lock) {
            return sortRepaired;
        }
    }

    /**
     * Replaces the tv lists with the given ones and rewrites tvcat/tvch in one transaction; sort
     * is the list position, ord the position inside the category. A non-null report posts the
     * sync progress while the channels are written.
     */
    public static void saveTv(List cats, List chans, Boolean report) {
        synchronized (lock) {
            // Nulls are dropped and every element is cast here, before any shared list is touched,
            // so a wrong element type throws with memory unchanged.
            ArrayList<Category> newCats = new ArrayList<Category>();
            ArrayList<Channel> newChans = new ArrayList<Channel>();
            if (cats != null) {
                for (int i = 0; i < cats.size(); i++) {
                    if (cats.get(i) != null) newCats.add((Category) cats.get(i));
                }
            }
            if (chans != null) {
                for (int i = 0; i < chans.size(); i++) {
                    if (chans.get(i) != null) newChans.add((Channel) chans.get(i));
                }
            }
            // Memory is replaced before the database check, so the new lists take effect even when
            // user.db cannot be opened.
            tvCategories.clear();
            tvCategories.addAll(newCats);
            tvChannels.clear();
            tvChannels.addAll(newChans);
            channelIndex.clear();
            for (int i = 0; i < newChans.size(); i++) channelIndex.put(newChans.get(i).channelId, newChans.get(i));
            tvLoaded = true;
            sortRepaired = false;
            ensureDatabase();
            if (db == null) return;
            // Both tables are emptied and refilled in one transaction; if any insert throws,
            // setTransactionSuccessful is skipped and endTransaction rolls the tables back to
            // their previous rows.
            db.beginTransaction();
            try {
                db.delete("tvcat", null, null);
                db.delete("tvch", null, null);
                for (int i = 0; i < newCats.size(); i++) {
                    Category cat = newCats.get(i);
                    ContentValues cv = new ContentValues();
                    cv.put("id", cat.categoryId);
                    cv.put("name", cat.name == null ? "" : cat.name);
                    cv.put("sort", i);
                    // With CONFLICT_REPLACE a repeated category id keeps only the later row
                    // instead of failing the save.
                    db.insertWithOnConflict("tvcat", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                }
                HashMap<Long, Integer> ordByCat = new HashMap<Long, Integer>();
                int total = newChans.size();
                for (int i = 0; i < total; i++) {
                    Channel ch = newChans.get(i);
                    // The map holds how many channels of each category were written so far, and
                    // that count becomes ord. For categories A, B, A the rows get ord 0, 0, 1.
                    Integer ord = ordByCat.get(ch.categoryBits);
                    ordByCat.put(ch.categoryBits, ord == null ? 1 : ord + 1);
                    ContentValues cv = new ContentValues();
                    cv.put("id", ch.channelId);
                    cv.put("cat_id", ch.categoryBits);
                    cv.put("name", ch.channelName == null ? "" : ch.channelName);
                    cv.put("epg_id", ch.epgId == null ? "" : ch.epgId);
                    cv.put("catchup_id", ch.catchupId == null ? "" : ch.catchupId);
                    cv.put("timeshift_id", ch.timeshiftId == null ? "" : ch.timeshiftId);
                    cv.put("urls", StreamUrls.joinLines(ch.urls));
                    cv.put("sort", i);
                    cv.put("ord", ord == null ? 0 : ord);
                    db.insertWithOnConflict("tvch", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                    // Progress is posted for the first channel and every 64th after it, mapped
                    // onto 92 to 99. With 200 channels, i = 0, 64, 128, 192 post 92, 94, 96, 98;
                    // total is at least 1 inside the loop, so the division is defined.
                    if (report != null && report && (i & 63) == 0) {
                        ChannelSync.postProgress(92 + (i + 1) * 7 / total, false);
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /** Writes the current in-memory lists back to user.db. */
    public static void saveChannels() {
        synchronized (lock) {
            // Snapshots are passed, so saveTv rebuilds the lists from copies of the current
            // contents.
            saveTv(new ArrayList<Category>(tvCategories), new ArrayList<Channel>(tvChannels), null);
        }
    }

    /**
     * Merges a parsed playlist into the tv lists: categories by name, channels by category and
     * name (new URLs are appended); new channels get fresh ids above the highest one in use.
     */
    public static void mergeChannels(List cats, List chans) {
        synchronized (lock) {
            ensureLoaded();
            // Maps the playlist's own category ids to names; channels are filed by name, since
            // parsed ids do not match tv category ids.
            HashMap<Long, String> parsedNames = new HashMap<Long, String>();
            if (cats != null) {
                for (int i = 0; i < cats.size(); i++) {
                    Category c = (Category) cats.get(i);
                    if (c != null) parsedNames.put(c.categoryId, c.name);
                }
            }
            ArrayList<Category> newCats = new ArrayList<Category>(tvCategories);
            ArrayList<Channel> newChans = new ArrayList<Channel>(tvChannels);
            // Computed once and then incremented per new channel, so the ids added in one merge
            // are consecutive.
            long nextId = nextChannelId();
            for (int i = 0; chans != null && i < chans.size(); i++) {
                Channel src = (Channel) chans.get(i);
                if (src == null || TextUtils.isEmpty(src.channelName)) continue;
                String catName = parsedNames.get(src.categoryBits);
                // A channel whose playlist category is unknown or unnamed goes into this fixed
                // default category, which categoryIdIn creates on first use.
                if (TextUtils.isEmpty(catName)) catName = "自定义";
                long catId = categoryIdIn(newCats, catName);
                Channel found = null;
                // Matching is by exact name within the category, and the first match wins. A
                // channel already added earlier in this merge can match too, so repeats in the
                // playlist fold into one channel with their URLs combined.
                for (int j = 0; j < newChans.size(); j++) {
                    Channel ch = newChans.get(j);
                    if (ch.categoryBits == catId && src.channelName.equals(ch.channelName)) {
                        found = ch;
                        break;
                    }
                }
                if (found == null) {
                    found = new Channel();
                    found.channelId = nextId++;
                    found.categoryBits = catId;
                    found.channelName = src.channelName;
                    found.englishName = src.channelName;
                    found.epgId = src.epgId == null ? "" : src.epgId;
                    found.catchupId = src.catchupId == null ? "" : src.catchupId;
                    found.timeshiftId = src.timeshiftId == null ? "" : src.timeshiftId;
                    newChans.add(found);
                } else if (TextUtils.isEmpty(found.epgId) && !TextUtils.isEmpty(src.epgId)) {
                    found.epgId = src.epgId;
                }
                for (int u = 0; u < src.urls.size(); u++) {
                    StreamUrls.addUrlIfAbsent((String) src.urls.get(u), found.urls);
                }
            }
            saveTv(newCats, newChans, null);
        }
    }

    /** Adds one channel to a tv category; returns its new id, or 0 when nothing was added. */
    public static long addChannel(long categoryId, String name, String url, String epgId, String catchupId, String timeshiftId) {
        // Input is checked before taking the lock; a url text that parses to no URLs also adds
        // nothing.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(url)) return 0L;
        ArrayList urls = StreamUrls.parseUrlList(url);
        if (urls.isEmpty()) return 0L;
        synchronized (lock) {
            ensureLoaded();
            // An unknown category returns 0 without writing anything.
            if (!containsCategory(categoryId)) return 0L;
            Channel ch = new Channel();
            // The id comes from the loaded list while the lock is held, so concurrent adds cannot
            // receive the same id.
            ch.channelId = nextChannelId();
            ch.categoryBits = categoryId;
            ch.channelName = name.trim();
            ch.englishName = ch.channelName;
            ch.epgId = epgId == null ? "" : epgId;
            ch.catchupId = catchupId == null ? "" : catchupId;
            ch.timeshiftId = timeshiftId == null ? "" : timeshiftId;
            ch.urls.addAll(urls);
            ArrayList<Channel> newChans = new ArrayList<Channel>(tvChannels);
            newChans.add(ch);
            saveTv(new ArrayList<Category>(tvCategories), newChans, null);
            return ch.channelId;
        }
    }

    /** Finds the tv category with this name, creating it when absent; 0 on failure. */
    public static long findCategoryId(String name) {
        if (TextUtils.isEmpty(name)) return 0L;
        synchronized (lock) {
            ensureLoaded();
            ArrayList<Category> newCats = new ArrayList<Category>(tvCategories);
            long id = categoryIdIn(newCats, name);
            // categoryIdIn appends only when the name is new, so a changed size is the signal that
            // a save is needed.
            if (newCats.size() != tvCategories.size()) {
                saveTv(newCats, new ArrayList<Channel>(tvChannels), null);
            }
            return id;
        }
    }

    /**
     * Does not load first; it reports on whatever is in memory, and callers here call ensureLoaded
     * before it.
     */
    public static boolean containsCategory(long categoryId) {
        synchronized (lock) {
            for (int i = 0; i < tvCategories.size(); i++) {
                if (tvCategories.get(i).categoryId == categoryId) return true;
            }
            return false;
        }
    }

    public static ArrayList<Category> getCategories() {
        synchronized (lock) {
            ensureLoaded();
            return new ArrayList<Category>(tvCategories);
        }
    }

    public static ArrayList<Channel> getChannels() {
        synchronized (lock) {
            ensureLoaded();
            return new ArrayList<Channel>(tvChannels);
        }
    }

    public static ArrayList<Channel> getChannelsForCategory(long categoryId) {
        ArrayList<Channel> out = new ArrayList<Channel>();
        synchronized (lock) {
            ensureLoaded();
            for (int i = 0; i < tvChannels.size(); i++) {
                // categoryBits is compared with the id as a plain value, the same field
                // mergeChannels and addChannel fill with the category id.
                if (tvChannels.get(i).categoryBits == categoryId) out.add(tvChannels.get(i));
            }
        }
        return out;
    }

    public static int channelCount() {
        synchronized (lock) {
            // No ensureLoaded here, so before the first load this reports 0.
            return tvChannels.size();
        }
    }

    public static int channelCountInGroup(long categoryId) {
        return getChannelsForCategory(categoryId).size();
    }

    /** user.db, with the channel flag tables made ready the first time. */
    public static SQLiteDatabase getFlagDatabase() {
        synchronized (lock) {
            ensureDatabase();
            // flagSchemaReady is set only when db exists, so a failed open retries the schema step
            // on the next call; the result may be null.
            if (db != null && !flagSchemaReady) {
                ChannelFlagCache.ensureSchema(db);
                flagSchemaReady = true;
            }
            return db;
        }
    }

    public static void setChannelHidden(long channelId, boolean hidden) {
        synchronized (lock) {
            ensureDatabase();
            // Memory changes first, so the hidden state holds for this session even without a
            // database.
            if (hidden) hiddenChannels.put(channelId, Boolean.TRUE);
            else hiddenChannels.remove(channelId);
            if (db == null) return;
            if (hidden) {
                ContentValues cv = new ContentValues();
                cv.put("channel_id", channelId);
                // CONFLICT_IGNORE makes hiding an already hidden channel a no-op instead of a key
                // error.
                db.insertWithOnConflict("hidelist", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
            } else {
                db.delete("hidelist", "channel_id=?", new String[]{Long.toString(channelId)});
            }
        }
    }

    public static boolean isChannelHidden(long channelId) {
        synchronized (lock) {
            ensureLoaded();
            return hiddenChannels.containsKey(channelId);
        }
    }

    public static void setCategoryHidden(long categoryId, boolean hidden) {
        synchronized (lock) {
            ensureDatabase();
            // Same pattern as setChannelHidden: memory first, then one hidecat row inserted or
            // deleted.
            if (hidden) hiddenCategories.add(categoryId);
            else hiddenCategories.remove(categoryId);
            if (db == null) return;
            if (hidden) {
                ContentValues cv = new ContentValues();
                cv.put("category_id", categoryId);
                db.insertWithOnConflict("hidecat", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
            } else {
                db.delete("hidecat", "category_id=?", new String[]{Long.toString(categoryId)});
            }
        }
    }

    public static boolean isCategoryLocked(long categoryId) {
        synchronized (lock) {
            ensureLoaded();
            return hiddenCategories.contains(categoryId);
        }
    }

    public static int lockedCategoryCount() {
        synchronized (lock) {
            ensureLoaded();
            return hiddenCategories.size();
        }
    }

    /** The locked category ids, in the order they were locked. */
    public static long[] categoryIds() {
        synchronized (lock) {
            ensureLoaded();
            long[] ids = new long[hiddenCategories.size()];
            int i = 0;
            // Unboxes each id; LinkedHashSet iteration follows insertion, which after a load is
            // the hidecat query's row order.
            for (Long id : hiddenCategories) ids[i++] = id;
            return ids;
        }
    }

    /**
     * Categories that are not in the server list: the tv categories, then a placeholder named by
     * its id for each locked category found nowhere else.
     */
    public static ArrayList<Category> extraCategories() {
        ArrayList<Category> out = new ArrayList<Category>();
        synchronized (lock) {
            ensureLoaded();
            out.addAll(tvCategories);
            App app = App.instance;
            ArrayList appCategories = app != null ? app.categories : null;
            for (Long id : hiddenCategories) {
                boolean known = false;
                // A locked id counts as known if it is already in out (a tv category or an earlier
                // placeholder) or appears in App's category list. For example, locked ids 7 and
                // -101, where -101 is a tv category and 7 is in neither list, add one placeholder
                // named 7.
                for (int i = 0; !known && i < out.size(); i++) known = out.get(i).categoryId == id;
                for (int i = 0; !known && appCategories != null && i < appCategories.size(); i++) {
                    Category c = (Category) appCategories.get(i);
                    known = c != null && c.categoryId == id;
                }
                if (!known) {
                    Category c = new Category();
                    c.categoryId = id;
                    c.name = String.valueOf(id);
                    c.englishName = c.name;
                    out.add(c);
                }
            }
        }
        return out;
    }

    public static boolean isExtraCategory(long categoryId) {
        // Rebuilds the whole extra list on each call, so the answer reflects the current tv and
        // locked sets.
        ArrayList<Category> extra = extraCategories();
        for (int i = 0; i < extra.size(); i++) {
            if (extra.get(i).categoryId == categoryId) return true;
        }
        return false;
    }

    /** The id of the category named name in cats, adding a new one (id -100 or lower) if absent. */
    private static long categoryIdIn(ArrayList<Category> cats, String name) {
        // Starting at -99 makes the first created id -100; after that each new one goes one below
        // the lowest existing id. With ids 5, -100 and -103 the new category gets -104.
        long lowest = -99L;
        for (int i = 0; i < cats.size(); i++) {
            Category c = cats.get(i);
            if (name.equals(c.name)) return c.categoryId;
            if (c.categoryId < lowest) lowest = c.categoryId;
        }
        Category c = new Category();
        c.categoryId = lowest - 1L;
        c.name = name;
        c.englishName = name;
        // sortOrder is its position in the list, matching what loadTv assigns after a reload.
        c.sortOrder = cats.size();
        cats.add(c);
        return c.categoryId;
    }

    /** One above the highest tv channel id, and never below 900001. */
    private static long nextChannelId() {
        // The floor keeps user channel ids above 900000. With ids 12 and 900005 the result is
        // 900006, and with an empty list it is 900001.
        long max = 900000L;
        for (int i = 0; i < tvChannels.size(); i++) {
            if (tvChannels.get(i).channelId > max) max = tvChannels.get(i).channelId;
        }
        return max + 1L;
    }
}
