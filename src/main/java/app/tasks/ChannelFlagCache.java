package app.tasks;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.galnotor.live.plugin.PluginHost;

import model.Channel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

// 频道快速标记缓存：catchup/timeshift/quality 标志位与收藏排序
// 持久来源：chflag 表（fav 列 + fav_sort 列）。
// 进程内只缓存 id -> (flags, favSort) 两个轻量映射，方便按 id 查询 O(1)。
/**
 * 频道列表标记信息内存缓存类
 *
 * 用于管理频道的标志位、收藏排序等状态信息：
 * - flagMap:               频道标志位映射表（频道ID -> 标志位）
 * - favoriteSort:          收藏频道排序映射表（频道ID -> 排序值）
 * - stamp:                 缓存数据版本标识，用于判断数据是否需要更新
 * - LOCK:                  全局同步锁对象
 */
public abstract class ChannelFlagCache {

    /**
     * favoriteSort: 收藏频道排序映射表
     * 格式：频道ID -> 排序值
     */
    public static final LinkedHashMap favoriteSort   = new LinkedHashMap();

    /**
     * flagMap: 频道标志位映射表
     * 格式：频道ID -> 状态标记（整型标志位）
     * 包含回看、时移、画质等标志位
     */
    public static final HashMap flagMap      = new HashMap();

    /**
     * stamp: 缓存数据版本标识
     * 用于记录当前缓存数据的版本或时间戳
     * 初始值为空字符串
     */
    public static String      stamp  = "";

    /**
     * 全局同步锁对象
     * 用于保证多线程环境下的数据安全访问
     */
    public static final Object LOCK   = new Object();

