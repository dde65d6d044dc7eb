/*
 * Keeps one process-wide, static view of a SQLite "channels" table and of the channel list
 * currently shown. open() resets state, detects optional columns, migrates the source and
 * category_bits values, then loads group 0. Loading copies the database handle under the lock and
 * queries outside it. It chooses favourites (-1), area (-97) or a category query, reads each row
 * through readChannel, drops hidden channels, and keeps rows that are external or pass
 * ChannelFilter. setChannels then stores the result twice, as the channels list and as a 14-column
 * MatrixCursor in the same order. The navigation methods walk that cursor and mirror its position.
 * prepareIndex numbers user channels that have no code, and readChannel applies those numbers when
 * the list is reloaded.
 */
package app.tasks;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import app.util.AppHelper;
import com.galnotor.live.App;
import com.galnotor.live.UiSettings;
import com.galnotor.live.plugin.PluginHost;

import model.Channel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 頻道快取類別（支援內建資料庫濾鏡）
 */
public abstract class ChannelCache {

    /* 資料庫 */
    public static SQLiteDatabase database;
    /**
     * Passed to ChannelFilter.isChannelAllowed for every built-in row in loadChannels; open stores
     * "" when given null.
     */
    public static String          sourceTag     = "";

    /**
     * Guards the static fields below. reset, setChannels and readChannel do not lock, so their
     * callers must hold it.
     */
    public static final    Object lock = new Object();
    /**
     * Row i of this list is row i of channelCursor, because setChannels adds to both in one loop
     * and skips the same null and hidden entries.
     */
    public static final    ArrayList<Channel> channels = new ArrayList<>();
    public static MatrixCursor channelCursor; // 自訂 MatrixCursor
    /**
     * Set by detectColumns. getColumnList replaces each missing column with a constant, so every
     * SELECT still returns 14 columns in the CURSOR_COLUMNS order.
     */
    public static boolean hasAreaColumn, hasCatchupColumn, hasTimeshiftColumn, hasSourceColumn;
    /**
     * Row count of the whole table taken at open, not of the current group; isLoaded needs it
     * above zero.
     */
    public static int channelCount;
    public static long    groupId;
    /**
     * Copy of channelCursor's position, refreshed after every successful move so getPosition needs
     * no cursor access.
     */
    public static int  position;
    /** Built-in channel codes in use, filled by prepareIndex after each database load. */
    public static final HashSet<Long> channelCodes = new HashSet<>();
    /** Numbers given by prepareIndex to user channels without a code of their own (id to code). */
    public static final ConcurrentHashMap<Long, Long> userCodes = new ConcurrentHashMap<>();

    // ===== 打開/關閉 =====
    public static boolean isOpen() {
        synchronized (lock) {
            return database != null;
        }
    }

    /**
     * An open database whose table counted zero rows at open still reports false here.
     */
    public static boolean isLoaded() {
        synchronized (lock) {
            return database != null && channelCount > 0;
        }
    }

    /* ==================== 頻道游標邏輯 (MatrixCursor) ==================== */
    public static boolean moveToNextChannel() {
        // Wraps around: with 3 rows at position 2, the next move goes to position 0 instead of
        // failing.
        synchronized (lock) {
            if (channelCursor == null || channels.isEmpty()) {
                return false;
            }
            boolean moved;
            if (channelCursor.isLast()) {
                moved = channelCursor.moveToFirst();
                if (!moved) return false;
            } else {
                moved = channelCursor.moveToNext();
                if (!moved) return false;
            }
            position = channelCursor.getPosition();
            return true;
        }
    }

    /**
     * Wraps the other way: with 3 rows at position 0, the previous move lands on position 2.
     */
    public static boolean moveToPreviousChannel() {
        synchronized (lock) {
            if (channelCursor == null || channels.isEmpty()) {
                return false;
            }
            boolean moved;
            if (channelCursor.isFirst()) {
                moved = channelCursor.moveToLast();
                if (!moved) return false;
            } else {
                moved = channelCursor.moveToPrevious();
                if (!moved) return false;
            }
            position = channelCursor.getPosition();
            return true;
        }
    }

