/*
 * Fetches a logo pack described by a JSON manifest, downloads its chunks in parallel, joins and
 * unzips them, and builds an in-memory index that maps channel names to logo files under the app
 * files directory. fetchPack returns the first manifest that passes its checks. downloadPack hands
 * each chunk to a LogoTask on the three-thread pool and waits on a latch. unzipPack accepts an
 * archive only if it yields match.json or a logo directory, which are what loadIndex reads from
 * the content directory into a LogoIndex. The index and its version live in static volatile fields
 * that findLogo reads without locking; loadIndex replaces them only after a successful build.
 */
package app.tasks;

import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;

import app.plugin.ChunkInfo;
import app.plugin.FileHashes;
import app.util.AppHelper;

import com.galnotor.live.UiSettings;

import net.Http;
import net.HttpResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members, and being abstract it cannot be instantiated.
 */
public abstract class LogoManager {
    /**
     * Replaced as a whole by loadIndex, never changed in place, so readers see either the old
     * index or the new one.
     */
    public static volatile LogoIndex index;
    /**
     * Version the current index was built for; loadIndex compares it to decide whether to rebuild.
     */
    public static volatile String indexVersion = "";

    /**
     * A single thread, so refresh tasks queued by scheduleRefresh run one at a time in submission
     * order.
     */
    public static final ExecutorService refreshExecutor = Executors.newSingleThreadExecutor();
    /**
     * At most three chunk downloads run at once, and every downloadPack call shares this pool.
     */
    public static final ExecutorService downloadExecutor = Executors.newFixedThreadPool(3);
    public static final AtomicBoolean loading = new AtomicBoolean(false);

    /**
     * Resolves to logo-pack under the application context's files directory and creates it when it
     * is missing.
     */
    public static File getPackDir(Context context) {
        File file = new File(context.getApplicationContext().getFilesDir(), "logo-pack");
        if (!file.isDirectory()) {
            file.mkdirs();
        }
        return file;
    }

