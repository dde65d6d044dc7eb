/*
 * Keeps an in-memory TV program guide built from an XMLTV-style file cached under the app's cache
 * directory. updateEpg loads the cached file first and downloads a new one when there is no usable
 * cache, or on a retry once the subscription has expired. It tries playlist URLs, then built-in
 * source keys; prepareFile unpacks gzip and isXmlFile rejects non-XML, and the result is renamed
 * into place and parsed by loadXml. loadXml builds three maps and publishes them together under
 * lock, and the lookup methods read them under the same lock. pickProgram turns a channel's list
 * into a label with the current title, the next title and a progress value, and flushListeners
 * hands waiting callbacks to the main thread.
 */
package app.epg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Xml;

import app.tasks.ChannelLoader;

import com.galnotor.live.UiSettings;
import com.galnotor.live.pcdn.Pcdn;

import app.settings.PlayerTask;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import app.plugin.FileHashes;

import app.util.AppHelper;

import net.Http;

import app.tasks.DeferredTask;

import org.xmlpull.v1.XmlPullParser;

public abstract class EpgManager {
    /**
     * Guards the listener list, the swap of the three maps, and the loading/state check in
     * startUpdate.
     */
    public static final Object lock = new Object();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Raw list of pending callbacks; flushListeners casts each entry to Runnable, posts it once
     * and then clears the list.
     */
    public static final ArrayList listeners = new ArrayList();
    /**
     * Set by startUpdate; isReady returns false while this is false, even if data is loaded.
     */
    public static volatile boolean enabled;
    /**
     * 0 before any update, 1 loading with no data yet, 2 data available, 3 failed with nothing
     * loaded.
     */
    public static volatile int state;
    /**
     * Number of keys in the program map (channel attributes of programme elements), not the number
     * of channel elements.
     */
    public static volatile int channelCount;
    /**
     * Set under lock in startUpdate so that a second call returns early while it is true.
     */
    public static volatile boolean loading;
    /**
     * Channel key from a display name mapped to a channel id; replaced as a whole by loadXml,
     * never edited in place.
     */
    public static HashMap channelIds;
    public static HashMap programsByChannel;
    /**
     * Lower-cased program-map key mapped to its original spelling, for case-insensitive lookup in
     * findPrograms.
     */
    public static HashMap lowerNames;

    static {
        state = 0;
        channelIds = new HashMap();
        programsByChannel = new HashMap();
        lowerNames = new HashMap();
    }

    /**
     * 更新 EPG 数据
     */
    public static void updateEpg(Context context, boolean isRetry) {
        // If the directory can neither be found nor created, the method gives up at once with the
        // failed state.
        File dir = new File(context.getCacheDir(), "epg");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            state = 3;
            return;
        }
        File xmlFile = new File(dir, "sub.xml");
        // A file of 512 bytes or less counts as no cache; the same threshold screens downloads
        // below.
        boolean hasValidCache = xmlFile.isFile() && xmlFile.length() > 512L;
        