    /**
     * Builds a new Channel from the cursor row through readChannel instead of returning the list
     * entry, so the caller gets a separate object.
     */
    public static Channel getCurrentChannel() {
        synchronized (lock) {
            if (channelCursor == null || channels.isEmpty()) {
                return null;
            }
            return readChannel(channelCursor);
        }
    }

    public static int getPosition() {
        synchronized (lock) {
            return position;
        }
    }

    /**
     * Linear scan from the first row; with duplicate codes the first match in list order wins.
     * Only negative codes are rejected, so 0 is searched like any other code.
     */
    public static boolean seekByChannelCode(long channelCode) {
        synchronized (lock) {
            if (channelCursor == null || channelCode < 0) {
                return false;
            }
            int original = channelCursor.getPosition();
            if (channelCursor.moveToFirst()) {
                do {
                    if (channelCursor.getLong(CUR_CHANNEL_CODE) == channelCode) {
                        position = channelCursor.getPosition();
                        return true;
                    }
                } while (channelCursor.moveToNext());
            }
            // 還原游標位置
            if (original >= 0) {
                // A miss leaves the cursor past the last row after the loop, so it is moved back
                // here. When the starting position was -1, nothing is restored and the cursor
                // stays past the end.
                channelCursor.moveToPosition(original);
                position = channelCursor.getPosition();
            }
            return false;
        }
    }

    /**
     * Same scan as seekByChannelCode, but keyed on the row id; ids of zero or below are rejected
     * at once.
     */
    public static boolean seekById(long channelId) {
        synchronized (lock) {
            if (channelCursor == null || channelId <= 0) {
                return false;
            }
            int original = channelCursor.getPosition();
            if (channelCursor.moveToFirst()) {
                do {
                    if (channelCursor.getLong(CUR_ID) == channelId) {
                        position = channelCursor.getPosition();
                        return true;
                    }
                } while (channelCursor.moveToNext());
            }
            if (original >= 0) {
                channelCursor.moveToPosition(original);
                position = channelCursor.getPosition();
            }
            return false;
        }
    }

    /**
     * Clamps out-of-range targets: with 5 channels, moveTo(9) lands on 4 and moveTo(-3) on 0.
     */
    public static void moveTo(int newPosition) {
        synchronized (lock) {
            if (channelCursor == null || channels.isEmpty()) {
                return;
            }
            if (newPosition < 0) {
                newPosition = 0;
            } else if (newPosition >= channels.size()) {
                newPosition = channels.size() - 1;
            }
            if (!channelCursor.moveToPosition(newPosition)) {
                return;
            }
            position = channelCursor.getPosition();
        }
    }

    /**
     * The query runs without holding the lock, and only the swap into the shared fields is locked.
     * setChannels' null check covers a database that was closed in between.
     */
    public static void reload(long groupId) {
        long normalized = normalizeGroup(groupId);
        ArrayList loadedChannels = loadChannels(normalized);
        synchronized (lock) {
            setChannels(normalized, loadedChannels);
        }
    }

    /**
     * Not synchronized; clear and open call it while holding the lock. sourceTag, channelCodes and
     * userCodes are left as they are, and open assigns sourceTag again.
     */
    public static void reset() {
        // 關閉 MatrixCursor
        if (channelCursor != null) {
            try {
                channelCursor.close();
            } catch (Throwable ignored) {}
            channelCursor = null;
        }
        channels.clear();
        if (database != null) {
            try {
                database.close();
            } catch (Throwable ignored) {}
            database = null;
        }
        channelCount = 0;
        groupId = 0;
        position = 0;
        hasAreaColumn = false;
        hasCatchupColumn = false;
        hasTimeshiftColumn = false;
        hasSourceColumn = false;
    }

    public static void clear() {
        synchronized (lock) {
            reset();
        }
    }

    // ===== 欄位映射 =====
    private static final String COLUMNS = "id,name,en_name,pinyin,channel_code,logo,level,category_bits";

    /**
     * Fourteen names. Their order must match the CUR_* indices, the values addChannelRow writes,
     * and the columns getColumnList selects.
     */
    private static final String[] CURSOR_COLUMNS = "id,name,en_name,pinyin,channel_code,logo,level,category_bits,source,epg_id,region_id,area,catchup_id,timeshift_id"
            .split(",");