    /**
     * Null or empty input gives "" without calling resolveUrl, and a null result from resolveUrl
     * also gives "", so callers can test the result with contains("://") without a null check.
     */
    public static String normalizeUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String resolved = AppHelper.resolveUrl(url.trim());
        return resolved != null ? resolved.trim() : "";
    }

    /**
     * Tries each manifest URL in turn and returns the first pack whose chunk URLs, md5 and total size are valid.
     */
    public static LogoPack fetchPack(ArrayList urls) {
        // Elements are cast to String outside the try block, so a non-String element throws out of
        // the method instead of being skipped.
        for (int i = 0; i < urls.size(); i++) {
            String manifestUrl = normalizeUrl((String) urls.get(i));
            // Entries that normalise to "" or lack a scheme separator are skipped without any
            // request.
            if (!TextUtils.isEmpty(manifestUrl) && manifestUrl.contains("://")) {
                HttpResponse httpResponse = Http.get(manifestUrl);
                byte[] body;
                // A failed status, a missing body and an empty body all become null here, so one
                // check below covers them.
                if (!httpResponse.isSuccessful() || (body = httpResponse.body) == null || body.length == 0) {
                    body = null;
                }
                LogoPack found = null;
                // Bodies shorter than 8 bytes are treated like a failed fetch and never parsed.
                if (body != null && body.length >= 8) {
                    try {
                        JSONObject manifest = new JSONObject(new String(body, "UTF-8"));
                        LogoPack logoPack = new LogoPack();
                        ArrayList chunks = logoPack.chunks;
                        // Trimmed and lower-cased with Locale.US, so locale case rules cannot
                        // change the hex digits.
                        logoPack.packMd5 = manifest.optString("pack_md5", "").trim().toLowerCase(Locale.US);
                        logoPack.packSize = manifest.optLong("pack_size", 0L);
                        // Both base URLs are normalised before parseChunkList sees them; a null
                        // chunk list rejects this manifest.
                        ArrayList segments = AppHelper.parseChunkList(manifest.optJSONArray("chunks"), normalizeUrl(manifest.optString("base_url")), normalizeUrl(manifest.optString("base_url_backup")));
                        if (segments != null) {
                            boolean allUrlsValid = true;
                            Iterator it = segments.iterator();
                            while (it.hasNext()) {
                                ChunkInfo chunkInfo = (ChunkInfo) it.next();
                                chunkInfo.url = normalizeUrl(chunkInfo.url);
                                chunkInfo.backupUrl = normalizeUrl(chunkInfo.backupUrl);
                                // Only the primary URL must contain a scheme, and the backup may
                                // be "". One bad chunk rejects the whole manifest, not just that
                                // chunk.
                                if (!chunkInfo.url.contains("://")) {
                                    allUrlsValid = false;
                                    break;
                                }
                            }
                            if (allUrlsValid) {
                                chunks.addAll(segments);
                                // A pack needs at least one chunk and a well-formed md5.
                                if (!chunks.isEmpty() && FileHashes.isValidMd5(logoPack.packMd5)) {
                                    long total = 0;
                                    for (int chunkIndex = 0; chunkIndex < chunks.size(); chunkIndex++) {
                                        total += ((ChunkInfo) chunks.get(chunkIndex)).size;
                                    }
                                    // Chunk sizes must add up to pack_size exactly: chunks of 4000
                                    // and 1500 bytes pass only with pack_size 5500. A missing
                                    // pack_size reads as 0 and fails unless every chunk size is 0.
                                    if (total == logoPack.packSize) {
                                        found = logoPack;
                                    }
                                }
                            }
                        }
                    } catch (Throwable unused) {
                        // An unreadable manifest moves on to the next URL.
                    }
                }
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Returns true when an index for this version is in place, and false when the content
     * directory is missing or the build fails; a failed build leaves the previous index and
     * version untouched.
     */
    public static boolean loadIndex(Context context, String version) {
        File contentDir = new File(getPackDir(context), "content");
        if (!contentDir.isDirectory()) {
            return false;
        }
        // Rebuilds when there is no index, when the version is empty or when it differs from the
        // loaded one; otherwise the cached index is kept and the final return gives true.
        if (index == null || version.length() <= 0 || !version.equals(indexVersion)) {
            LogoIndex logoIndex = new LogoIndex(contentDir);
            logoIndex.entries.clear();
            logoIndex.byName.clear();
            logoIndex.byBase.clear();
            logoIndex.aliases.clear();
            File dir = logoIndex.dir;
            if (dir != null && dir.isDirectory()) {
                File matchFile = new File(dir, "match.json");
                boolean loaded;
                if (matchFile.isFile()) {
                    try {
                        // Reads at most 8388608 bytes (8 MiB). A null read is parsed as an empty
                        // object, which has no entries array and so fails the load.
                        byte[] matchBytes = AppHelper.readFileLimited(matchFile, 8388608L);
                        JSONObject matchJson = new JSONObject(matchBytes == null ? "{}" : new String(matchBytes, "UTF-8"));
                        JSONArray entryArray = matchJson.optJSONArray("entries");
                        // A match.json without an entries array returns false straight away,
                        // skipping the loadLogos fallback that exceptions get.
                        if (entryArray == null) {
                            return false;
                        }
                        for (int i = 0; i < entryArray.length(); i++) {
                            JSONObject entry = entryArray.optJSONObject(i);
                            if (entry != null) {
                                String fileName = entry.optString("file", "").trim();
                                // Entries with a blank file name are skipped.
                                if (fileName.length() != 0) {
                                    String name = entry.optString("name", "");
                                    String base = entry.optString("base", "");
                                    int quality = entry.optInt("quality", 0);
                                    // When base is not given it comes from parsing the name, and
                                    // the parsed quality is used only when quality is missing or
                                    // 0.
                                    if (base.length() == 0) {
                                        ChannelNameKey parsed = AppHelper.parseChannelKey(name);
                                        base = parsed.base;
                                        if (quality == 0) {
                                            quality = parsed.quality;
                                        }
                                    }
                                    LogoEntry logoEntry = new LogoEntry(quality, fileName, name, base);
                                    HashSet tags = logoEntry.tags;
                                    // Tags merge the entry's bracket-stripped keys with the key
                                    // and base parsed from the name. The HashSet drops duplicates,
                                    // and empty values are never added.
                                    JSONArray keys = entry.optJSONArray("keys");
                                    if (keys != null) {
                                        for (int keyIndex = 0; keyIndex < keys.length(); keyIndex++) {
                                            String key = AppHelper.stripBrackets(keys.optString(keyIndex));
                                            if (key.length() > 0) {
                                                tags.add(key);
                                            }
                                        }
                                    }
                                    ChannelNameKey parsedName = AppHelper.parseChannelKey(name);
                                    String parsedBase = parsedName.base;
                                    String parsedKey = parsedName.key;
                                    if (parsedKey.length() > 0) {
                                        tags.add(parsedKey);
                                    }
                                    if (parsedBase.length() > 0) {
                                        tags.add(parsedBase);
                                    }
                                    // The size is read before the add, so indexEntry receives the
                                    // position the entry ends up at: the third entry gets 2.
                                    int position = logoIndex.entries.size();
                                    logoIndex.entries.add(logoEntry);
                                    logoIndex.indexEntry(position, logoEntry);
                                }
                            }
                        }
                        // aliases.json is optional and is read only after every entry is indexed,
                        // because alias targets are resolved against byName and byBase.
                        File aliasFile = new File(dir, "aliases.json");
                        if (aliasFile.isFile()) {
                            byte[] aliasBytes = AppHelper.readFileLimited(aliasFile, 8388608L);
                            JSONObject aliasJson = new JSONObject(aliasBytes == null ? "{}" : new String(aliasBytes, "UTF-8"));
                            JSONObject corrections = aliasJson.optJSONObject("corrections");
                            if (corrections != null) {
                                Iterator correctionKeys = corrections.keys();
                                while (correctionKeys.hasNext()) {
                                    String from = (String) correctionKeys.next();
                                    // Each bracket-stripped name maps to its trimmed replacement.
                                    // If two keys strip to the same name, the one iterated later
                                    // overwrites the earlier.
                                    logoIndex.aliases.put(AppHelper.stripBrackets(from), corrections.optString(from, "").trim());
                                }
                            }
                            JSONObject aliases = aliasJson.optJSONObject("aliases");
                            if (aliases != null) {
                                Iterator aliasKeys = aliases.keys();
                                while (aliasKeys.hasNext()) {
                                    String aliasKey = (String) aliasKeys.next();
                                    String alias = AppHelper.stripBrackets(aliasKey);
                                    String target = AppHelper.stripBrackets(aliases.optString(aliasKey, ""));
                                    if (alias.length() != 0 && target.length() != 0) {
                                        // A target is looked up as an exact name, then by its
                                        // parsed key in byName, then by its parsed base in
                                        // byBase. Unresolved aliases are dropped. Each alias gets
                                        // its own copy of the list.
                                        List list = logoIndex.byName.get(target);
                                        if (list == null) {
                                            ChannelNameKey parsedTarget = AppHelper.parseChannelKey(target);
                                            list = logoIndex.byName.get(parsedTarget.key);
                                            if (list == null) {
                                                list = logoIndex.byBase.get(parsedTarget.base);
                                            }
                                        }
                                        if (list != null) {
                                            logoIndex.byName.put(alias, new ArrayList(list));
                                        }
                                    }
                                }
                            }
                        }
                        // A match.json that parses but yields no usable entries counts as a failed
                        // load.
                        loaded = !logoIndex.entries.isEmpty();
                    } catch (Throwable th) {
                        // Any exception while reading match.json or aliases.json falls back to
                        // loadLogos on the same LogoIndex, and its result decides success.
                        loaded = logoIndex.loadLogos();
                    }
                } else {
                    loaded = logoIndex.loadLogos();
                }
                // The index is assigned before its version, and both are set only on success.
                if (loaded) {
                    index = logoIndex;
                    indexVersion = version;
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /** A file URL of the pack's logo for the channel name, or "" without an index or a match. */
    public static String findLogo(String channelName) {
        // The volatile field is read once, so a concurrent loadIndex swap cannot split one lookup
        // across two indexes.
        LogoIndex current = index;
        File file = current != null ? current.find(channelName) : null;
        return file != null && file.isFile() ? "file://" + file.getAbsolutePath() : "";
    }

    /**
     * Parts go into logo-parts under the cache directory, or under the pack directory when there
     * is none. Returns false on a failed chunk, a 10-minute timeout, an interrupt or a failed
     * join. Parts are kept after a failure, and LogoTask keeps any part that already matches its
     * size and md5, so a retry of the same pack fetches only the rest.
     */
    public static boolean downloadPack(Context context, LogoPack logoPack, File target) {
        File cacheDir = context.getCacheDir();
        if (cacheDir == null) {
            cacheDir = getPackDir(context);
        }
        File partsDir = new File(cacheDir, "logo-parts");
        if (!partsDir.isDirectory() && !partsDir.mkdirs()) {
            return false;
        }
        AppHelper.resetDirForVersion(partsDir, logoPack.packMd5);
        ArrayList chunks = logoPack.chunks;
        int size = chunks.size();
        // One count per chunk. Each LogoTask counts down in its finally block, so the latch
        // reaches zero even when chunks fail. With no chunks, await returns at once.
        CountDownLatch countDownLatch = new CountDownLatch(size);
        // A shared failure flag: any task may clear it, and tasks that start after it is cleared
        // skip their download.
        AtomicBoolean ok = new AtomicBoolean(true);
        for (int i = 0; i < size; i++) {
            downloadExecutor.execute(new LogoTask(ok, partsDir, (ChunkInfo) chunks.get(i), countDownLatch, 0));
        }
        try {
            // 600000 ms is 10 minutes. On timeout the flag is cleared so queued tasks stop early;
            // downloads already running are left to finish.
            if (!countDownLatch.await(600000L, TimeUnit.MILLISECONDS)) {
                ok.set(false);
                return false;
            }
        } catch (InterruptedException unused) {
            return false;
        }
        // assembleFiles gets the chunk list and the expected total size. The parts directory is
        // removed only after a successful join.
        if (!ok.get() || !AppHelper.assembleFiles(partsDir, chunks, logoPack.packSize, target)) {
            return false;
        }
        AppHelper.deleteRecursive(partsDir);
        return true;
    }

    /**
     * Runs only for the drawer UI skin. The task gets the application context, so queued work
     * never holds the wrapper itself.
     */
    public static void scheduleRefresh(ContextWrapper contextWrapper) {
        if (contextWrapper != null && "drawer".equals(UiSettings.getUiSkin(contextWrapper))) {
            refreshExecutor.execute(new AppMaintenanceTask(contextWrapper.getApplicationContext(), 0));
        }
    }

    /**
     * Replaces targetDir with the archive's contents. Returns true only if match.json or a logo
     * directory results. An exception returns false and leaves whatever was extracted so far.
     */
    public static boolean unzipPack(File zipFile, File targetDir) {
        if (targetDir.exists()) {
            AppHelper.deleteRecursive(targetDir);
        }
        targetDir.mkdirs();
        boolean valid = false;
        ZipInputStream zipInputStream = null;
        try {
            // The trailing separator keeps siblings out: with target /x/content, the entry
            // "../content-old/a" resolves to /x/content-old/a, which does not start with
            // "/x/content/".
            String prefix = targetDir.getCanonicalPath() + File.separator;
            zipInputStream = new ZipInputStream(new FileInputStream(zipFile));
            byte[] buffer = new byte[16384];
            while (true) {
                ZipEntry nextEntry = zipInputStream.getNextEntry();
                if (nextEntry == null) {
                    break;
                }
                String name = nextEntry.getName();
                // Entries without a name are skipped.
                if (name == null) {
                    continue;
                }
                File outFile = new File(targetDir, name);
                // Entries that would land outside the target directory are skipped.
                if (!outFile.getCanonicalPath().startsWith(prefix)) {
                    continue;
                }
                // Directory entries only create the directory; no stream is opened for them.
                if (nextEntry.isDirectory()) {
                    outFile.mkdirs();
                    continue;
                }
                File parentFile = outFile.getParentFile();
                if (parentFile != null) {
                    parentFile.mkdirs();
                }
                FileOutputStream fileOutputStream = new FileOutputStream(outFile);
                try {
                    while (true) {
                        int read = zipInputStream.read(buffer);
                        // read returns -1 at the end of the current entry, which ends this copy
                        // loop but not the entry loop.
                        if (read <= 0) {
                            break;
                        }
                        fileOutputStream.write(buffer, 0, read);
                    }
                } finally {
                    AppHelper.closeQuietly(fileOutputStream);
                }
            }
            // Entries are already extracted; this only decides whether the result is usable.
            if (new File(targetDir, "match.json").isFile() || new File(targetDir, "logo").isDirectory()) {
                valid = true;
            }
        } catch (Throwable th) {
            // The stream is closed on the failure path too, since the normal close below is
            // skipped.
            AppHelper.closeQuietly(zipInputStream);
            return false;
        }
        AppHelper.closeQuietly(zipInputStream);
        return valid;
    }
}
