package app.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galnotor.live.App;

import app.tasks.ExtensionInstaller;
import app.tasks.GeoLocator;
import app.tasks.StartupTask;
import locale.Localizer;
import model.UpdateInfo;
import net.Http;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * App storage: the upgrade folder and the update download/verify steps, the update offer rules,
 * the progress overlay shared by the long jobs, and the app's storage size.
 */
public final class StorageUtil {
    /** Main-thread handler for the jobs here. */
    public static final Handler handler = new Handler(Looper.getMainLooper());

    /** The update download in progress, or null. */
    public static volatile UpgradeJob currentJob;

    /** versionCode of the last offer shown in this process, so it is not offered twice. */
    public static volatile long lastOfferedVersion;

    /**
     * Level of the job owning the progress overlay, 0 when hidden: 10 channel sync, 20 extension
     * install, 25 LAN APK, 30 app update.
     */
    public static int progressLevel;

    private static WeakReference<View> progressPanel;
    private static String progressText = "";

    /** App storage size in bytes (-1 until measured), and when it was measured. */
    public static volatile long cachedSize = -1L;
    public static volatile long cachedAt;
    public static final AtomicBoolean computing = new AtomicBoolean(false);

    private StorageUtil() {}

    /** Holds update.apk, tmp.apk, lan.apk and upgrade-parts/; null when it cannot be made. */
    public static File upgradeDir(Context context) {
        if (context == null) return null;
        File dir = new File(context.getFilesDir(), "upgrade");
        if (!dir.isDirectory() && !dir.mkdirs()) return null;
        return dir;
    }

    /**
     * Downloads the source into upgrade-parts/ and moves the finished file to update.apk. The
     * current job's file is the part being written, for the progress poller. Null on failure,
     * with status[0] telling why.
     */
    public static File download(Activity activity, UpdateSource source, ExtensionInstaller[] status) {
        File dir = upgradeDir(activity);
        if (dir == null) {
            setError(status, "io", "no upgrade folder");
            return null;
        }
        File parts = new File(dir, "upgrade-parts");
        if (!parts.isDirectory()) parts.mkdirs();
        File part = new File(parts, source.isMirror ? "mirror.part" : "update.part");
        part.delete();
        UpgradeJob job = currentJob;
        if (job != null) {
            job.baseBytes = 0L;
            job.file = part;
            if (source.size > 0) job.totalBytes = source.size;
        }
        if (!Http.downloadSucceeded(source.url, part.getAbsolutePath()) || !part.isFile()) {
            part.delete();
            setError(status, "net", "download failed");
            return null;
        }
        if (job != null) {
            // The finished part counts as done while it is moved, so progress does not drop.
            job.written = part.length();
            job.baseBytes = job.written;
            job.file = null;
        }
        File apk = new File(dir, "update.apk");
        apk.delete();
        if (!part.renameTo(apk)) {
            setError(status, "io", "rename failed");
            return null;
        }
        return apk;
    }

