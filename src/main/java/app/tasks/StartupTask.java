/*
 * Runs one of many background or UI jobs chosen by taskId, with payload and context cast to
 * whatever that job needs, so a mismatched object for an id fails with ClassCastException. Case 1
 * loads the channel list from a versioned .gz database cache, then a JSON list from the network,
 * then a bundled asset, then the existing cache, and tells the StartupGate's listener whether
 * channels are ready. Case 2 simulates a DVB scan and sends each step and the result to the scan
 * panel on its UI thread. The other cases refresh storage size, show toasts, show crash and
 * upgrade dialogs, install a package, bind an icon, or poll download progress. Several boot steps
 * return early whenever UiPoster.loading is set.
 */
package app.tasks;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import com.galnotor.live.App;
import com.galnotor.live.UiSettings;
import com.galnotor.live.ui.PlayerActivity;

import app.core.AppSession;
import app.core.ConditionalRunnable;
import app.core.DialogDismissListener;
import app.plugin.InstallFailureNotice;
import app.plugin.Notice;
import app.plugin.UpgradeJob;
import app.plugin.IoTools;
import app.plugin.LaunchHelper;
import app.plugin.PendingLaunch;
import app.plugin.PluginInstaller;
import app.plugin.StorageUtil;
import app.plugin.ToastUtil;
import app.plugin.UpgradeAction;
import app.settings.ActionCallback;
import app.settings.DialogManager;
import app.settings.DvbScanPanel;
import app.settings.BackgroundTask;
import app.settings.PlayerCallback;
import app.settings.ImportResultTask;
import app.settings.SignalInfoUpdater;
import app.settings.DeferredAction;
import app.settings.UiTask;
import app.settings.NoticeTask;
import app.util.AppHelper;
import app.util.ChannelInfo;
import app.util.DeliveryStandard;
import app.util.TuningParams;
import locale.Localizer;
import model.UpdateInfo;
import net.Http;
import net.HttpResponse;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Shared runnable for startup, scan, storage, crash-notice, upgrade and download work; {@code taskId} selects the job.
 */
public final class StartupTask implements Runnable {

    /**
     * Picks the case in run(); every value above 9 runs the download progress poller.
     */
    public final int taskId;
    public final Object payload;
    public final Object context;

    public StartupTask(Object payload, Object context, int taskId) {
        this.taskId = taskId;
        this.payload = payload;
        this.context = context;
    }

