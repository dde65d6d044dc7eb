package app.plugin;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

import app.core.ActivityAction;
import app.settings.DialogManager;
import app.tasks.StartupTask;
import locale.Localizer;

/**
 * Main-thread handler, the app-storage measurement behind the drawer's "clear data" row, and the
 * clear-data confirmation.
 */
public final class MainHandler {
    public static final Handler handler = new Handler(Looper.getMainLooper());

    /** A measurement younger than this is reused unless a refresh is forced. */
    private static final long FRESH_MS = 60000L;

    private MainHandler() {
    }

    /**
     * Starts measuring the app's storage use on a background thread; done runs on the main thread
     * afterwards. Only one measurement runs at a time; a fresh result is reused unless force.
     */
    public static void measureStorage(Context context, boolean force, Runnable done) {
        if (context == null) return;
        if (!force && StorageUtil.cachedAt > 0L
                && System.currentTimeMillis() - StorageUtil.cachedAt < FRESH_MS) {
            if (done != null) handler.post(done);
            return;
        }
        if (!StorageUtil.computing.compareAndSet(false, true)) return;
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Thread thread = new Thread(new StartupTask(done, app, 3), "ms-storage");
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /** Human-readable size, e.g. 512 B, 1.5 KB, 12.3 MB, 2.0 GB. */
    public static String formatBytes(long bytes) {
        if (bytes < 0L) bytes = 0L;
        if (bytes < 1024L) return bytes + " B";
        double value = bytes / 1024.0;
        String[] units = {"KB", "MB", "GB", "TB"};
        int unit = 0;
        while (value >= 1024.0 && unit < units.length - 1) {
            value /= 1024.0;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    /** Drawer row label; the measured size is appended once known. */
    public static String clearDataLabel() {
        String label = Localizer.getString("drawer.clearData", "Clear data", "清除数据");
        long size = StorageUtil.cachedSize;
        if (StorageUtil.cachedAt > 0L && size > 0L) {
            return label + " (" + formatBytes(size) + ")";
        }
        return label;
    }

    /** Asks before wiping; OK runs the wipe-and-restart action. */
    public static void confirmClearData(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        DialogManager.showConfirmDialog(activity,
                Localizer.getString("drawer.clearDataTitle", "Clear data?", "清除数据？"),
                Localizer.getString("drawer.clearDataMsg",
                        "All channels, settings and caches are deleted and the app restarts. The child lock is kept.",
                        "将删除所有频道、设置和缓存并重启应用，儿童锁设置会保留。"),
                Localizer.getString("common.ok", "OK", "确定"), new ActivityAction(activity, 2),
                Localizer.getString("common.cancel", "Cancel", "取消"), null, true, false);
    }
}