    /**
     * Null when the file is the promised update: size and SHA-256 as given, and an APK of this
     * app with the offered version. Otherwise the reason.
     */
    public static String verify(Activity activity, UpdateSource source, File file) {
        if (source.size > 0 && file.length() != source.size) return "size";
        if (!TextUtils.isEmpty(source.sha256) && !source.sha256.equalsIgnoreCase(sha256(file))) return "sha256";
        PackageInfo info = activity.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 0);
        if (info == null) return "not an apk";
        if (!activity.getPackageName().equals(info.packageName)) return "package";
        long version = Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
        if (version < source.versionCode) return "version";
        return null;
    }

    /** SHA-256 of the file in lower-case hex; "" when it cannot be read. */
    static String sha256(File file) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            InputStream in = new FileInputStream(file);
            try {
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            } finally {
                in.close();
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) sb.append(String.format(Locale.US, "%02x", b & 0xff));
            return sb.toString();
        } catch (Throwable t) {
            return "";
        }
    }

    /** A source is taken only with a URL and a version above the running one. */
    public static boolean accepts(UpdateSource source, long currentVersion) {
        return source != null && !TextUtils.isEmpty(source.url) && source.versionCode > currentVersion;
    }

    /** The current job's mirror, or null. */
    public static UpdateSource fallbackSource() {
        UpgradeJob job = currentJob;
        return job == null ? null : job.mirror;
    }

    /** True when the offer named no mirror. */
    public static boolean fallbackDisabled() {
        return fallbackSource() == null;
    }

    public static void setError(ExtensionInstaller[] status, String kind, String message) {
        ExtensionInstaller s = new ExtensionInstaller(3);
        s.primary = kind;
        s.secondary = message;
        status[0] = s;
        UpgradeJob job = currentJob;
        if (job != null) job.message = message;
    }

    /** Tells the user the update failed, with the recorded reason when there is one. */
    public static void showFailure(Activity activity, ExtensionInstaller status) {
        String text = Localizer.getString("upgrade.fail", "Update failed", "更新失败");
        if (status != null) text = text + " (" + status.primary + ": " + status.secondary + ")";
        handler.post(new StartupTask(activity, text, 4));
    }

    /** Restricted mode: the device is in the region whose notices carry no links. */
    public static boolean isRestricted() {
        return GeoLocator.getRegionType() == 1;
    }

    /** Text with a web link is blocked in restricted mode. */
    public static boolean isBlocked(String text) {
        if (TextUtils.isEmpty(text)) return false;
        String l = text.toLowerCase(Locale.US);
        return l.contains("http://") || l.contains("https://") || l.contains("www.");
    }

    /** An offer is shown when it has a title, an APK URL and a version above the running one. */
    public static boolean isShowable(Notice notice, long currentVersion) {
        return notice != null && notice.versionCode > currentVersion
                && !TextUtils.isEmpty(notice.title) && !TextUtils.isEmpty(notice.apkUrl);
    }

    /**
     * The offer from the config's version block (versionName, changelog, timestamp as version,
     * backupUrl as APK URL, signature as SHA-256, endTime as size); null without a config.
     */
    public static Notice fallbackNotice() {
        App app = App.instance;
        UpdateInfo us = app == null ? null : app.settings;
        if (us == null) return null;
        Notice n = new Notice();
        n.title = us.versionName == null ? "" : us.versionName.trim();
        n.message = us.changelog == null ? "" : us.changelog.trim();
        n.versionCode = us.timestamp;
        n.apkUrl = us.backupUrl == null ? "" : us.backupUrl.trim();
        n.mirrorUrl = "";
        n.sha256 = us.signature == null ? "" : us.signature.trim().toLowerCase(Locale.US);
        n.apkSize = us.endTime;
        return n;
    }

    /**
     * Shows the progress overlay over the activity for the job of the given level; a later call
     * from another job takes it over. A negative percent shows an indeterminate bar.
     */
    public static void showDownloadProgress(Activity activity, String text, int percent, int level) {
        progressLevel = level;
        progressText = text == null ? "" : text;
        View panel = progressPanel == null ? null : progressPanel.get();
        if (panel == null || panel.getContext() != activity) {
            if (panel != null) removePanel(panel);
            panel = buildPanel(activity);
            if (panel == null) return;
            progressPanel = new WeakReference<>(panel);
        }
        bind(panel, percent);
    }

    /** Updates the percent of the shown overlay; shows the update's overlay when none is shown. */
    public static void updateDownloadProgress(Activity activity, int percent) {
        View panel = progressPanel == null ? null : progressPanel.get();
        if (panel == null || progressLevel == 0) {
            showDownloadProgress(activity, Localizer.getString("upgrade.downloading", "Downloading update",
                    "正在下载更新"), percent, 30);
            return;
        }
        bind(panel, percent);
    }

    /** Hides the overlay. */
    public static void hideProgress() {
        progressLevel = 0;
        View panel = progressPanel == null ? null : progressPanel.get();
        progressPanel = null;
        if (panel != null) removePanel(panel);
    }

    private static void removePanel(View panel) {
        if (panel.getParent() instanceof ViewGroup) ((ViewGroup) panel.getParent()).removeView(panel);
    }

    private static View buildPanel(Activity activity) {
        if (activity == null || activity.isFinishing() || activity.getWindow() == null) return null;
        View decor = activity.getWindow().getDecorView();
        if (!(decor instanceof ViewGroup)) return null;
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(0xCC000000);
        int pad = DimenUtil.dpToPx(activity, 12);
        box.setPadding(pad, pad, pad, pad);
        TextView label = new TextView(activity);
        label.setTextColor(0xFFFFFFFF);
        box.addView(label);
        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        box.addView(bar, new LinearLayout.LayoutParams(DimenUtil.dpToPx(activity, 280), ViewGroup.LayoutParams.WRAP_CONTENT));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        lp.bottomMargin = DimenUtil.dpToPx(activity, 48);
        ((ViewGroup) decor).addView(box, lp);
        return box;
    }

    private static void bind(View panel, int percent) {
        LinearLayout box = (LinearLayout) panel;
        TextView label = (TextView) box.getChildAt(0);
        ProgressBar bar = (ProgressBar) box.getChildAt(1);
        label.setText(percent >= 0 ? progressText + " " + percent + "%" : progressText);
        bar.setIndeterminate(percent < 0);
        if (percent >= 0) bar.setProgress(Math.min(100, percent));
    }

    /** Bytes used by the app's files and cache. */
    public static long computeSize(Context context) {
        return sizeOf(context.getFilesDir()) + sizeOf(context.getCacheDir());
    }

    private static long sizeOf(File f) {
        if (f == null) return 0L;
        if (f.isFile()) return f.length();
        File[] children = f.listFiles();
        long total = 0L;
        if (children != null) for (File c : children) total += sizeOf(c);
        return total;
    }
}
