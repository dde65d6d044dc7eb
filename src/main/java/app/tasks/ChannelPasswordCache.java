/*
 * Keeps category and channel passwords read from the categories and channels tables, plus
 * per-password unlock expiry times measured on SystemClock.elapsedRealtime. reload rebuilds the
 * password maps. getCategoryPassword returns a category's password only while that password is not
 * unlocked, checking through isUnlocked and isUnlockValid. The locked readers use the class object
 * as their monitor, the same monitor the static synchronized reload holds, so a reader never sees
 * the maps mid-rebuild.
 */
package app.tasks;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.HashMap;

// 频道密码缓存
/**
 * 频道密码缓存类
 * 用于管理分类和频道的密码保护功能，支持解锁状态的临时记忆
 */
public abstract class ChannelPasswordCache {

    // key = categoryId, value = password（非空才入 Map）
    public static final HashMap categoryPasswords = new HashMap();

    // key = categoryId, value = sortOrder
    public static final HashMap categorySort = new HashMap();

    // key = channelId, value = password（非空才入 Map）
    public static final HashMap channelPasswords = new HashMap();

    // key = password, value = SystemClock.elapsedRealtime() 解锁到期时间戳
    public static final HashMap unlockUntil = new HashMap();

    // 检查指定分类是否设置了密码
    public static boolean hasCategoryPassword(final long categoryId) {
        // Ids of zero or below are never treated as protected.
        if (categoryId <= 0 || categoryId == -1 || categoryId == -97) return false;
        synchronized (ChannelPasswordCache.class) {
            return categoryPasswords.containsKey(Long.valueOf(categoryId));
        }
    }

    // 判断指定密码是否处于有效的解锁状态（内部使用，不加锁）
    public static boolean isUnlockValid(final String password) {
        // 获取解锁到期时间戳，默认为0（未解锁）
        long endTime = 0;
        // Unlock state is keyed by password text, so categories that share a password are unlocked
        // together.
        final Object val = unlockUntil.get(password);
        if (val != null) {
            endTime = ((Long) val).longValue();
        }
        // 未解锁状态
        if (endTime <= 0) return false;
        // 解锁已过期，移除临时记录
        if (SystemClock.elapsedRealtime() > endTime) {
            // Expired entries are removed on read, so callers must hold the class lock, as
            // isUnlocked does.
            unlockUntil.remove(password);
            return false;
        }
        // 在有效期内
        return true;
    }

    // 从数据库重新加载分类与频道密码
    public static synchronized void reload(final SQLiteDatabase db) {
        // The maps are cleared before the null check, so a null database leaves no passwords at
        // all.
        categoryPasswords.clear(); categorySort.clear();
        channelPasswords.clear();
        if(db==null) return;

        Cursor c = null;
        try {
            // 查询所有分类信息
            c = db.rawQuery("SELECT id,sort,password FROM categories", null);
            while (c != null && c.moveToNext()) {
                // 获取分类ID、排序值和密码字段
                final long cid = c.getLong(0);
                final int sort = c.getInt(1);
                // NULL and blank passwords leave a category unprotected, but its sort value is
                // still recorded.
                final String pw = (c.isNull(2) ? "" : c.getString(2));
                // 处理密码字段，去除空格
                final String trimmedPw = pw == null ? "" : pw.trim();
                // 记录分类排序值
                categorySort.put(Long.valueOf(cid), Integer.valueOf(sort));
                // 如果密码非空，则记录分类密码关系
                if (!trimmedPw.isEmpty()) {
                    categoryPasswords.put(Long.valueOf(cid), trimmedPw);
                }
            }
        } catch (Throwable ignored) {
        } finally {
            if (c != null) {
                try { c.close(); } catch (Throwable ignored) { }
            }
        }

        // The channel query runs even if the category query failed; a failure in either query
        // keeps only the rows read before it.
        try {
            // 查询所有设置了密码的频道
            c = db.rawQuery("SELECT id,password FROM channels WHERE password IS NOT NULL AND password != ''", null);
            while (c != null && c.moveToNext()) {
                // 获取频道ID和密码字段
                final long cid = c.getLong(0);
                final String pw = c.getString(1);
                if (pw == null) continue;
                // 处理密码字段，去除空格
                final String trimmedPw = pw.trim();
                // 如果密码非空，则记录频道密码关系
                if (!trimmedPw.isEmpty()) {
                    channelPasswords.put(Long.valueOf(cid), trimmedPw);
                }
            }
        } catch (Throwable ignored) {
        } finally {
            if (c != null) {
                try { c.close(); } catch (Throwable ignored) { }
            }
        }
    }

    public static String getCategoryPassword(final long categoryId) {
        // Returns empty for ids of zero or below, for categories without a password and for
        // unlocked ones; otherwise returns the password the caller must ask for.
        if (categoryId <= 0 || categoryId == -1 || categoryId == -97) return "";
        String pw = "";
        // 获取分类密码
        synchronized (ChannelPasswordCache.class) {
            pw = (String) categoryPasswords.get(Long.valueOf(categoryId));
        }
        // 如果密码为空，返回空字符串
        if (TextUtils.isEmpty(pw)) return "";
        // 如果密码未解锁，返回该密码；否则返回空字符串
        return (isUnlocked(pw) ? "" : pw);
    }

    // 判断指定密码是否处于有效的解锁状态
    public static boolean isUnlocked(final String password) {
        //  如果密码为空，则认为是已解锁
        if (TextUtils.isEmpty(password)) return true;
        // 否则检查是否仍在有效期内
        synchronized (ChannelPasswordCache.class) {
            // The lock guards isUnlockValid, which may remove an expired entry.
            return isUnlockValid(password);
        }
    }
}