    /**
     * Fills the same three fields with a Runnable in context; its parameter order differs from the
     * other constructor, so check argument positions when constructing.
     */
    public StartupTask(Runnable callback, Object payload, int taskId) {
        this.taskId = taskId;
        this.context = callback;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (taskId) {
            case 0: {
                // boot timeout
                if (UiPoster.loading) return;
                BootTarget target = (BootTarget) payload;
                // The 20 is only formatted into the message; nothing in this case waits or
                // measures time.
                String message = Localizer.getFormattedString("splash.timeout", "Boot timeout (%ds)", "启动超时（%d秒）", 20);
                PlayerActivity activity = ((PlayerCallback) target).activity;
                if (!activity.isFinishing()) {
                    activity.showStatus(message);
                }
                // With no channels loaded and no cache open, boot goes back through
                // startAfterCheck(false); otherwise playback starts with whatever is present.
                if (!ChannelCache.isLoaded() && !ChannelCache.isOpen()) {
                    ((PlayerCallback) target).startAfterCheck(false);
                } else {
                    PlayerActivity.startPlayback(((PlayerCallback) target).activity);
                }
                return;
            }
            case 1: {
                // channel list load
                UpdateInfo update = (UpdateInfo) payload;
                StartupGate gate = (StartupGate) context;
                // Returns before any network work when loading is set; the same check repeats
                // between later steps, so this load stops at the next step once it is set.
                if (UiPoster.loading) return;

                App app = App.instance;
                try {
                    if (app != null) {
                        GeoLocator.resolveArea();
                        GeoLocator.getRegionType();
                        GeoLocator.ensureLoaded();
                    }
                    // The saved flags are read only when hide_builtin_user is false; a stored true
                    // hide_builtin is reset to false both in UiSettings and in prefs.
                    if (app != null && !app.getSharedPreferences("ms_cfg", 0)
                            .getBoolean("hide_builtin_user", false)) {
                        boolean saved = app.getSharedPreferences("ms_cfg", 0)
                                .getBoolean("hide_builtin", false);
                        if (saved) {
                            UiSettings.hideBuiltin = false;
                            app.getSharedPreferences("ms_cfg", 0).edit().putBoolean("hide_builtin", false).apply();
                        } else {
                            UiSettings.hideBuiltin = saved;
                        }
                    }
                } catch (Throwable ignored) {
                }
                // Starts with an empty status; each failure path below stores a keyword (channels,
                // empty, parse) that describe() turns into the failure message.
                LoadStatus loadStatus = new LoadStatus();
                boolean channelsReady = false;
                if (app != null && update != null) {
                    String dbUrl = update.apkUrl;
                    // lang is zh for any language starting with zh and en for all others.
                    dbUrl = AppSession.setUrlParam(dbUrl, "lang", Localizer.language.startsWith("zh") ? "zh" : "en");
                    long channelsVer = update.serverTime;
                    // The extension test ignores case and the query string, so "ch.GZ?x=1" still
                    // counts as a .gz database.
                    String lowerUrl = dbUrl.toLowerCase().split("\\?")[0];
                    boolean loadedFromDbCache = false;

                    if (lowerUrl.endsWith(".gz") && !dbUrl.isEmpty()) {
                        // The cached db is reused when its version matches and it is at least 512 bytes long.
                        boolean cacheReady;
                        // The cache check, download and rename all run under ChannelDatabase.LOCK,
                        // so other holders of the lock never see the file mid-replace.
                        synchronized (ChannelDatabase.LOCK) {
                            File cacheFile = ChannelDatabase.cacheFile(app);
                            if (channelsVer > 0 && channelsVer == UiSettings.getChannelsVer(app)
                                    && cacheFile.isFile() && cacheFile.length() >= 512) {
                                cacheReady = true;
                            } else {
                                File dir = new File(app.getCacheDir(), "channels");
                                // When the channels directory cannot be made, no download is tried
                                // and an existing valid db file is used.
                                if (!dir.exists() && !dir.mkdirs()) {
                                    cacheReady = ChannelDatabase.isValidDbFile(cacheFile);
                                } else {
                                    // Downloads go to a temp file, and the cache is deleted only
                                    // after the write and addIconColumn succeed, so a failure in
                                    // either leaves the old cache file in place.
                                    File tmpFile = new File(dir, "channels.db.tmp");
                                    HttpResponse dl = Http.get(dbUrl);
                                    byte[] body;
                                    if (dl.isSuccessful() && (body = dl.body) != null && body.length != 0) {
                                        try {
                                            IoTools.writeBytes(tmpFile, body);
                                            ChannelDatabase.addIconColumn(tmpFile);
                                            if (cacheFile.exists()) cacheFile.delete();
                                            if (tmpFile.renameTo(cacheFile)) {
                                                // A version is stored only after the rename succeeds
                                                // and only when it is positive, so it is recorded
                                                // only for a file that is actually in place.
                                                if (channelsVer > 0) {
                                                    app.getSharedPreferences("ms_cfg", 0).edit()
                                                            .putLong("channels_ver", channelsVer).apply();
                                                }
                                                cacheReady = true;
                                            } else cacheReady = ChannelDatabase.isValidDbFile(cacheFile);
                                        } catch (Throwable t) {
                                            cacheReady = ChannelDatabase.isValidDbFile(cacheFile);
                                        }
                                    } else cacheReady = ChannelDatabase.isValidDbFile(cacheFile);
                                }
                            }
                        }
                        // loadFromCache runs only when the file is judged usable; otherwise the
                        // JSON path below is taken.
                        loadedFromDbCache = cacheReady && ChannelDatabase.loadFromCache(app);
                    }

                    // Stays true when the db cache loaded, so the status below then depends only
                    // on ChannelCache.isLoaded().
                    boolean imported = true;
                    if (!loadedFromDbCache) {
                        String channelUrl = update.title;
                        // Without a title URL, the list URL is derived from dbUrl. A .gz path
                        // becomes .json and the query is kept, e.g. "a/ch.gz?lang=en" becomes
                        // "a/ch.json?lang=en".
                        if (channelUrl == null || channelUrl.isEmpty()) {
                            String baseUrl = dbUrl;
                            if (!baseUrl.isEmpty()) {
                                int qi = baseUrl.indexOf('?');
                                String urlOnly = qi >= 0 ? baseUrl.substring(0, qi) : baseUrl;
                                String qs = qi >= 0 ? baseUrl.substring(qi) : "";
                                // fall back from the .gz db to the .json list
                                if (urlOnly.toLowerCase().endsWith(".gz"))
                                    baseUrl = urlOnly.substring(0, urlOnly.length() - 3) + ".json" + qs;
                            }
                            channelUrl = baseUrl;
                        }

                        String liveApiUrl = AppSession.setUrlParam(channelUrl, "lang",
                                Localizer.language.startsWith("zh") ? "zh" : "en");

                        JSONObject liveRoot = null;
                        try {
                            HttpResponse live = Http.get(liveApiUrl);
                            // The HTTP code is kept even for a failed response so describe() can
                            // show it; an exception from the request or from JSON parsing leaves
                            // liveRoot null, and a throwing request also leaves the code at 0.
                            loadStatus.httpCode = live.statusCode;
                            if (live.isSuccessful()) {
                                byte[] body = live.body;
                                liveRoot = new JSONObject(body == null ? "" : new String(body));
                            }
                        } catch (Throwable t) {
                        }
                        if (liveRoot == null) {
                            // The bundled asset is the second source; using it reports code 200
                            // even though no network request succeeded.
                            String asset = AppHelper.readAssetText(App.instance, "channels_fallback.json");
                            if (asset != null) try {
                                loadStatus.httpCode = 200;
                                liveRoot = new JSONObject(asset);
                            } catch (Throwable ignored) {
                            }
                        }

                        // With no JSON from the network or the asset, the existing db cache is the
                        // last source.
                        if (liveRoot == null) imported = ChannelDatabase.loadFromCache(app);
                        else imported = ChannelDatabase.importChannels(app, liveRoot);
                    }

                    // A failed import gives channels, an import that leaves ChannelCache empty
                    // gives empty, and a missing app or update gives parse.
                    if (!imported) {
                        loadStatus.status = "channels";
                    } else if (ChannelCache.isLoaded()) {
                        channelsReady = true;
                    } else {
                        loadStatus.status = "empty";
                    }
                } else {
                    loadStatus.status = "parse";
                }

                if (UiPoster.loading) return;
                try {
                    // The custom IPTV list and ChannelSync run whether or not the main list
                    // loaded, and their failures are ignored.
                    AppHelper.applyCustomIptvList(update);
                } catch (Throwable t) {
                }
                if (UiPoster.loading) return;
                try {
                    ChannelSync.update(app);
                } catch (Throwable t) {
                }
                if (UiPoster.loading) return;
                // Success path: the listener gets the channel count and the gate is marked ready.
                if (channelsReady && ChannelCache.isLoaded()) {
                    UiPoster.notifyListener(gate.listener,
                            Localizer.getFormattedString("splash.channelsOk", "Channels ready (%d)", "频道就绪（%d）",
                                    ChannelCache.getChannelCount()));
                    gate.markUiReady();
                } else {
                    UiPoster.notifyListener(gate.listener,
                            Localizer.getFormattedString("splash.channelsFail", "Channels failed %s", "频道列表失败 %s",
                                    loadStatus.describe()));
                    // The failure path retries the db cache when nothing is loaded, then reapplies
                    // the custom list and sync before deciding.
                    if (!ChannelCache.isLoaded()) ChannelDatabase.loadFromCache(app);
                    try {
                        AppHelper.applyCustomIptvList(update);
                    } catch (Throwable t) {
                    }
                    try {
                        ChannelSync.update(app);
                    } catch (Throwable t) {
                    }
                    // With no cache open, boot is handed to DeferredTask case 0 with flag false,
                    // which calls startAfterCheck(false) unless loading is set; markUiReady is not
                    // called on this path.
                    if (!ChannelCache.isOpen()) {
                        UiPoster.postOnce(new DeferredTask(gate.listener, false, 0));
                        return;
                    }
                    UiPoster.notifyListener(gate.listener,
                            Localizer.getString("splash.channelsCache", "Using cached channels", "使用本地频道缓存"));
                    gate.markUiReady();
                }
                return;
            }
            case 2: {
                // simulated DVB frequency scan
                ArrayList<ChannelInfo> found = new ArrayList<>();
                // The scan covers [start, end]. start is at least 100, end is at least start, and
                // step is stepMhz, or 8 when that is not positive. For example, 474, 858 and 8
                // give (858-474)/8+1 = 49 steps.
                int start = Math.max(100, ((TuningParams) payload).startMhz);
                int end = Math.max(start, ((TuningParams) payload).endMhz);
                int step = ((TuningParams) payload).stepMhz > 0 ? ((TuningParams) payload).stepMhz : 8;
                // Integer division drops a partial last step; for example, 474 to 480 with step 8
                // gives 0 + 1 = 1 step.
                int total = Math.max(1, (end - start) / step + 1);
                for (int i = 0; i < total; i++) {
                    // Cancellation is checked before each step. The panel then gets
                    // DeferredAction(listener, 2) on its UI thread.
                    if (AppHelper.dvbScanCancelled) {
                        final ActionCallback listener = (ActionCallback) context;
                        if (listener != null) ((DvbScanPanel) listener.owner).activity
                                .runOnUiThread(new DeferredAction(listener, 2));
                        return;
                    }
                    int freq = start + i * step;
                    if (freq > end) freq = end;
                    // Percent uses long math on the step count so the last step reports 100; for
                    // example, step index 24 of 49 gives 25 * 100 / 49 = 51.
                    int percent = (int) (((long) (i + 1) * 100L) / total);
                    if (percent > 100) percent = 100;
                    // Every third step (i % 3 == 2) is unlocked with SNR 8; the rest lock with SNR
                    // 22 to 28, chosen by i % 7.
                    boolean locked = (i % 3 != 2);
                    float snr = locked ? 22.0f + (i % 7) : 8.0f;
                    final ActionCallback listener = (ActionCallback) context;
                    if (listener != null) ((DvbScanPanel) listener.owner).activity
                            .runOnUiThread(new SignalInfoUpdater(listener, percent, locked, freq, snr));
                    if (locked) {
                        ChannelInfo dc = new ChannelInfo();
                        // Ids start at 100 and grow with the number found so far, so the first
                        // channel is 100; the name's number is that count plus one.
                        dc.channelId = 100 + found.size();
                        dc.name = String.format(Locale.US, "\u63a5\u6536\u5361 %d", found.size() + 1);
                        DeliveryStandard standard = ((TuningParams) payload).standard != null
                                ? ((TuningParams) payload).standard
                                : DeliveryStandard.CA;
                        int timeout = ((TuningParams) payload).symbolRate;
                        int sid = Math.max(1, dc.channelId);
                        long hz = (freq <= 0 ? 474 : freq) * 1_000_000L;
                        StringBuilder url = new StringBuilder(96).append("dvb://")
                                .append(standard.code).append('/').append(hz)
                                .append("?sid=").append(sid);
                        // sr is added only for CA, CB and CC, and only when symbolRate is positive.
                        // Its value is symbolRate.
                        if ((standard == DeliveryStandard.CA || standard == DeliveryStandard.CB || standard == DeliveryStandard.CC) && timeout > 0) {
                            url.append("&sr=").append(timeout);
                        }
                        if (standard == DeliveryStandard.CB) url.append("&annex=b");
                        else if (standard == DeliveryStandard.CC) url.append("&annex=c");
                        else if (standard == DeliveryStandard.CA) url.append("&annex=a");
                        dc.url = url.toString();
                        // The scan stops after 36 channels even if steps remain; the list is still
                        // delivered below as UiTask case 0.
                        found.add(dc); if (found.size() >= 36) break;
                    }
                    try {
                        // Pauses 90 ms per step; an interrupt ends the scan the same way as a
                        // cancel.
                        Thread.sleep(90L);
                    } catch (InterruptedException e) {
                        final ActionCallback cancelled = (ActionCallback) context;
                        if (cancelled != null) ((DvbScanPanel) cancelled.owner).activity
                                .runOnUiThread(new DeferredAction(cancelled, 2));
                        return;
                    }
                }
                // The cancel flag is checked once more after the loop, so a cancel after the last
                // step yields DeferredAction(listener, 2) instead of the result.
                if (!AppHelper.dvbScanCancelled) {
                    final ActionCallback listener = (ActionCallback) context;
                    if (listener != null) {
                        ((DvbScanPanel) listener.owner).activity.runOnUiThread(new UiTask(listener, found, 0));
                    }
                    return;
                }
                final ActionCallback cancelled = (ActionCallback) context;
                if (cancelled == null) return;
                ((DvbScanPanel) cancelled.owner).activity.runOnUiThread(new DeferredAction(cancelled, 2));
                return;
            }
            case 3: {
                // storage usage refresh
                long size = 0L;
                try {
                    // A failed size calculation stores 0 as the cached size.
                    size = StorageUtil.computeSize((Context) payload);
                } catch (Throwable ignored) {
                }
                // Size and timestamp are set first and the computing flag is cleared after them; a
                // callback, if given, is then posted to StorageUtil.handler wrapped in
                // ConditionalRunnable(4, ...).
                StorageUtil.cachedSize = size;
                StorageUtil.cachedAt = System.currentTimeMillis();
                StorageUtil.computing.set(false);
                Runnable callback = (Runnable) context;
                if (callback != null) {
                    StorageUtil.handler.post(new ConditionalRunnable(4, callback));
                }
                return;
            }
            case 4:
                // Here payload is the Context and context is the message text.
                ToastUtil.show((Context) payload, (String) context, 0);
                return;
            case 5: {
                // notice about a crash during the previous launch
                String crashInfo = (String) payload;
                // The dialog appears only for non-empty crash text and an activity that is not
                // finishing; every other case goes straight to LaunchHelper.proceed.
                if (crashInfo != null && !crashInfo.isEmpty()) {
                    PendingLaunch launch = (PendingLaunch) context;
                    if (!launch.activity.isFinishing()) {
                        Activity activity = launch.activity;
                        Runnable next = launch.next;
                        // The delete-record button runs ClearCrashRecordsTask case 5 with this
                        // task.
                        ClearCrashRecordsTask clearAction = new ClearCrashRecordsTask(this, 5);
                        // Any earlier dialog is dismissed before the new one is stored in
                        // LaunchHelper.crashDialog.
                        LaunchHelper.dismissDialog(activity);
                        Dialog dialog = DialogManager.showConfirmDialog(activity,
                                "\u4e0a\u6b21\u542f\u52a8\u5d29\u6e83\uff08\u52a0\u8f7d SO \u65f6\uff0c\u672c\u6b21\u5df2\u8df3\u8fc7 SO\uff09",
                                crashInfo, "\u77e5\u9053\u4e86", null, "\u5220\u9664\u8bb0\u5f55",
                                new DialogClick(clearAction), true, true);
                        LaunchHelper.crashDialog = dialog;
                        // If no dialog was created, launch proceeds at once; otherwise the dismiss
                        // listener receives activity and next.
                        if (dialog == null) {
                            LaunchHelper.proceed(launch.activity, launch.next);
                            return;
                        }
                        dialog.setOnDismissListener(new DialogDismissListener(activity, next));
                        // Held weakly, so this static reference does not stop the activity from
                        // being collected.
                        LaunchHelper.dialogActivity = new WeakReference<>(activity);
                        return;
                    }
                }
                PendingLaunch launch = (PendingLaunch) context;
                LaunchHelper.proceed(launch.activity, launch.next);
                return;
            }
            case 6:
                // Here payload is the Activity and context is the item name shown before the
                // Installed text.
                ToastUtil.show((Activity) payload,
                        (String) context + " \u00b7 " + Localizer.getString("ext.ok", "Installed", "安装完成"), 0);
                return;
            case 7: {
                // bind a loaded icon unless the view was reused for another URL
                BackgroundTask iconLoad = (BackgroundTask) context;
                // The view is held weakly and its tag must still equal the icon URL. A collected view,
                // or one reused for another URL, is left alone.
                ImageView view = (ImageView) ((WeakReference) iconLoad.target).get();
                if (view != null && ((String) iconLoad.key).equals(view.getTag())) {
                    Bitmap fetchedIcon = (Bitmap) payload;
                    view.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    view.setImageBitmap(fetchedIcon);
                }
                return;
            }
            case 8: {
                // upgrade prompt, at most once per day
                NoticeTask prompt = (NoticeTask) context;
                if (!prompt.activity.isFinishing()) {
                    Context ctx = prompt.activity;
                    // The prompt is skipped when upgrade_check_day equals today's date string;
                    // this method never writes that key.
                    if (ctx != null && UiSettings.todayDateString()
                            .equals(ctx.getSharedPreferences("ms_cfg", 0).getString("upgrade_check_day", ""))) {
                        return;
                    }
                    Activity activity = prompt.activity;
                    Notice info = (Notice) payload;
                    // The message is the title alone, the message alone when the title is empty,
                    // or both joined by a blank line; e.g. title v2 and message Fixes give
                    // "v2\n\nFixes".
                    String message = TextUtils.isEmpty(info.title) ? info.message
                            : info.title + (TextUtils.isEmpty(info.message) ? "" : "\n\n" + info.message);
                    // Both buttons get an UpgradeAction, true for update now and false for later.
                    DialogManager.showConfirmDialog(activity, Localizer.getString("upgrade.title", "Update available", "\u53d1\u73b0\u65b0\u7248\u672c"),
                            message, Localizer.getString("upgrade.now", "Update now", "\u7acb\u5373\u66f4\u65b0"),
                            new UpgradeAction(activity, info, true), Localizer.getString("upgrade.later", "Later", "\u7a0d\u540e"),
                            new UpgradeAction(activity, info, false), true, false);
                }
                return;
            }
            case 9: {
                // install a downloaded package
                InstallHost host = (InstallHost) context;
                if (host.activity.isFinishing()) {
                    // StorageUtil.hideProgress() runs only while progressLevel is 30 or below,
                    // whether or not the activity is finishing.
                    if (StorageUtil.progressLevel <= 30) {
                        StorageUtil.hideProgress();
                    }
                } else {
                    // Progress is set to 100 before the install call.
                    StorageUtil.updateDownloadProgress(host.activity, 100);
                    Activity activity = host.activity;
                    String result = PluginInstaller.install(activity, (File) payload);
                    // A non-null result is a failure text; one ending in unknown-sources is
                    // reported as kind unknown, any other as install.
                    if (result != null) {
                        String kind = result.endsWith("unknown-sources") ? "unknown" : "install";
                        if (activity != null) {
                            StorageUtil.handler.post(new InstallFailureNotice(activity, kind, result, 1));
                        }
                    }
                    if (StorageUtil.progressLevel <= 30) {
                        StorageUtil.hideProgress();
                    }
                }
                return;
            }
            default: {
                // download progress poller
                UpgradeJob progress = (UpgradeJob) payload;
                // Loops until the job's running flag is cleared or the thread is interrupted,
                // posting a percent every 400 ms.
                while (progress.running) {
                    // Done bytes are the base offset plus the partial file's current length; e.g.
                    // base 1000, file 4000 and total 10000 give 50.
                    long done = progress.baseBytes;
                    File file = progress.file;
                    if (file != null) {
                        try {
                            if (file.isFile()) {
                                done += file.length();
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                    // Capped at 99, so this poller never reports 100; a total of 0 or less sends
                    // -1.
                    int percent = progress.totalBytes > 0L ? (int) Math.min(99L, done * 100L / progress.totalBytes) : -1;
                    // Each update goes through ImportResultTask case 4 with this task on
                    // StorageUtil.handler.
                    StorageUtil.handler.post(new ImportResultTask(this, percent, 4));
                    try {
                        Thread.sleep(400L);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                return;
            }
        }
    }
}
