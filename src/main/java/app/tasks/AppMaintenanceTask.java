/*
 * Runs one of several background jobs, chosen by the mode given at construction. Mode 0 refreshes
 * the downloadable logo pack and then schedules a channel refresh. Mode 1 loads and applies plugin
 * bytes, mode 2 starts an EPG update, and any other value keeps the current thread's Looper
 * running across uncaught errors. Mode 0 shares LogoManager's loading flag, so only one refresh
 * runs at a time. It compares the server pack MD5 with a .md5 marker stored beside the unpacked
 * content to decide whether to reuse, reinstall or download the pack.
 */
package app.tasks;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import app.epg.EpgManager;
import app.plugin.CrashHandler;
import app.plugin.CrashReporter;
import app.plugin.FileHashes;
import app.plugin.IoTools;
import app.util.AppHelper;
import com.galnotor.live.App;
import com.galnotor.live.plugin.PluginHost;
import model.UpdateInfo;

import java.io.File;

public final class AppMaintenanceTask implements Runnable {

    /**
     * Selects the job in run(): 0, 1 and 2 are specific jobs, and every other value means the
     * Looper guard loop.
     */
    public final int mode;
    /**
     * Mode 0 stops at once when this is null; the other modes pass it on unchecked.
     */
    public final Context context;