    // 检查数据库中是否存在 fav_sort 字段
    public static boolean     hasFavSortColumn(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("PRAGMA table_info(chflag)", null);
        try {
            while (cursor != null && cursor.moveToNext()) {
                if ("fav_sort".equalsIgnoreCase(cursor.getString(1))) return true;
            }
            return false;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    // 一次性确保 chflag/chflag_meta 与新列就绪，并把 flagMap/favoriteSort/stamp 读取回内存。

    /**
     * 初始化数据库表结构与缓存数据
     *
     * 该方法用于检查并创建频道标记表（chflag）和元数据表（chflag_meta），
     * 同时进行以下操作：
     * 1. 创建必要的数据表及字段
     * 2. 迁移旧版本收藏数据
     * 3. 加载所有频道标记信息到内存缓存
     * 4. 加载缓存版本标识戳
     *
     * @param db 目标SQLite数据库实例
     */
    public static void ensureSchema(SQLiteDatabase db) {
        // 创建频道标记表：存储频道的各种状态标记
        db.execSQL("CREATE TABLE IF NOT EXISTS chflag (" +
                   "id INTEGER PRIMARY KEY, " +
                   "fav INTEGER NOT NULL DEFAULT 0, " +
                   "catchup INTEGER NOT NULL DEFAULT 0, " +
                   "timeshift INTEGER NOT NULL DEFAULT 0, " +
                   "quality INTEGER NOT NULL DEFAULT 0, " +
                   "fav_sort INTEGER NOT NULL DEFAULT 0)");
        // 创建元数据表：存储键值对形式的缓存元数据
        db.execSQL("CREATE TABLE IF NOT EXISTS chflag_meta (" +
                   "k TEXT PRIMARY KEY, " +
                   "v TEXT NOT NULL)");

        // 临时存储容器：用于临时保存查询结果
        HashMap         tmpFlag = new HashMap();
        LinkedHashMap   tmpFav  = new LinkedHashMap();
        String          tmpStamp = "";
        Cursor          c       = null;
        try {
            // 检查是否存在收藏排序字段，不存在则添加
            if (!hasFavSortColumn(db)) {
                // Tables created before fav_sort was part of the CREATE statement get the column
                // here. This must run before migrateFavorites and the SELECT below, because both
                // of them use fav_sort.
                db.execSQL("ALTER TABLE chflag ADD COLUMN fav_sort INTEGER NOT NULL DEFAULT 0");
            }

            // 迁移旧版本收藏数据到新表结构
            migrateFavorites(db);

            // 查询所有频道标记数据
            c = db.rawQuery("SELECT id,catchup,timeshift,quality,fav,fav_sort FROM chflag ORDER BY fav_sort,id", null);
            // Because of ORDER BY fav_sort,id, tmpFav is a LinkedHashMap filled in favourite
            // order. favoriteSort then iterates in that same order.
            while (c != null && c.moveToNext()) {
                long id = c.getLong(0);
                // 按位组合频道标记状态
                int  f  = (c.getInt(1) != 0 ? 1 : 0) |
                          (c.getInt(2) != 0 ? 2 : 0) |
                          (c.getInt(3) << 2);
                // Packed flag value: catchup goes in bit 0, timeshift in bit 1, and quality in
                // bits 2 and up. For example, catchup=1, timeshift=0, quality=2 gives 1|0|8 = 9.
                // toContentValues splits it back the same way.
                tmpFlag.put(id, f);
                // 处理收藏频道
                if (c.getInt(4) != 0) tmpFav.put(id, c.getInt(5));
            }
            // The cursor is set to null after closing so the finally block does not close it a
            // second time.
            if (c != null) { c.close();c=null; }

            // 加载缓存版本标识戳
            c = db.rawQuery("SELECT v FROM chflag_meta WHERE k='stamp'", null);
            // With no stamp row, tmpStamp stays "". refreshFlags always builds a stamp containing
            // "|", so it can never equal this, and the next refresh rebuilds the table.
            if (c != null && c.moveToFirst()) tmpStamp = c.getString(0);
            // A failed migration or read publishes nothing and is passed on, so refreshFlags does
            // not rewrite chflag from a partial favourite list.
        } finally {
            if (c != null) {
                try { c.close(); } catch (Throwable ignored) { }
            }
        }

        // 线程安全地更新内存缓存数据
        synchronized (LOCK) {
            // The maps are read into temporaries outside the lock and swapped in here. Readers
            // holding LOCK see either the old contents or the new, never a half-filled map.
            flagMap.clear();    flagMap.putAll(tmpFlag);
            favoriteSort.clear();  favoriteSort.putAll(tmpFav);
            stamp  = tmpStamp == null ? "" : tmpStamp;
        }
    }

    /**
     * 将旧版本的数据库中的收藏列表迁移到新表结构中。
     *
     * 此方法会检查数据库中是否存在名为 "favlist" 的表，如果存在，则将其中的
     * channel_id 数据迁移到 chflag 表中，并更新对应的 fav 字段和排序信息。
     * 迁移完成后会删除原来的 favlist 表。
     *
     * @param db SQLiteDatabase 数据库实例
     */
    public static void migrateFavorites(SQLiteDatabase db) {
        Cursor c = db.rawQuery(
            "SELECT 1 FROM sqlite_master WHERE type='table' AND name='favlist'", null);
        boolean has = false;
        try { if (c != null && c.moveToFirst()) has = true; } finally {
            if (c != null) c.close();
        }
        // A database without favlist needs no migration. Once this runs, favlist is dropped, so
        // later calls return here.
        if (!has) return;
        db.beginTransaction();
        try {
            // Insert, update and drop happen in one transaction. If any step fails, favlist stays
            // in place and the migration runs again on the next ensureSchema.
            db.execSQL("INSERT OR IGNORE INTO chflag (id) " +
                       "SELECT channel_id FROM favlist WHERE channel_id>0");
            // Only favlist rows with channel_id > 0 get a new chflag row. Existing chflag rows
            // keep their other columns and only gain fav=1 and the favlist sort.
            db.execSQL("UPDATE chflag SET fav=1, fav_sort=" +
                       "(SELECT sort FROM favlist WHERE channel_id=chflag.id) " +
                       "WHERE id IN (SELECT channel_id FROM favlist)");
            db.execSQL("DROP TABLE favlist");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 将频道信息转换为ContentValues对象，用于写入数据库。
     *
     * @param id 频道的唯一标识符
     * @param flag 标志位，包含频道的各种状态信息
     * @return 包含频道信息的ContentValues对象
     */
    public static ContentValues toContentValues(long id, int flag) {
        // 获取频道的收藏排序值（如果存在）
        Integer favOrder = (Integer) favoriteSort.get(Long.valueOf(id));

        // 构建ContentValues对象，包含频道的基本信息
        ContentValues cv = new ContentValues();
        // A channel counts as a favourite only if favoriteSort has an entry for it. The flag
        // argument does not affect fav or fav_sort.
        cv.put("id", id);
        cv.put("fav", favOrder != null ? 1 : 0);
        cv.put("fav_sort", favOrder != null ? favOrder.intValue() : 0);
        cv.put("catchup", (flag & 1) != 0 ? 1 : 0);
        cv.put("timeshift", (flag & 2) != 0 ? 1 : 0);
        // The shift is unsigned, so every bit above bit 1 goes into quality. For example, flag 9
        // writes catchup=1, timeshift=0, quality=2.
        cv.put("quality", flag >>> 2);
        return cv;
    }

    // 把 flags + 收藏标记写入 chflag 表；仅插入 flags.keys 的行
    // 同时把"原 fav=1 但本轮 flags 里没命中"的行一起插入，避免收藏行被删

    /**
     * 写入频道标志位到数据库
     *
     * 该方法将频道的标志位信息写入 SQLite 数据库，同时处理收藏频道的特殊逻辑
     *
     * @param db 数据库操作实例
     * @param flags 频道ID和对应标志位的映射表
     * @param minFavId 收藏频道的最小ID阈值，不大于此值的收藏频道不会单独插入
     */
    public static void writeFlags(SQLiteDatabase db, HashMap flags, long minFavId) {
        // 遍历所有频道标志位，插入数据库
        for (Iterator it = flags.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry e = (Map.Entry) it.next();
            db.insert("chflag", null, toContentValues(((Long) e.getKey()).longValue(),
                                                      ((Integer) e.getValue()).intValue()));
        }

        // 处理收藏频道列表中的频道
        for (Iterator it = favoriteSort.keySet().iterator(); it.hasNext(); ) {
            // Favourites with no entry in flags still get a row with flag 0. Without that row, the
            // delete in refreshFlags would lose the favourite mark and its order. Ids at or below
            // minFavId are skipped.
            Long favId = (Long) it.next();
            // 跳过ID小于等于最小ID阈值的频道
            if (favId.longValue() <= minFavId) continue;
            // 跳过已经在标志位映射表中的频道
            if (flags.containsKey(favId)) continue;

            // 将不在当前标志位列表中但属于收藏的频道单独插入
            db.insert("chflag", null, toContentValues(favId.longValue(), 0));
        }
    }

    // 重建频道标志位数据
    // 该方法从频道库读取频道信息计算标志位，写入 chflag 表，
    // 并更新内存中的 flagMap 与 stamp
    public static void refreshFlags(SQLiteDatabase filterStore, String sourceStamp) {
        // With no flag database, or one whose flags could not be read, nothing is refreshed, and
        // the stamp and flagMap stay as they are.
        SQLiteDatabase db;
        try {
            db = CategoryRules.getFlagDatabase();
        } catch (Throwable t) {
            return;
        }
        if (db == null)
            return;
        StringBuilder sb= new StringBuilder();
        sb.append(sourceStamp);
        sb.append("|");
        // Sorting through TreeSet means the same set of active plugins gives the same stamp
        // whatever order they were added in. The "|" is always appended, so the stamp is never
        // empty.
        if(PluginHost.activePlugins!=null && !PluginHost.activePlugins.isEmpty()) sb.append(new TreeSet(PluginHost.activePlugins).toString());
        String newStamp=sb.toString();

        // If both the source stamp and the plugin set are unchanged, the channel scan and the
        // table rewrite are skipped.
        synchronized (LOCK) {
            // 如果缓存戳相同，则直接返回，避免重复刷新
            if (newStamp.equals(stamp)) return;
        }

        // 临时存储频道标志位映射
        HashMap tmpMap = new HashMap();

        Cursor c = null;

        if (filterStore != null) {
            try {
                // 从主数据库中获取频道标志信息
                c = filterStore.rawQuery("PRAGMA table_info(channels)", null);
                boolean hasCatchup = false, hasTimeshift = false;
                while (c != null && c.moveToNext()) {
                    // 检查数据库列结构
                    String col = c.getString(1);
                    if ("catchup_id".equalsIgnoreCase(col)) hasCatchup = true;
                    else if ("timeshift_id".equalsIgnoreCase(col)) hasTimeshift = true;
                }
                if (c != null) c.close();
                // A missing column is selected as the literal '' so that columns 2 and 3 stay in
                // place. Those channels then get an empty catchupId and timeshiftId.
                String catchupCol = hasCatchup ? "catchup_id" : "''";
                String shiftCol = hasTimeshift ? "timeshift_id" : "''";

                c = filterStore.rawQuery("SELECT id,name," + catchupCol + "," + shiftCol + ",urls FROM channels", null);
                // 遍历频道数据，构建标志位映射
                while (c != null && c.moveToNext()) {
                    Channel ch = new Channel();
                    ch.channelId = c.getLong(0);
                    ch.channelName = c.getString(1);
                    ch.catchupId  = c.getString(2);
                    ch.timeshiftId = c.getString(3);
                    String urlStr = c.getString(4);
                    if (!TextUtils.isEmpty(urlStr)) ch.urls.addAll(StreamUrls.parseUrlList(urlStr));

                    // 将频道标志位存入临时映射表
                    tmpMap.put(ch.channelId, computeFlags(ch));
                }
            } catch (Throwable t) {
                // 读取失败时放弃本次刷新
                if (c != null) {
                    try { c.close(); } catch (Throwable ignored) { }
                }
                // If the channel read fails, the stored table, flagMap and stamp are all left
                // unchanged.
                return;
            }
            if (c != null) {
                try { c.close(); } catch (Throwable ignored) { }
            }
        }

        // 追加内存中的频道
        ArrayList list = CategoryRules.getChannels();
        // Channels held in memory are put after the database rows, so for the same id their flags
        // replace the ones computed from the database.
        for (int i = 0; i < list.size(); i++) {
            Channel ch = (Channel) list.get(i);
            if (ch != null) tmpMap.put(ch.channelId, computeFlags(ch));
        }

        // 线程安全地更新缓存数据
        synchronized (LOCK) {
            try {
                db.beginTransaction();
                // The delete, the rewrite and the stamp update share one transaction. On failure
                // it rolls back and the method returns before touching memory. The old rows and
                // stamp stay consistent with the old flagMap.
                db.delete("chflag", null, null);
                // This runs under LOCK because writeFlags iterates favoriteSort. favoriteSort
                // itself is not reloaded here.
                writeFlags(db, tmpMap, 0);
                ContentValues sv = new ContentValues();
                sv.put("k", "stamp");
                sv.put("v", newStamp);
                db.insertWithOnConflict("chflag_meta", null, sv,
                                        SQLiteDatabase.CONFLICT_REPLACE);
                db.setTransactionSuccessful();
            } catch (Throwable t) {
                // 写入失败时不更新内存缓存
                return;
            } finally {
                try {
                    db.endTransaction();
                } catch (Throwable ignored) {
                }
            }
            flagMap.clear();
            flagMap.putAll(tmpMap);
            stamp = newStamp;
        }
    }

    public static int count() {
        // Counts favourite entries, not flagged channels.
        synchronized (LOCK) { return favoriteSort.size(); }
    }

    /**
     * 将内存缓存中的频道标志信息应用到指定频道对象
     *
     * Sets the hidden state and the quality level (in sourceType).
     *
     * @param ch 频道对象，其将包含最新的标志信息
     */
    public static void applyFlags(Channel ch) {
        if (ch == null) return;
        int  f = 0;
        boolean h = false;
        synchronized (LOCK) {
            // 从缓存中获取频道的标志信息
            Integer v = (Integer) flagMap.get(ch.channelId);
            // A channel with no cached entry gets 0, which means not hidden and sourceType 0.
            f = v == null ? 0 : v.intValue();
            // 检查是否为隐藏项
            h = (f & 1) != 0;
        }
        // 应用隐藏属性到频道对象
        ch.hidden = h;
        // Bits 2 and up are the quality level.
        ch.sourceType = f >>> 2;
    }

    // 计算频道标志位：bit0 隐藏状态，bit1 时移，其余位为画质
    public static int computeFlags(Channel ch) {
        // The plugin state pass runs first, so ch.hidden read below reflects it. Here bit 0 comes
        // from hidden and bit 1 from timeshiftId being non-empty.
        PluginHost.applyChannelState(ch);
        return (ch.hidden ? 1 : 0) | ((!TextUtils.isEmpty(ch.timeshiftId) ? 2 : 0) |
                          (quality(ch) << 2));
    }

    // 根据 URL 与频道名推断画质等级：3=4K，2=1080，1=720，0=未知
    private static int quality(Channel ch) {
        boolean uhd = false, fullHd = false, hd = false;
        String name = ch.channelName;
        ArrayList urls = ch.urls;
        if (urls != null) {
            for (int i = 0; i < urls.size(); i++) {
                String u = (String) urls.get(i);
                if (u == null) continue;
                String ul = u.toLowerCase(Locale.US);
                // The first URL that carries any marker decides the quality, and the loop stops
                // there. For example, URLs ["a_720", "b_4k"] give 1, not 3. Matching is lower-case
                // under Locale.US, so "4K" also matches.
                if (ul.contains("4k") || ul.contains("2160")) { uhd = true; break; }
                if (ul.contains("1080")) { fullHd = true; break; }
                if (ul.contains("720")) { hd = true; break; }
            }
        }
        // URL 未命中任何画质时，按标题里的 4K/超高清关键词兜底
        if (!uhd && !fullHd && !hd && name != null && (name.contains("4K") || name.contains("\u8d85\u9ad8\u6e05"))) uhd = true;

        // 按首个命中的画质返回
        if (uhd) return 3;
        if (fullHd) return 2;
        if (hd) return 1;
        return 0;

    }
}
