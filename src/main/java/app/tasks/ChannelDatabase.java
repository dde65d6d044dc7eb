/*
 * Turns a server JSON body into a SQLite channel file and loads that file into the app's memory.
 * importChannels writes categories and channels into a temporary file and lets addIconColumn store
 * computed icon positions. It then renames the file into place, deletes the merged work file and
 * calls loadFromCache. loadDatabase fills app.categories and passes the open read-only handle to
 * ChannelFlagCache and ChannelCache. Import and load share LOCK, and Java monitors are reentrant,
 * so loadDatabase can take LOCK again during an import.
 */
package app.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galnotor.live.App;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import app.util.AppHelper;

import model.Category;
import model.Channel;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 频道数据库管理类
 * 负责频道和分类数据的缓存、导入、加载等功能
 */
public abstract class ChannelDatabase {

    /** 线程同步锁对象 */
    public static final Object LOCK = new Object();

    /**
     * 获取频道缓存数据库文件
     * @param app 应用上下文
     * @return 缓存数据库文件对象
     */
    public static File cacheFile(Context app) {
        // Import and load both use <cache dir>/channels/channels.db; the import writes
        // channels.db.import in the same directory, so renameTo moves the file within one folder.
        return new File(new File(app.getCacheDir(), "channels"), "channels.db");
    }

