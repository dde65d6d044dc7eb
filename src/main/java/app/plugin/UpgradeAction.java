/*
 * Handles a choice on the update prompt. Both answers record the offered version and store today's
 * date under "upgrade_check_day" before anything else. Only the "now" answer goes further: it
 * builds a primary source and an optional mirror that share version, hash and size, and registers
 * an UpgradeJob in StorageUtil. It then shows a progress display and starts two threads, one given
 * the job and primary source, the other the job alone.
 */
package app.plugin;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.galnotor.live.UiSettings;

import app.settings.VoidAction;
import app.tasks.StartupTask;
import app.tasks.UiTask;
import locale.Localizer;

/** The two buttons of the update prompt: "Update now" starts the download, "Later" only waits a day. */
public final class UpgradeAction implements VoidAction {
    public final boolean now;
    public final Activity activity;
    public final Notice notice;

    /** now: "Update now"; otherwise "Later". */
    public UpgradeAction(Activity activity, Notice notice, boolean now) {
        this.now = now;
        this.activity = activity;
        this.notice = notice;
    }

    @Override
    public void run() {
        StorageUtil.lastOfferedVersion = notice.versionCode;
        // Either answer keeps the prompt away until tomorrow.
        activity.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE).edit()
                .putString("upgrade_check_day", UiSettings.todayDateString()).apply();
        // The check day is already saved here, so "Later" and a blocked "Update now" both keep the
        // prompt away.
        if (!now) return;
        // One download at a time.
        if (StorageUtil.currentJob != null) return;
        UpdateSource source = new UpdateSource(notice.apkUrl, false, notice.versionCode,
                notice.sha256, notice.apkSize);
        // An empty mirror URL leaves mirror null, so the job has no second source to retry from.
        UpdateSource mirror = TextUtils.isEmpty(notice.mirrorUrl) ? null
                : new UpdateSource(notice.mirrorUrl, true, notice.versionCode, notice.sha256, notice.apkSize);
        UpgradeJob job = new UpgradeJob(source, mirror);
        // currentJob is set before either thread starts, so a second tap arriving meanwhile
        // returns at the guard above.
        StorageUtil.currentJob = job;
        // Progress starts at 0 when the size is known and at -1 otherwise; for example, an apkSize
        // of 0 gives -1.
        StorageUtil.showDownloadProgress(activity, Localizer.getString("upgrade.downloading", "Downloading update",
                "正在下载更新"), notice.apkSize > 0 ? 0 : -1, 30);
        new Thread(new UiTask(job, source, activity, 11, 0), "ms-upgrade-dl").start();
        new Thread(new StartupTask(job, activity, 10), "ms-upgrade-progress").start();
    }
}