    /**
     * Builds the SELECT list from the detected column flags.
     */
    public static String getColumnList() {
        // Example: without an area column the list holds "'' AS area", so index 11 still exists
        // and reads as an empty string. A missing source column reads as 1, meaning built-in.
        String areaCol     = hasAreaColumn     ? "area" : "'' AS area";
        String catchupCol  = hasCatchupColumn  ? "catchup_id" : "'' AS catchup_id";
        String timeshiftCol= hasTimeshiftColumn? "timeshift_id" : "'' AS timeshift_id";
        String sourceCol   = hasSourceColumn   ? "source" : "1 AS source";
        return COLUMNS + "," + sourceCol + ",epg_id,region_id,"
            + areaCol + "," + catchupCol + "," + timeshiftCol;
    }

    /**
     * These indices address both the SQL cursors built from getColumnList and the MatrixCursor,
     * which share one column order.
     */
    private static final int CUR_ID           = 0;
    private static final int CUR_NAME         = 1;
    private static final int CUR_EN_NAME      = 2;
    private static final int CUR_PINYIN       = 3;
    private static final int CUR_CHANNEL_CODE = 4;
    private static final int CUR_LOGO         = 5;
    private static final int CUR_LEVEL        = 6;
    private static final int CUR_CATEGORY_BITS= 7;
    private static final int CUR_SOURCE       = 8;
    private static final int CUR_EPG_ID       = 9;
    private static final int CUR_REGION_ID    = 10;
    private static final int CUR_AREA         = 11;
    private static final int CUR_CATCHUP_ID   = 12;
    private static final int CUR_TIMESHIFT_ID = 13;

    /**
     * 開啟資料庫並初始化
     * @param db 資料庫實例
     * @param source 源標識
     */
    public static void open(SQLiteDatabase db, String source) {
        // Order matters here. reset closes any earlier database and cursor, and the ChannelFilter
        // match cache is emptied. detectColumns runs again after migrateCategoryBits so the flags
        // reflect the table after the migration. The password cache is then reloaded before any
        // rows are read.
        synchronized (lock) {
            reset();
            ChannelFilter.matchedChannelIds = null;
            ChannelFilter.matchKey = "";
            database   = db;
            sourceTag  = source != null ? source : "";
            channelCount = 0;
            groupId      = 0;
            position     = 0;
            detectColumns(db);
            migrateCategoryBits(db);
            detectColumns(db);
            ChannelPasswordCache.reload(db);
            // A null db parameter leaves the cache in its closed state with no list.
            if (database != null) {
                channelCount = queryInt("SELECT COUNT(*) FROM channels");
                // normalizeGroup(0) is 0, so the first list after opening holds every channel that
                // queryCategory returns for group 0.
                long normalized = normalizeGroup(0L);
                ArrayList loadedChannels = loadChannels(normalized);
                setChannels(normalized, loadedChannels);
            }
        }
    }

    /**
     * With hideBuiltin set, the value is counted fresh and covers only ids above 900000. Otherwise
     * it is the total cached at open.
     */
    public static int getChannelCount() {
        synchronized (lock) {
            if (database == null) {
                return 0;
            }
            if (UiSettings.hideBuiltin) {
                return queryInt("SELECT COUNT(*) FROM channels WHERE id>900000");
            }
            return channelCount;
        }
    }

    public static int getListSize() {
        synchronized (lock) {
            return channels.size();
        }
    }

    /**
     * Returns the list's own object, not a copy; out-of-range indices give null.
     */
    public static Channel getChannel(int index) {
        synchronized (lock) {
            if (index < 0 || index >= channels.size()) {
                return null;
            }
            return channels.get(index);
        }
    }

    public static long getGroupId() {
        synchronized (lock) {
            return groupId;
        }
    }

    // ===== 複雜查詢方法 =====
    public static Channel findChannel(long channelId) {
        // Reads straight from the database rather than from the cached list, so it also finds
        // channels outside the current group.
        synchronized (lock) {
            return loadChannel(channelId);
        }
    }