    // 将服务器 JSON 内容全量写入本地 SQLite 数据库
    /**
     * 强制导入频道数据并覆盖现有数据
     * 执行流程：
     * 1. 创建临时数据库文件并导入JSON数据
     * 2. 为分类表补充icon字段
     * 3. 删除旧数据库文件
     * 4. 将新数据库文件重命名为正式文件
     * 5. 重新加载数据库
     *
     * @param app 应用上下文对象
     * @return 导入是否成功
     */
    public static boolean importChannels(App app, JSONObject body) {
        // 使用同步锁确保线程安全
        synchronized (LOCK) {
            // 获取频道数据存储目录
            File dir = new File(app.getCacheDir(), "channels");
            // 如果目录不存在，则创建目录
            if (!dir.exists() && !dir.mkdirs()) return false;

            // 获取目标数据库文件
            File finalFile = cacheFile(app);
            // 创建临时数据库文件路径
            File tmp = new File(dir, "channels.db.import");

            // 如果临时文件已存在，则删除
            if (tmp.exists()) tmp.delete();

            // 定义数据库对象
            SQLiteDatabase db = null;
            // The channel cache is cleared first, so after any failure below it stays empty until
            // a later load succeeds.
            try {
                // 清空频道缓存
                ChannelCache.clear();

                // 打开或创建临时数据库
                db = SQLiteDatabase.openOrCreateDatabase(tmp, null);
                // 创建分类表
                db.execSQL("CREATE TABLE categories (" +
                           "id INTEGER PRIMARY KEY, " +
                           "name TEXT, " +
                           "en_name TEXT, " +
                           "logo TEXT, "    +
                           "sort INTEGER, " +
                           "password TEXT)");
                // 创建频道表，包含完整字段定义
                db.execSQL("CREATE TABLE channels (" +
                           "id INTEGER PRIMARY KEY, " +
                           "name TEXT, " +
                           "en_name TEXT, " +
                           "pinyin TEXT, " +
                           "channel_code INTEGER, " +
                           "logo TEXT, " +
                           "level INTEGER, " +
                           "category_bits INTEGER, " +
                           "source INTEGER NOT NULL DEFAULT 1, " +
                           "epg_id TEXT, " +
                           "catchup_id TEXT, " +
                           "timeshift_id TEXT, " +
                           "region_id INTEGER, " +
                           "area TEXT, " +
                           "urls TEXT, " +
                           "sort INTEGER, " +
                           "password TEXT)");

                // 开始数据库事务
                db.beginTransaction();
                // 从JSON数据中获取分类和频道列表
                JSONArray ctg = body.optJSONArray("categories");
                // A missing array yields null and its table is left empty; array items that are
                // not objects are skipped.
                JSONArray ch = body.optJSONArray("channels");

                // 插入分类数据
                if (ctg != null) {
                    for (int i = 0; i < ctg.length(); i++) {
                        JSONObject o = ctg.optJSONObject(i);
                        if (o == null) continue;
                        Category c = Category.fromJson(o);
                        ContentValues v = new ContentValues();
                        v.put("id", c.categoryId);
                        v.put("name", c.name);
                        v.put("en_name", c.englishName);
                        v.put("logo", c.logo);
                        v.put("sort", c.sortOrder);
                        // The password comes from the raw JSON with a default of empty string,
                        // which ChannelPasswordCache.reload treats as no password.
                        v.put("password", o.optString("password", ""));
                        db.insert("categories", null, v);
                    }
                }

                // 插入频道数据
                if (ch != null) {
                    for (int i = 0; i < ch.length(); i++) {
                        JSONObject o = ch.optJSONObject(i);
                        if (o == null) continue;
                        Channel x = Channel.fromJson(o);
                        ContentValues v = new ContentValues();
                        v.put("id", x.channelId);
                        v.put("name", x.channelName);
                        v.put("en_name", x.englishName);
                        v.put("pinyin", x.pinyin);
                        v.put("channel_code", x.channelCode);
                        v.put("logo", x.logo);
                        v.put("level", x.level);
                        v.put("category_bits", x.categoryBits);
                        v.put("source", 1);
                        v.put("epg_id", x.epgId);
                        v.put("catchup_id", x.catchupId == null ? "" : x.catchupId);
                        v.put("timeshift_id", x.timeshiftId == null ? "" : x.timeshiftId);
                        v.put("region_id", x.regionId);
                        v.put("area", x.area == null ? "" : x.area);
                        // All stream URLs go into one text column via StreamUrls.joinLines;
                        // ChannelFlagCache.refreshFlags splits them again with
                        // StreamUrls.parseUrlList.
                        v.put("urls", StreamUrls.joinLines(x.urls));
                        // Sort is the index in the JSON array, and skipped items still count, so
                        // an array of object, null, object stores sort values 0 and 2.
                        v.put("sort", i);
                        v.put("password", o.optString("password", ""));
                        // SQLiteDatabase.insert returns -1 instead of throwing when a row fails,
                        // so a repeated id keeps the first row and drops the later one.
                        db.insert("channels", null, v);
                    }
                }

                // 标记事务成功并结束事务
                db.setTransactionSuccessful();
                // The transaction has to end before close, and the file has to be closed before
                // addIconColumn reopens it read-write.
                db.endTransaction();
                
                // 关闭导入连接
                db.close();
                db = null; // 防止 finally 块重复关闭
                
                // 添加icon字段到新导入的数据库
                addIconColumn(tmp);
                
                // 替换最终文件
                if (finalFile.exists()) finalFile.delete();
                if (!tmp.renameTo(finalFile)) {
                    return false;
                }
                // The merged work.db holds the previous list: drop it, so the new list loads and
                // ChannelSync.update merges the user rows into it again.
                ChannelSync.workDbFile(app).delete();

                // The work file was just deleted, so this loads the new cache file, and the import
                // returns the result of that load.
                return loadFromCache(app);
            } catch (Throwable t) {
                // Any error ends the import with false; the temporary file stays until the next
                // import deletes it.
                return false;
            } finally {
                // 关闭数据库连接
                if (db != null) {
                    try { db.close(); } catch (Throwable ignored) { }
                }
            }
        }
    }

    /**
     * 从本地数据库加载频道和分类信息到内存中，并返回加载状态。
     *
     * 工作库文件有效时从工作库加载，否则从缓存库文件加载。
     *
     * @param app 应用上下文，用于获取文件路径和应用状态
     * @return 如果成功加载数据库则返回 true，否则返回 false
     */
    public static boolean loadFromCache(App app) {
        if (app == null) return false;
        final File f = ChannelSync.workDbFile(app);
        // A work file of at least 512 bytes is used; if it fails to load, the method returns false
        // and the cache file is not tried. Only a missing or smaller work file sends the load to
        // the cache file.
        if (f.isFile() && f.length() >= 512) {
            if(loadDatabase(app, f)) return true;
        }else{ 
            return loadDatabase(app, cacheFile(app));
        }
        return false;
    }

    // 判断频道库文件是否存在且大小合理（≥512B，小于此视为损坏/空库）
    public static boolean isValidDbFile(File file) {
        if (!file.isFile() || file.length() < 512) return false;
        return true;
    }