    public AppMaintenanceTask(Context context, int mode) {
        this.mode = mode;
        this.context = context;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                if (context == null) {
                    break;
                }
                // Claims the shared loading flag. If another run holds it, this run downloads
                // nothing and only asks for a channel refresh when an index is already loaded.
                if (!LogoManager.loading.compareAndSet(false, true)) {
                    if (LogoManager.index != null) {
                        ChannelLoader.scheduleRefresh();
                    }
                    break;
                }
                // The finally block releases the flag on every exit, including the break below and
                // any exception, so a failed refresh never blocks later ones.
                try {
                    App application = App.instance;
                    boolean indexReady;
                    UpdateInfo settings = application != null ? application.settings : null;
                    if (settings == null || settings.tags == null || settings.tags.isEmpty()) {
                        indexReady = LogoManager.loadIndex(context, "");
                    } else {
                        LogoPack pack = LogoManager.fetchPack(settings.tags);
                        // A pack is usable only with a well-formed MD5, a positive size and at
                        // least one chunk; anything else falls back to the same empty-MD5 index
                        // load.
                        if (pack == null || !FileHashes.isValidMd5(pack.packMd5)
                                || pack.packSize <= 0 || pack.chunks.isEmpty()) {
                            indexReady = LogoManager.loadIndex(context, "");
                        } else {
                            File md5File = new File(new File(
                                    LogoManager.getPackDir(context), "content"), ".md5");
                            // The marker holds the MD5 of the pack now unpacked under content. It
                            // is written only after a successful unzip, so a half-finished install
                            // never matches.
                            String currentMd5 = IoTools.readSmallText(md5File, 64).trim();
                            // The server pack is already installed, so the leftover logo-parts
                            // cache is removed and the index is loaded for that MD5.
                            if (pack.packMd5.equalsIgnoreCase(currentMd5)) {
                                File partsDir = new File(context.getCacheDir() != null
                                        ? context.getCacheDir() : LogoManager.getPackDir(context), "logo-parts");
                                if (partsDir.isDirectory()) {
                                    AppHelper.deleteRecursive(partsDir);
                                }
                                indexReady = LogoManager.loadIndex(context, pack.packMd5);
                            } else {
                                File packFile = new File(LogoManager.getPackDir(context), "logo-pack.zip");
                                // A zip already on disk is reused when its own MD5 matches, which
                                // skips the download.
                                boolean needDownload = !packFile.isFile()
                                        || !pack.packMd5.equalsIgnoreCase(FileHashes.computeMd5(packFile));
                                if (needDownload) {
                                    if (!LogoManager.downloadPack(context, pack, packFile)) {
                                        // If the download fails, the content that is still
                                        // unpacked keeps serving: the index is loaded with its
                                        // recorded MD5.
                                        indexReady = LogoManager.loadIndex(context, currentMd5);
                                    } else if (!pack.packMd5.equalsIgnoreCase(FileHashes.computeMd5(packFile))) {
                                        packFile.delete();
                                        indexReady = LogoManager.loadIndex(context, "");
                                    } else {
                                        boolean ok = LogoManager.unzipPack(packFile,
                                                new File(LogoManager.getPackDir(context), "content"));
                                        packFile.delete();
                                        // The zip is deleted either way. A failed unzip or marker
                                        // write leaves indexReady false, so no channel refresh is
                                        // scheduled.
                                        if (!ok || !AppHelper.saveBytes(md5File, pack.packMd5.getBytes())) {
                                            indexReady = false;
                                        } else {
                                            File partsDir = new File(context.getCacheDir() != null
                                                    ? context.getCacheDir() : LogoManager.getPackDir(context), "logo-parts");
                                            if (partsDir.isDirectory()) {
                                                AppHelper.deleteRecursive(partsDir);
                                            }
                                            indexReady = LogoManager.loadIndex(context, pack.packMd5);
                                        }
                                    }
                                } else {
                                    boolean ok = LogoManager.unzipPack(packFile,
                                            new File(LogoManager.getPackDir(context), "content"));
                                    packFile.delete();
                                    if (!ok || !AppHelper.saveBytes(md5File, pack.packMd5.getBytes())) {
                                        indexReady = false;
                                    } else {
                                        File partsDir = new File(context.getCacheDir() != null
                                                ? context.getCacheDir() : LogoManager.getPackDir(context), "logo-parts");
                                        if (partsDir.isDirectory()) {
                                            AppHelper.deleteRecursive(partsDir);
                                        }
                                        indexReady = LogoManager.loadIndex(context, pack.packMd5);
                                    }
                                }
                            }
                        }
                    }
                    // The break leaves the switch but still runs the finally block, so the refresh
                    // below happens only with a ready index.
                    if (!indexReady) {
                        break;
                    }
                } finally {
                    LogoManager.loading.set(false);
                }
                ChannelLoader.scheduleRefresh();
                break;
            case 1:
                // Plugin errors are swallowed so a bad plugin cannot end this thread; nothing is
                // applied when no bytes come back.
                try {
                    byte[] pluginBytes = PluginHost.loadPluginBytes(context);
                    if (pluginBytes != null) {
                        PluginHost.applyPlugin(pluginBytes);
                    }
                } catch (Throwable ignored) {
                }
                break;
            case 2:
                try {
                    EpgManager.startUpdate(context, false);
                } catch (Throwable ignored) {
                }
                break;
            default:
                // Restarts Looper.loop after each caught error so the thread keeps handling
                // messages. A normal return from loop ends the guard. The thread needs a prepared
                // Looper.
                for (;;) {
                    try {
                        Looper.loop();
                        break;
                    } catch (ThreadDeath death) {
                        // ThreadDeath is rethrown so that a requested thread stop is not counted
                        // as a crash.
                        throw death;
                    } catch (Throwable error) {
                        long now = SystemClock.uptimeMillis();
                        // The window starts at the first error of a burst and lasts 2000 ms. Eight
                        // errors within 2000 ms of that first one give up. An error 2500 ms after
                        // the window start opens a new window with a count of 1.
                        if (now - CrashHandler.errorWindowStart > 2000L) {
                            CrashHandler.errorWindowStart = now;
                            CrashHandler.errorCount = 1;
                        } else if (++CrashHandler.errorCount >= 8) {
                            // Giving up logs the error without calling the crash handler and
                            // breaks the loop, so run() returns.
                            CrashReporter.writeCrashLog(context, "main Looper give-up", error);
                            break;
                        }
                        CrashHandler.handleCrash(context, Thread.currentThread(), error, "main Looper");
                    }
                }
                break;
        }
    }
}