    /**
     * Not synchronized. A failed query, an empty column or an invalid id all yield an empty list.
     */
    public static ArrayList loadUrls(long channelId) {
        ArrayList<String> urls = new ArrayList<>();
        if (database == null || channelId <= 0) {
            return urls;
        }
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT urls FROM channels WHERE id=? LIMIT 1", new String[]{Long.toString(channelId)});
            if (cursor != null && cursor.moveToFirst()) {
                String urlsText = cursor.getString(0);
                if (!TextUtils.isEmpty(urlsText)) {
                    urls.addAll(StreamUrls.parseUrlList(urlsText));
                }
            }
        } catch (Throwable ignored) {
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Throwable ignored) {}
            }
        }
        // External channels, lists with no allowed-host rule, and empty lists are returned as
        // parsed. Otherwise built-in URLs are kept only when ChannelFilter.isUrlAllowed accepts
        // them, in their original order.
        if (ChannelGuard.isExternalChannel(channelId) || !ChannelFilter.hasAllowedHosts() || urls.isEmpty()) {
            return urls;
        }
        Set<String> hosts = ChannelFilter.getAllowedHosts();
        ArrayList<String> filtered = new ArrayList<>(urls.size());
        for (int i = 0; i < urls.size(); i++) {
            String url = urls.get(i);
            if (ChannelFilter.isUrlAllowed(url, hosts)) {
                filtered.add(url);
            }
        }
        return filtered;
    }

    /**
     * Only the handle and source tag are copied under the lock; the query and filtering run
     * without it. Row order from the chosen cursor is kept. Any exception ends the loop and
     * returns whatever was collected so far.
     */
    public static ArrayList loadChannels(long groupId) {
        ArrayList<Channel> result = new ArrayList<>();
        SQLiteDatabase db;
        String source;
        synchronized (lock) {
            db = database;
            source = sourceTag;
        }
        if (db == null) return result;

        Cursor cursor = null;
        try {
            // -1：收藏，-97：地區，其餘為分類
            if (groupId == -1L) {
                cursor = buildFavoritesCursor(db);
            } else if (groupId == -97L) {
                cursor = buildAreaCursor();
            } else {
                cursor = queryCategory(db, groupId);
            }
            if (cursor == null) return result;
            while (cursor.moveToNext()) {
                Channel channel = readChannel(cursor);
                // Hidden channels are dropped here and again in setChannels and addChannelRow.
                if (AppHelper.isHiddenChannel(channel.channelId)) continue;
                // External channels bypass the allow filter;
                // built-in rows must pass ChannelFilter.
                if (ChannelGuard.isExternalChannel(channel.channelId)
                        || ChannelFilter.isChannelAllowed(channel.channelId, db, source)) {
                    result.add(channel);
                }
            }
        } catch (Throwable ignored) {
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Throwable ignored) {}
            }
        }
        return result;
    }

    /**
     * Numbers the user channels (ids above 900000) that have no code, in list order, with the
     * lowest numbers the built-in channels do not use, so number entry reaches them too; then
     * reloads the current group so its rows carry the numbers.
     */
    public static void prepareIndex() {
        // Example: built-in codes {1,2,4} and three codeless user rows A, B, C in sort order give
        // A=3, B=5, C=6. Rows with their own code above zero take no number. collectChannelCodes
        // takes the same lock again, which Java's reentrant monitors allow.
        synchronized (lock) {
            channelCodes.clear();
            userCodes.clear();
            collectChannelCodes(channelCodes);
            if (database == null) return;
            Cursor cursor = null;
            try {
                cursor = database.rawQuery("SELECT id, channel_code FROM channels WHERE id>900000 ORDER BY sort,id", null);
                long next = 1L;
                while (cursor != null && cursor.moveToNext()) {
                    if (cursor.getLong(1) > 0L) continue;
                    while (channelCodes.contains(next)) next++;
                    userCodes.put(cursor.getLong(0), next++);
                }
            } catch (Throwable ignored) {
            } finally {
                if (cursor != null) {
                    try { cursor.close(); } catch (Throwable ignored) {}
                }
            }
        }
        // Called after the lock is released, because reload queries without the lock and then
        // takes it itself.
        reload(getGroupId());
    }

    /**
     * Adds positive codes of built-in rows (id 900000 or below) to the caller's set; the set is
     * not cleared here.
     */
    public static void collectChannelCodes(HashSet<Long> out) {
        synchronized (lock) {
            SQLiteDatabase db = database;
            if (db == null) return;
            Cursor cursor = null;
            try {
                cursor = db.rawQuery("SELECT channel_code FROM channels WHERE id<=900000", null);
                while (cursor != null && cursor.moveToNext()) {
                    long code = cursor.getLong(0);
                    if (code > 0) out.add(code);
                }
            } catch (Throwable ignored) {
            } finally {
                if (cursor != null) {
                    try { cursor.close(); } catch (Throwable ignored) {}
                }
            }
        }
    }

    /**
     * Not synchronized; reload and open call it while holding the lock. Returns false and changes
     * nothing when the database is closed. An empty list still replaces the cursor with an empty
     * one, sets position 0 and returns false.
     */
    public static boolean setChannels(long groupId, List channels) {
        if (database == null) return false;
        if (ChannelCache.channelCursor != null) {
            try {
                ChannelCache.channelCursor.close();
            } catch (Throwable ignored) {}
        }
        ChannelCache.channels.clear();
        ChannelCache.groupId = groupId;

        // 建立 MatrixCursor（欄位固定）
        MatrixCursor cursor = new MatrixCursor(CURSOR_COLUMNS);
        for (int i = 0; i < channels.size(); i++) {
            Channel channel = (Channel) channels.get(i);
            // Null and hidden entries are skipped before both additions, which keeps list index
            // and cursor position aligned.
            if (channel == null) continue;
            if (AppHelper.isHiddenChannel(channel.channelId)) continue;
            addChannelRow(cursor, channel);
            ChannelCache.channels.add(channel); // 保持原有列表
        }
        ChannelCache.channelCursor = cursor;
        ChannelCache.position = 0;

        if (ChannelCache.channels.isEmpty()) {
            return false;
        }
        // The cursor is moved to row 0 so that it agrees with position.
        ChannelCache.channelCursor.moveToFirst();
        return true;
    }

    /* ==================== 單一頻道讀取 ==================== */
    public static Channel loadChannel(long channelId) {
        // Does not lock; findChannel wraps it. The URLs come from loadUrls, so host filtering
        // applies before the plugin hook sees the channel. A missing row, an id of zero or below,
        // or any exception gives null.
        SQLiteDatabase db = database;
        if (db == null || channelId <= 0) {
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT " + getColumnList() + " FROM channels WHERE id=? LIMIT 1", new String[]{Long.toString(channelId)});
            if (cursor != null && cursor.moveToFirst()) {
                Channel channel = readChannel(cursor);
                channel.urls.clear();
                channel.urls.addAll(loadUrls(channelId));
                PluginHost.onChannelLoaded(channel);
                return channel;
            }
        } catch (Throwable ignored) {
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Throwable ignored) {}
            }
        }
        return null;
    }

    // ===== 內部方法 =====
    public static void detectColumns(SQLiteDatabase db) {
        // 重新偵測前先將每個可選欄位重設為 false
        hasAreaColumn = false;
        hasCatchupColumn = false;
        hasTimeshiftColumn = false;
        hasSourceColumn = false;
        if (db == null) return;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("PRAGMA table_info(channels)", null);
            while (cursor != null && cursor.moveToNext()) {
                String colName = cursor.getString(1);
                if (colName == null) continue;
                if ("area".equalsIgnoreCase(colName))     hasAreaColumn = true;
                else if ("catchup_id".equalsIgnoreCase(colName)) hasCatchupColumn = true;
                else if ("timeshift_id".equalsIgnoreCase(colName))  hasTimeshiftColumn = true;
                else if ("source".equalsIgnoreCase(colName))     hasSourceColumn = true;
            }
        } catch (Throwable ignored) {
        } finally {
            if (cursor != null) {
                try { cursor.close(); } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Every exception is swallowed, so a failed step leaves the later steps undone without any
     * signal to open.
     */
    public static void migrateCategoryBits(SQLiteDatabase db) {
        if (db == null) return;
        try {
            // 若缺少 `source` 欄位則新增；下方任何例外都由外層 catch 吞掉。
            if (!hasSourceColumn) {
                // Existing rows get 1 from the default, and the next two statements then correct
                // external rows.
                db.execSQL("ALTER TABLE channels ADD COLUMN source INTEGER NOT NULL DEFAULT 1");
                hasSourceColumn = true;
            }
            // Mark every external (>900000) row as source=0; built-in (<=900000)
            // rows are set to source=1 unless they are already 0.
            db.execSQL("UPDATE channels SET source=0 WHERE id>900000");
            db.execSQL("UPDATE channels SET source=1 WHERE id<=900000 AND (source IS NULL OR source!=0)");
            // 現在將外部 category_bits 重新映射 to a negative value:
            //   lowest set bit N (1..62) → value -100 - (N - 1); anything else → 0.
            Cursor cursor = null;
            try {
                // Only external rows with a non-negative category_bits are read, so values already
                // negative are not reprocessed.
                cursor = db.rawQuery("SELECT id,category_bits FROM channels WHERE source=0 AND category_bits>=0", null);
                while (cursor != null && cursor.moveToNext()) {
                    long id = cursor.getLong(0);
                    long old = cursor.getLong(1);
                    // Values ChannelGuard.isExternalGroup already accepts pass straight to the
                    // update unchanged.
                    if (!ChannelGuard.isExternalGroup(old)) {
                        if (old > 0) {
                            // Example: old = 8 (binary 1000). The lowest set bit is bit 3, so the
                            // new value is -100 - 2 = -102. The row is written only if
                            // isExternalGroup accepts -102. old = 1 gives bit 0, which is outside
                            // 1..62, so it becomes 0.
                            int bit = Long.numberOfTrailingZeros(Long.lowestOneBit(old));
                            old = (bit >= 1 && bit <= 62) ? (-100L - (bit - 1)) : 0L;
                            if (!ChannelGuard.isExternalGroup(old)) {
                                old = 0L;
                            }
                        } else {
                            old = 0L;
                        }
                    }
                    // Rows whose result isExternalGroup rejects are left untouched in the
                    // database.
                    if (!ChannelGuard.isExternalGroup(old)) continue;
                    db.execSQL("UPDATE channels SET category_bits=" + old + " WHERE id=" + id);
                }
            } finally {
                if (cursor != null) {
                    try { cursor.close(); } catch (Throwable ignored) {}
                }
            }
        } catch (Throwable ignored) {
        }
    }

    // ===== 內部讀取方法（無同步，需由呼叫端鎖定）=====
    public static Channel readChannel(Cursor cursor) {
        // Works on SQL cursors from getColumnList and on the MatrixCursor alike, because both use
        // the CUR_* order. Null text columns become "".
        Channel channel = new Channel();
        channel.channelId   = cursor.getLong(CUR_ID);
        String name         = cursor.getString(CUR_NAME);
        channel.channelName = name != null ? name : "";
        String enName       = cursor.getString(CUR_EN_NAME);
        channel.englishName = enName != null ? enName : "";
        String pinyin       = cursor.getString(CUR_PINYIN);
        channel.pinyin      = pinyin != null ? pinyin : "";
        channel.channelCode = cursor.getLong(CUR_CHANNEL_CODE);
        // A number assigned by prepareIndex is used only when the stored code is zero or below.
        Long userCode = channel.channelCode > 0L ? null : userCodes.get(channel.channelId);
        if (userCode != null) channel.channelCode = userCode;
        String logo         = cursor.getString(CUR_LOGO);
        channel.logo        = AppHelper.resolveUrl(logo != null ? logo : "");
        // When the stored logo resolves to an empty string, LogoManager looks one up by channel
        // name.
        if (channel.logo.isEmpty()) channel.logo = LogoManager.findLogo(channel.channelName);
        channel.level       = cursor.getInt(CUR_LEVEL);
        channel.categoryBits= cursor.getLong(CUR_CATEGORY_BITS);
        // A cursor with fewer than 9 columns gives -1 here, so source is derived from the id.
        int src = cursor.getColumnCount() > CUR_SOURCE ? cursor.getInt(CUR_SOURCE) : -1;
        // 0：外部，1：內建；其他值依頻道 id 推斷
        channel.source = src == 0 ? 0
            : src == 1 ? 1
            : ((ChannelGuard.isExternalChannel(channel.channelId) ? 0 : 1));
        String epgId        = cursor.getString(CUR_EPG_ID);
        channel.epgId       = epgId != null ? epgId : "";
        channel.regionId    = cursor.getLong(CUR_REGION_ID);
        // Index 11 is read when present; a shorter cursor falls back to a lookup by column name.
        channel.area        = getStringOrDefault(cursor, CUR_AREA, "area");
        channel.catchupId   = getStringOrDefault(cursor, CUR_CATCHUP_ID, "catchup_id");
        channel.timeshiftId = getStringOrDefault(cursor, CUR_TIMESHIFT_ID, "timeshift_id");
        // Runs after every field is filled in, so the flags see the finished channel.
        ChannelFlagCache.applyFlags(channel);
        return channel;
    }

    /**
     * Example: asked for index 12 named "catchup_id" on a 12-column cursor, it looks up
     * "catchup_id" by name and returns "" when that column is absent too. Null values also give
     * "".
     */
    public static String getStringOrDefault(Cursor cursor, int index, String columnName) {
        if (cursor.getColumnCount() > index) {
            String value = cursor.getString(index);
            return value != null ? value : "";
        }
        int columnIndex = cursor.getColumnIndex(columnName);
        if (columnIndex >= 0) {
            String value = cursor.getString(columnIndex);
            return value != null ? value : "";
        }
        return "";
    }

    /**
     * Uses the database field without a null check; getChannelCount and open check it before
     * calling. Errors or no rows give 0.
     */
    public static int queryInt(String sql) {
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } catch (Throwable ignored) {
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Throwable ignored) {}
            }
        }
        return 0;
    }

    /**
     * 將 Channel 物件轉換為 MatrixCursor 行
     * 欄位順序必須與 CURSOR_COLUMNS 一致。
     * 隱藏的頻道不會加入。
     */
    public static void addChannelRow(MatrixCursor cursor, Channel ch) {
        // A source outside 0 and 1 is derived from the id, as readChannel does. Null area, catchup
        // and timeshift values are stored as "".
        if (ch == null) return;
        if (AppHelper.isHiddenChannel(ch.channelId)) return;
        int src = ch.source;
        if (src != 0 && src != 1) {
            src = ChannelGuard.isExternalChannel(ch.channelId)
                ? 0 : 1;
        }
        cursor.addRow(new Object[]{
            ch.channelId,                  // 0
            ch.channelName,                // 1
            ch.englishName,                // 2
            ch.pinyin,                     // 3
            ch.channelCode,                // 4
            ch.logo,                       // 5
            ch.level,                      // 6
            ch.categoryBits,               // 7
            src,                           // 8
            ch.epgId,                      // 9
            ch.regionId,                   // 10
            ch.area != null ? ch.area : "",         // 11
            ch.catchupId != null ? ch.catchupId : "", // 12
            ch.timeshiftId != null ? ch.timeshiftId : "" // 13
        });
    }

    public static MatrixCursor buildFavoritesCursor(SQLiteDatabase db) {
        // Example: ids [7,3] produce "id IN (?,?)" with arguments "7" and "3". An empty favourites
        // array gives an empty cursor without a query.
        long[] ids = ChannelGuard.getFavoriteIds();
        MatrixCursor out = new MatrixCursor(CURSOR_COLUMNS);
        if (ids.length == 0) return out;

        HashMap<Long, Channel> rows = new HashMap<>();
        StringBuilder sql = new StringBuilder("SELECT " + getColumnList() + " FROM channels WHERE id IN (");
        String[] args = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            if (i > 0) sql.append(',');
            sql.append('?');
            args[i] = Long.toString(ids[i]);
        }
        sql.append(')');
        if (UiSettings.hideBuiltin) sql.append(" AND id>900000");
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql.toString(), args);
            while (cursor != null && cursor.moveToNext()) {
                Channel ch = readChannel(cursor);
                rows.put(ch.channelId, ch);
            }
        } catch (Throwable ignored) {
        } finally {
            if (cursor != null) {
                try { cursor.close(); } catch (Throwable ignored) {}
            }
        }
        // Keep the order of the favourite ids; addChannelRow skips hidden channels.
        for (int i = 0; i < ids.length; i++) {
            addChannelRow(out, rows.get(ids[i]));
        }
        return out;
    }

    public static MatrixCursor buildAreaCursor() {
        MatrixCursor out = new MatrixCursor(CURSOR_COLUMNS);
        String area = UiSettings.getUserArea(App.instance);
        // A user-set area takes precedence over GeoLocator's. Both it and every row's area pass
        // through ChannelGuard.normalize before the comparison.
        String normalized = ChannelGuard.normalize(TextUtils.isEmpty(area) ? GeoLocator.getArea() : area);
        // No area, no open database or no area column gives an empty cursor.
        if (TextUtils.isEmpty(normalized) || database == null || !hasAreaColumn) return out;
        Cursor c = null;
        try {
            StringBuilder extra = new StringBuilder();
            if (UiSettings.hideBuiltin) {
                extra.append(" AND id>900000");
            }
            // Matching is done in Java after reading every row with a non-empty area, so the
            // normalization also applies to the stored values.
            c = database.rawQuery("SELECT " + getColumnList() + " FROM channels WHERE area IS NOT NULL AND area != ''" + extra + " ORDER BY sort,id", null);
            while (c != null && c.moveToNext()) {
                Channel ch = readChannel(c);
                if (normalized.equals(ChannelGuard.normalize(ch.area))) {
                    addChannelRow(out, ch);
                }
            }
        } catch (Throwable ignored) {
        } finally {
            if (c != null) {
                try { c.close(); } catch (Throwable ignored) {}
            }
        }
        return out;
    }

    public static Cursor queryCategory(SQLiteDatabase db, long group) {
        // Group 0 means every channel, or only user channels when hideBuiltin is set.
        if (group == 0) {
            StringBuilder sql = new StringBuilder("SELECT " + getColumnList() + " FROM channels");
            if (UiSettings.hideBuiltin) {
                sql.append(" WHERE id>900000");
            }
            sql.append(" ORDER BY sort,id");
            return db.rawQuery(sql.toString(), null);
        }
        // 外部分類
        if (ChannelGuard.isExternalGroup(group)) {
            // External groups match category_bits exactly. Without a source column the 900000 id
            // boundary separates external from built-in rows.
            String sourceFilter = hasSourceColumn
                ? "source=0 AND "
                : "id>900000 AND ";
            return db.rawQuery("SELECT " + getColumnList() + " FROM channels WHERE " + sourceFilter + "category_bits=? ORDER BY sort,id",
                new String[]{Long.toString(group)});
        } else if (UiSettings.hideBuiltin) {
            return new MatrixCursor(CURSOR_COLUMNS);
        } else if (group >= 0 && group <= 62) {
            // Group 0 returned earlier, so this branch serves 1..62. Example: group 5 gives mask
            // 32 and selects built-in rows with bit 5 set. Any other value yields an empty cursor.
            long exactBit = 1L << (int) group;
            String sourceFilter = hasSourceColumn
                ? "source=1 AND "
                : "id<=900000 AND ";
            return db.rawQuery("SELECT " + getColumnList() + " FROM channels WHERE " + sourceFilter + "(category_bits & ?) != 0 ORDER BY sort,id",
                new String[]{Long.toString(exactBit)});
        } else {
            return new MatrixCursor(CURSOR_COLUMNS);
        }
    }

    // ===== 分類邏輯 =====
    // 外部分類、收藏 (-1)、地區 (-97) 與正數分類 id 保持不變；其餘值歸 0。
    public static long normalizeGroup(long value) {
        // loadChannels dispatches on the result, and setChannels stores it in groupId. Example: 12
        // stays 12, while -5 becomes 0 unless isExternalGroup accepts it.
        if (ChannelGuard.isExternalGroup(value)) {
            return value;
        }
        if (value == -1L || value == -97L) {
            return value;
        }
        return value > 0 ? value : 0;
    }
}