    /**
     * 从给定的数据库文件加载数据库。
     *
     * @param app 应用上下文，用于访问全局状态
     * @param dbFile 要加载的数据库文件
     * @return 如果成功加载数据库则返回 true，否则返回 false
     */
    public static boolean loadDatabase(App app, File dbFile) {
        if(app==null) return false;
        synchronized (LOCK) {
            // Files under 512 bytes are rejected before any handle is opened, and the caches are
            // left untouched.
            boolean valid = dbFile.isFile() && dbFile.length() >= 512;
            if (!valid) {
                return false;
            }
            SQLiteDatabase db = null;
            ArrayList cl;
            try {
                ChannelCache.clear();
                // Opened read-only; on success the handle is not closed here but passed to
                // ChannelFlagCache.refreshFlags and ChannelCache.open.
                db = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
                cl = readCategories(db);
                // A negative position on the first category means the icon column is missing or
                // still holds its default -1, so positions are computed in memory for the whole
                // list.
                if (!cl.isEmpty() && ((Category) cl.get(0)).position < 0) {
                    ChannelFilter.assignCategories(cl);
                }
                app.categories.clear();
                app.listeners.clear();
                app.categories.addAll(cl);
                // The stamp joins modification time and size, for example 1234:65536; refreshFlags
                // appends the active plugin set and skips its rebuild when the result matches the
                // stored stamp.
                final String stamp = dbFile.lastModified() + ":" + dbFile.length();
                ChannelFlagCache.refreshFlags(db, stamp);
                ChannelCache.open(db, stamp);
            } catch (Throwable t) {
                if (db != null) {
                    try { db.close(); } catch (Throwable ignored) { }
                }
                ChannelCache.clear();
                return false;
            }
            try {
                CategoryRules.reload();
                ChannelCache.reload(0);
                // 监控加载是否成功
                boolean loaded = ChannelCache.isOpen();
                ChannelCache.prepareIndex();
                ChannelLoader.scheduleRefresh();
                return loaded;
            } catch (Throwable t) {
                ChannelCache.clear();
                return false;
            }
        }
    }

    // 从 SQLite 读取全部分类；有 icon 列用它，否则默认 -1
    public static ArrayList readCategories(SQLiteDatabase db) {
        // Returns an untyped list of Category ordered by sort then id, and an empty list when the
        // table has no rows.
        final ArrayList cl = new ArrayList();
        Cursor c = null;
        try {
            try {
                c  = db.rawQuery(
                    "SELECT id,name,en_name,logo,sort,icon FROM categories ORDER BY sort,id", null);
            } catch (Throwable e) {
                // Files without the icon column make the first query throw; the retry selects a
                // constant -1 as the sixth column, so every category gets position -1.
                c = db.rawQuery(
                    "SELECT id,name,en_name,logo,sort,-1 FROM categories ORDER BY sort,id", null);
            }
            while (c.moveToNext()) {
                Category ct = new Category();
                ct.categoryId  = c.getLong(0);
                ct.name         = c.getString(1);
                ct.englishName  = c.getString(2);
                ct.logo         = AppHelper.resolveUrl(c.getString(3));
                ct.sortOrder    = c.getInt(4);
                ct.position    = c.getInt(5);
                cl.add(ct);
            }
        } finally {
            if (c != null) c.close();
        }
        return cl;
    }

    // 给 categories 表添加 icon 字段，并为每个分类写入计算出的图标位置
    public static void addIconColumn(File dbFile) {
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
            // If the column already exists or the table is missing, this throws and the method
            // returns without changes, leaving the icon values as they were.
            db.execSQL("ALTER TABLE categories ADD COLUMN icon INTEGER NOT NULL DEFAULT -1");

            final ArrayList cats = readCategories(db);
            // Positions are computed on the list read back from this file and then written row by
            // row, keyed on category id.
            ChannelFilter.assignCategories(cats);

            final ContentValues cv = new ContentValues();
            final String[] args = new String[1];
            db.beginTransaction();
            for (Iterator it = cats.iterator(); it.hasNext();) {
                Category cat =(Category) it.next();
                cv.put("icon", cat.position);
                args[0] = String.valueOf(cat.categoryId);
                db.update("categories", cv, "id=?", args);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Throwable ignored) {
        } finally {
            if (db != null) {
                try { db.close(); } catch (Throwable ignored) { }
            }
        }
    }
}