        if (hasValidCache) {
            // Loading the cache first lets a guide appear before any download; its size is
            // recorded and waiting listeners are flushed.
            if (loadXml(xmlFile)) {
                state = 2;
                long len = xmlFile.length();
                context.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE).edit().putLong("epg_sub_bytes", len < 0 ? 0 : len).apply();
                flushListeners();
            } else {
                // An unparseable cache is deleted and treated as absent, so the download path
                // below runs.
                if (xmlFile.exists()) xmlFile.delete();
                hasValidCache = false;
            }
        }

        // Downloads when there is no usable cache, or when this is a retry and the subscription is
        // reported expired.
        if (!hasValidCache || (isRetry && UiSettings.isEpgSubExpired(context))) {
            File tempDownload = new File(dir, "sub.dl");
            File tempXml = new File(dir, "sub.xml.tmp");
            // Leftovers from an earlier attempt are removed so a stale file cannot pass the size
            // checks.
            if (tempDownload.exists()) tempDownload.delete();
            if (tempXml.exists()) tempXml.delete();

            String[] sources = UiSettings.getEpgSubSources(context);
            String[] urls = UiSettings.getEpgPlistUrls(context);
            String successName = "";
            boolean downloaded = false;

            // 1. 尝试列表 URL
            if (urls != null) {
                for (String url : urls) {
                    // A download of exactly 512 bytes passes here but fails the strict
                    // greater-than check on the prepared file.
                    if (Http.downloadSucceeded(url, tempDownload.getAbsolutePath()) && tempDownload.isFile() && tempDownload.length() >= 512L) {
                        if (prepareFile(tempDownload, tempXml) && tempXml.isFile() && tempXml.length() > 512L) {
                            successName = "plist"; downloaded = true; break;
                        }
                        // Cleanup after each failed candidate, so the next URL starts from empty
                        // temp files.
                        if (tempXml.exists()) tempXml.delete();
                    }
                    if (tempDownload.exists()) tempDownload.delete();
                }
            }

            // 2. 尝试内置源
            if (!downloaded) {
                // Built-in sources are used only if no playlist URL succeeded. Within a source,
                // each candidate URL is tried in turn.
                for (int i = 0; i < sources.length; i++) {
                    // An unrecognised source key leaves the candidate list empty, and that source
                    // is skipped.
                    String type = sources[i];
                    String[] candidates = new String[0];
                    if ("51zmt".equals(type)) candidates = new String[] { "http://epg.51zmt.top:8000/e.xml", "http://epg.51zmt.top:8000/e.xml.gz" };
                    else if ("51zmt1".equals(type)) candidates = new String[] { "http://epg.51zmt.top:8000/e1.xml.gz", "http://epg.51zmt.top:8000/e1.xml" };
                    else if ("51zmt2".equals(type)) candidates = new String[] { "http://epg.51zmt.top:8000/e2.xml.gz", "http://epg.51zmt.top:8000/e2.xml" };
                    else if ("epgpw".equals(type)) candidates = new String[] { "https://epg.pw/xmltv/epg_CN.xml", "https://epg.pw/xmltv/epg_CN.xml.gz" };
                    else if ("darwin".equals(type)) candidates = new String[] { "https://epg.tv.epg-mirror.example/epg.xml" };
                    else if ("e7".equals(type)) candidates = new String[] { "https://gitee.com/example-user/xmltvepg/raw/master/e7.xml.gz" };
                    else if ("erw".equals(type)) candidates = new String[] { "http://e.erw.cc/e.xml.gz", "http://e.erw.cc/e.xml" };

                    for (String url : candidates) {
                        if (Http.downloadSucceeded(url, tempDownload.getAbsolutePath()) && tempDownload.isFile() && tempDownload.length() >= 512L) {
                            if (prepareFile(tempDownload, tempXml) && tempXml.isFile() && tempXml.length() > 512L) {
                                successName = sources[i]; downloaded = true; break;
                            }
                            if (tempXml.exists()) tempXml.delete();
                        }
                        if (tempDownload.exists()) tempDownload.delete();
                    }
                    // Stops at the first source that yields a valid file; later sources are not
                    // tried.
                    if (downloaded) break;
                }
            }

            if (tempDownload.exists()) tempDownload.delete();

            // When a cache was loaded above, its data stays published, so the state stays 2.
            if (!downloaded) {
                if (hasValidCache) state = 2; else state = 3;
                return;
            }

            // The old file is deleted before the rename so the new file takes its place.
            if (xmlFile.exists()) xmlFile.delete();
            if (!tempXml.renameTo(xmlFile)) {
                if (hasValidCache) state = 2; else state = 3;
                return;
            }

            // loadXml replaces the maps only on success; on failure the earlier maps stay in use.
            if (loadXml(xmlFile)) {
                // Records under ms_cfg the download time, file size and the name of the source
                // that succeeded.
                long nowMs = Pcdn.nowMs();
                context.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE).edit().putLong("epg_sub_at", nowMs).apply();
                long len = xmlFile.length();
                context.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE).edit().putLong("epg_sub_bytes", len < 0 ? 0 : len).apply();
                if (successName != null && successName.length() > 0) context.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE).edit().putString("epg_sub_ok", successName).apply();

                try {
                    java.io.FileInputStream fis = new java.io.FileInputStream(xmlFile);
                    // The hash covers at most the first 8 MiB (8388608 bytes), and only what one
                    // read returns; a short read is trimmed to n bytes. Any error skips the hash
                    // silently.
                    byte[] buf = new byte[(int) Math.min(xmlFile.length(), 8388608L)];
                    int n = fis.read(buf);
                    fis.close();
                    if (n > 0) {
                        if (n != buf.length) buf = Arrays.copyOf(buf, n);
                        String md5 = FileHashes.md5Hex(buf);
                        context.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE).edit().putString("epg_sub_md5", md5 == null ? "" : md5).apply();
                    }
                } catch (Throwable ignored) {}

                state = 2;
                EpgCache.rotateCache();
            } else {
                if (hasValidCache) state = 2; else state = 3;
            }
        } else if (hasValidCache) {
            state = 2;
        }
    }

    /**
     * Programs with an empty channel or title, an unparsable start, or a stop not after the start
     * are dropped, so a programme whose stop equals its start never appears.
     */
    public static void addProgram(HashMap programs, String channel, String start, String stop, String title) {
        if (TextUtils.isEmpty(channel) || TextUtils.isEmpty(title)) return;
        long startTs = parseTime(start);
        long stopTs = parseTime(stop);
        if (startTs <= 0L || stopTs <= startTs) return;
        
        // Turns the two HTML space entities into plain spaces, then cuts the title at a fixed
        // trailing marker, with or without a leading space.
        String cleanTitle = title == null ? "" : title.replace("&ensp;", " ").replace("&nbsp;", " ");
        int idx = cleanTitle.indexOf(" --免费使用");
        if (idx >= 0) cleanTitle = cleanTitle.substring(0, idx);
        idx = cleanTitle.indexOf("--免费使用");
        if (idx >= 0) cleanTitle = cleanTitle.substring(0, idx);
        
        // If the lower-cased title contains the source key, it is cut at the last dash or em dash
        // before it; "News-51zmt" becomes "News", while a dash at index 0 or no dash at all
        // empties the title, which is then dropped.
        String lower = cleanTitle.toLowerCase(Locale.US);
        idx = lower.indexOf("51zmt");
        if (idx >= 0) {
            int cut = cleanTitle.lastIndexOf('-', idx);
            if (cut < 0) cut = cleanTitle.lastIndexOf('\u2014', idx);
            cleanTitle = cut > 0 ? cleanTitle.substring(0, cut) : "";
        }
        cleanTitle = cleanTitle.trim();
        if (cleanTitle.length() == 0 || isAdTitle(cleanTitle)) return;
        
        // Each channel gets its own list, created on first use and left unsorted here; loadXml
        // sorts it afterwards.
        ArrayList list = (ArrayList) programs.get(channel);
        if (list == null) {
            list = new ArrayList(32);
            programs.put(channel, list);
        }
        list.add(new Program(cleanTitle, startTs, stopTs));
    }

    /**
     * Parses the whole file into fresh local maps and publishes them only when parsing finishes
     * and at least one channel mapping exists.
     */
    public static boolean loadXml(File file) {
        if (!isXmlFile(file)) return false;
        
        HashMap chMap = new HashMap();
        HashMap progMap = new HashMap();
        FileInputStream fis = null;
        
        try {
            fis = new FileInputStream(file);
            XmlPullParser parser = Xml.newPullParser();
            // Turns off DOCTYPE processing; parsers that do not support the feature throw, and
            // that is ignored.
            try { parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-docdecl", false); } catch (Throwable ignored) {}
            parser.setInput(fis, "UTF-8");
            
            int event = parser.getEventType();
            String curId = null;
            String curChannelName = null;
            String start = null, stop = null;
            
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if ("channel".equals(tag)) {
                        // The current channel id applies to every display-name until the matching
                        // end tag clears it.
                        curId = parser.getAttributeValue(null, "id");
                    } else if ("display-name".equals(tag) && curId != null) {
                        String val = "";
                        try {
                            // Only text that directly follows the start tag is taken; an empty
                            // element or nested markup gives an empty value, which is skipped.
                            if (parser.next() == XmlPullParser.TEXT) {
                                String text = parser.getText();
                                if (text != null) val = text.trim();
                            }
                        } catch (Throwable ignored) {}
                        if (!TextUtils.isEmpty(val) && !TextUtils.isEmpty(curId) && !isAdTitle(val)) {
                            // Both the full key and the base key map to the id; a later display
                            // name with the same key overwrites the earlier mapping.
                            String normVal = AppHelper.parseChannelKey(val).key;
                            String bareVal = AppHelper.parseChannelKey(val).base;
                            if (normVal.length() != 0) {
                                chMap.put(normVal, curId);
                                if (!bareVal.equals(normVal) && bareVal.length() != 0) chMap.put(bareVal, curId);
                            }
                        }
                    } else if ("programme".equals(tag)) {
                        // Programme attributes are held until the end tag, so each title element
                        // inside the programme uses them.
                        start = parser.getAttributeValue(null, "start");
                        stop = parser.getAttributeValue(null, "stop");
                        curChannelName = parser.getAttributeValue(null, "channel");
                    } else if ("title".equals(tag) && curChannelName != null) {
                        String title = "";
                        try {
                            if (parser.next() == XmlPullParser.TEXT) {
                                String text = parser.getText();
                                if (text != null) title = text.trim();
                            }
                        } catch (Throwable ignored) {}
                        // Each title element adds one entry, so a programme with several titles
                        // adds several entries with the same times.
                        addProgram(progMap, curChannelName, start, stop, title);
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("channel".equals(parser.getName())) curId = null;
                    if ("programme".equals(parser.getName())) {
                        curChannelName = null;
                        start = null;
                        stop = null;
                    }
                }
                event = parser.next();
            }
        } catch (Throwable ignored) {
            return false;
        } finally {
            AppHelper.closeQuietly(fis);
        }

        // A file without usable channel display names fails even if it has programmes.
        if (chMap.isEmpty()) return false;

        Iterator it = progMap.values().iterator();
        while (it.hasNext()) {
            ArrayList list = (ArrayList) it.next();
            // pickProgram scans each list from the front and stops at the first program that
            // starts after now, so it relies on the order these lists are left in here.
            Collections.sort(list, new SortComparator(1));
            EpgCache.removeDuplicatePrograms(list);
        }

        // If two keys differ only in case, the later one wins in the case-insensitive map.
        HashMap namesMap = new HashMap();
        it = progMap.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            if (key != null) namesMap.put(key.toLowerCase(Locale.US), key);
        }

        // All three maps and the count are swapped in one locked block, so readers holding the
        // lock never see a mix of old and new data.
        synchronized (lock) {
            EpgManager.channelIds = chMap;
            EpgManager.programsByChannel = progMap;
            EpgManager.lowerNames = namesMap;
            EpgManager.channelCount = progMap.size();
            EpgManager.state = 2;
        }
        return true;
    }

    public static void startUpdate(Context context, boolean immediate) {
        if (context == null) {
            enabled = false;
            return;
        }
        // Without a selected built-in source and without playlist URLs, the guide is disabled and
        // nothing starts.
        if (!UiSettings.hasEpgSelection(context) && UiSettings.getEpgPlistUrls(context).length == 0) {
            enabled = false;
            return;
        }
        enabled = true;
        synchronized (lock) {
            // Returns if a load is already running, or if data exists and the caller did not ask
            // for an immediate update; even an immediate call is skipped while the data is not
            // expired.
            if (loading || (channelCount > 0 && !immediate)) return;
            if (channelCount > 0 && !UiSettings.isEpgSubExpired(context)) return;
            loading = true;
            // The loading state is shown only when nothing is loaded, so an existing guide stays
            // ready during a refresh.
            if (channelCount <= 0) state = 1;
        }
        // The background task receives the application context rather than the caller's context.
        final Context appCtx = context.getApplicationContext();
        new Thread(new DeferredTask(appCtx, immediate, 1), "ms-epg-sub").start();
    }

    public static void removeListener(PlayerTask listener) {
        synchronized (lock) {
            listeners.remove(listener);
        }
    }

    /**
     * The prefix match ignores case, so "ERW-CCTV1" gives "CCTV1". A name made of only a prefix,
     * or a name with no known prefix, gives null.
     */
    public static String stripProviderPrefix(String channelName) {
        if (channelName == null) return null;
        String name = channelName.trim();
        if (name.length() == 0) return null;
        
        String[] prefixes = { "51zmt-", "epgpw-", "epg.pw-", "darwin-", "e7-", "erw-" };
        for (String prefix : prefixes) {
            if (name.regionMatches(true, 0, prefix, 0, prefix.length())) {
                String stripped = name.substring(prefix.length()).trim();
                return stripped.length() != 0 ? stripped : null;
            }
        }
        return null;
    }

    /**
     * Null or blank titles count as ads. Otherwise a title counts as an ad if it contains the
     * source key or the trailing marker text, or if, once brackets and ASCII and full-width spaces
     * are removed, it exactly equals one of a fixed set of ad-break labels.
     */
    public static boolean isAdTitle(String title) {
        if (title == null) return true;
        String t = title.trim();
        if (t.length() == 0) return true;
        if (t.toLowerCase(Locale.US).contains("51zmt") || t.contains("免费使用")) return true;
        
        String compact = t.replace("【", "").replace("】", "").replace("[", "").replace("]", "").replace(" ", "").replace("　", "");
        return "广告".equals(compact) || "广告时间".equals(compact) || "精彩广告".equals(compact) || 
               "广告中".equals(compact) || "贴片广告".equals(compact) || "本台广告".equals(compact) || 
               "广告时段".equals(compact);
    }

    public static boolean isReady() {
        return enabled && state == 2 && channelCount > 0;
    }

    /**
     * Lookup order: exact key, trimmed key, case-insensitive key, then the display-name key
     * resolved to a channel id. Callers hold lock while this runs.
     */
    public static ArrayList findPrograms(String channel) {
        ArrayList list = (ArrayList) programsByChannel.get(channel);
        if (list == null) list = (ArrayList) programsByChannel.get(channel.trim());
        if (list == null) {
            String lower = (String) lowerNames.get(channel.trim().toLowerCase(Locale.US));
            if (lower != null) list = (ArrayList) programsByChannel.get(lower);
        }
        if (list == null) {
            String id = (String) channelIds.get(AppHelper.parseChannelKey(channel).key);
            if (id != null) list = (ArrayList) programsByChannel.get(id);
        }
        return list;
    }

    /**
     * Looks only at what one read of up to 256 bytes returns; fewer than 4 bytes counts as not
     * XML.
     */
    public static boolean isXmlFile(File file) {
        FileInputStream fis = null;
        boolean result = false;
        try {
            fis = new FileInputStream(file);
            byte[] buf = new byte[256];
            int n = fis.read(buf);
            if (n < 4) return false;
            
            int i = 0;
            // Skips a UTF-8 byte order mark (EF BB BF) before the leading-whitespace check.
            if (n >= 3 && (buf[0] & 255) == 239 && (buf[1] & 255) == 187 && (buf[2] & 255) == 191) i = 3;
            while (i < n) {
                byte b = buf[i];
                // Skips spaces, newlines, carriage returns and tabs; a buffer that is only
                // whitespace is rejected.
                if (b != 32 && b != 10 && b != 13 && b != 9) break;
                i++;
            }
            if (i >= n) return false;
            
            String start = new String(buf, i, Math.min(n - i, 80), "UTF-8").toLowerCase(Locale.US);
            // HTML error pages are rejected, and only text starting with an XML declaration or a
            // tv element is accepted. A file that opens with a comment is therefore rejected.
            if (start.startsWith("<html") || start.startsWith("<!doctype") || start.startsWith("<head") || start.startsWith("<body")) return false;
            if (start.startsWith("<?xml") || start.startsWith("<tv")) result = true;
        } catch (Throwable ignored) {} finally {
            AppHelper.closeQuietly(fis);
        }
        return result;
    }

    /**
     * Resolves the channel only through the display-name key, unlike getCurrentProgramByName,
     * which tries the full fallback chain.
     */
    public static LabelEntry getCurrentProgram(String channel) {
        if (!isReady() || TextUtils.isEmpty(channel)) return null;
        
        ArrayList progs = null;
        synchronized (lock) {
            String id = (String) channelIds.get(AppHelper.parseChannelKey(channel).key);
            if (id != null) progs = (ArrayList) programsByChannel.get(id);
        }
        if (progs == null || progs.isEmpty()) return null;
        
        return pickProgram(Pcdn.nowSec(), progs);
    }

    public static LabelEntry getCurrentProgramByName(String channel) {
        if (!isReady() || TextUtils.isEmpty(channel)) return null;
        
        ArrayList progs = null;
        synchronized (lock) {
            progs = findPrograms(channel);
        }
        if (progs == null || progs.isEmpty()) return null;
        
        return pickProgram(Pcdn.nowSec(), progs);
    }

    /**
     * The refresh is scheduled whenever the guide is ready, even with no listeners. Listeners are
     * copied and cleared under lock, then posted outside it, so each runs once on the main thread
     * and never while the lock is held.
     */
    public static void flushListeners() {
        if (isReady()) ChannelLoader.scheduleRefresh();
        ArrayList toNotify;
        synchronized (lock) {
            if (listeners.isEmpty()) return;
            toNotify = new ArrayList(listeners);
            listeners.clear();
        }
        EpgCache.rotateCache();
        for (int i = 0; i < toNotify.size(); i++) {
            mainHandler.post((Runnable) toNotify.get(i));
        }
    }

    /**
     * Returns epoch seconds, or 0 for null, fewer than 14 characters, or any parse error. Spaces
     * are removed first, so "yyyyMMddHHmmss +0000" keeps its offset, while a bare 14-digit value
     * is read as +0800.
     */
    public static long parseTime(String value) {
        if (value == null) return 0L;
        value = value.trim().replace(" ", "");
        if (value.length() < 14) return 0L;
        if (value.length() == 14) value = value + "+0800";
        try {
            SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmssZ", Locale.US);
            fmt.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            return fmt.parse(value).getTime() / 1000L;
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    /**
     * The first two bytes 31 and 139 are the gzip signature. Such input is decompressed into dest
     * and accepted only if the result is over 512 bytes and passes isXmlFile. Plain XML is
     * renamed, or copied if the rename fails. On any error dest is deleted.
     */
    public static boolean prepareFile(File src, File dest) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(src);
            int b1 = fis.read();
            int b2 = fis.read();
            fis.close();
            fis = null;
            
            if (b1 == 31 && b2 == 139) {
                fis = new FileInputStream(src);
                boolean success = AppHelper.writeStreamToFile(new GZIPInputStream(fis), dest);
                if (!success || dest.length() <= 512L || !isXmlFile(dest)) {
                    if (dest.exists()) dest.delete();
                    return false;
                }
                return true;
            }
            
            if (!isXmlFile(src)) return false;
            if (dest.exists()) dest.delete();
            return src.renameTo(dest) || AppHelper.copyFile(src, dest);
        } catch (Throwable ignored) {
            if (dest.exists()) dest.delete();
            return false;
        } finally {
            AppHelper.closeQuietly(fis);
        }
    }

    /**
     * First tries the id with its provider prefix removed through the full lookup chain, then
     * falls back to the channel name's display-name key.
     */
    public static ArrayList findProgramsForChannel(String channelId, String channelName) {
        if (!isReady()) return null;
        ArrayList list = null;
        String stripped = stripProviderPrefix(channelId);
        synchronized (lock) {
            if (stripped != null) list = findPrograms(stripped);
            if (list == null && !TextUtils.isEmpty(channelName)) {
                String id = (String) channelIds.get(AppHelper.parseChannelKey(channelName).key);
                if (id != null) list = (ArrayList) programsByChannel.get(id);
            }
        }
        return list;
    }

    /**
     * 核心逻辑：选择当前和下一个节目
     */
    public static LabelEntry pickProgram(long nowSec, ArrayList programs) {
        Program cur = null, next = null, prev = null;
        int idx = 0;
        
        // 寻找当前正在播放的节目
        while (idx < programs.size()) {
            Program p = (Program) programs.get(idx);
            // The end time is exclusive, so at exactly 9:00 the 9-10 program is current, not 8-9.
            if (p.start <= nowSec && p.end > nowSec) {
                cur = p;
                idx++; // 找到后索引+1，准备找下一个
                break;
            }
            // idx is not advanced here, so the next-program lookup below picks up this same future
            // program.
            if (p.start > nowSec) {
                next = p;
                break;
            }
            prev = p;
            idx++;
        }
        
        // idx 此时指向下一个节目
        int nextIdx = idx;
        if (nextIdx < programs.size()) {
            // Replaces any next set in the loop with the program after the current one, or the
            // same one when the loop stopped at a future program.
            next = (Program) programs.get(nextIdx);
        }

        // 如果该时间段没有明确的当前节目，取上一个作为显示
        if (cur == null && prev != null) cur = prev;

        if (cur == null) {
            if (next == null) return null;
            String n = EpgCache.formatProgramTitle(next.start, next.title);
            return new LabelEntry(0, n, "");
        }

        String n = next != null ? EpgCache.formatProgramTitle(next.start, next.title) : "";
        String c = EpgCache.formatProgramTitle(cur.start, cur.title);
        // Progress is computed from the chosen current program's times, including a program that
        // already ended when it stands in for a gap.
        int p = EpgCache.progressPercent(nowSec, cur.start, cur.end);
        return new LabelEntry(p, c, n);
    }
}
