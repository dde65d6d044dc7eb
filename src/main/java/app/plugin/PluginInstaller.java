package app.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.galnotor.live.App;
import com.galnotor.live.plugin.PluginHost;

import app.settings.HelperTask;
import app.tasks.ExtensionInstaller;
import app.tasks.StartupTask;
import app.util.AppHelper;
import locale.Localizer;
import model.PluginEntry;
import net.Http;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Installs things: APKs through the system installer, and extensions into the plugin folder
 * (queued by ExtensionInstaller, drained by MainTask 18 on the "ms-ext-rt" thread).
 */
public final class PluginInstaller {
    public static final ArrayDeque<PluginEntry> taskQueue = new ArrayDeque<>();
    /** Set while the install thread drains the queue; changed under the queue's lock. */
    public static volatile boolean busy;
    /** The screen that queued the last extension; progress and notices go there. */
    public static volatile Activity currentActivity;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private PluginInstaller() {}

    /**
     * Hands the APK to the system installer. Null when the installer was started, otherwise why
     * not; the text ends with "unknown-sources" when this app may not install apps.
     */
    public static String install(Activity activity, File apk) {
        if (activity == null || apk == null || !apk.isFile()) return "install: no file";
        if (Build.VERSION.SDK_INT >= 26 && !activity.getPackageManager().canRequestPackageInstalls()) {
            return "install: unknown-sources";
        }
        Intent i;
        if (Build.VERSION.SDK_INT >= 24) {
            i = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            i.setDataAndType(ApkProvider.uriFor(activity, apk), ApkProvider.APK_TYPE);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(Uri.fromFile(apk), ApkProvider.APK_TYPE);
        }
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(i);
            return null;
        } catch (Throwable t) {
            return "install: " + t.getClass().getSimpleName();
        }
    }

    /** Plugin folder; each installed extension is "<id>.plugin". */
    public static File pluginDir(Context context) {
        File dir = new File(context.getFilesDir(), "plugins");
        if (!dir.isDirectory()) dir.mkdirs();
        return dir;
    }

    /** The installed extensions, by id. */
    public static ArrayList<PluginEntry> plugins() {
        ArrayList<PluginEntry> list = new ArrayList<>();
        App app = App.instance;
        if (app == null) return list;
        String[] names = pluginDir(app).list();
        if (names == null) return list;
        Arrays.sort(names);
        for (String name : names) {
            if (!name.endsWith(".plugin")) continue;
            String id = name.substring(0, name.length() - ".plugin".length());
            list.add(new PluginEntry(id, app.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE).getString("plugin_label_" + id, id), "", ""));
        }
        return list;
    }

    public static String label(Activity activity, PluginEntry item) {
        return TextUtils.isEmpty(item.label) ? item.id : item.label;
    }

    /** The enabled extension is the one PluginHost loads. */
    public static boolean isEnabled(Activity activity, String id) {
        return id != null && id.equals(activity.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE).getString("plugin_active", ""));
    }

    /**
     * Choosing an extension: an installed one becomes the enabled one and is loaded; one with a
     * download URL is queued for install.
     */
    public static void open(Activity activity, PluginEntry item) {
        if (new File(pluginDir(activity), item.id + ".plugin").isFile()) {
            activity.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE).edit().putString("plugin_active", item.id).apply();
            PluginHost.scan(App.instance);
            AppHelper.showToast(activity, label(activity, item));
        } else if (!TextUtils.isEmpty(item.url)) {
            new ExtensionInstaller(activity, item).run();
        }
    }

    /**
     * Downloads one queued extension (install thread), checks its SHA-256 when given and stores
     * it in the plugin folder, with "Installing <label>" progress and a notice when done.
     */
    public static void installPlugin(PluginEntry task) {
        Activity activity = currentActivity;
        App app = App.instance;
        if (app == null) return;
        String label = TextUtils.isEmpty(task.label) ? task.id : task.label;
        mainHandler.post(new HelperTask(activity, label, 0, 2));
        File dir = pluginDir(app);
        File tmp = new File(dir, task.id + ".tmp");
        File target = new File(dir, task.id + ".plugin");
        boolean ok = Http.downloadSucceeded(task.url, tmp.getAbsolutePath()) && tmp.isFile()
                && (TextUtils.isEmpty(task.sha256) || task.sha256.equalsIgnoreCase(StorageUtil.sha256(tmp)));
        if (ok) {
            target.delete();
            ok = tmp.renameTo(target);
        }
        tmp.delete();
        if (!ok) {
            if (activity != null) mainHandler.post(new StartupTask(activity,
                    Localizer.getString("urlimport.fail", "Download failed", "下载失败"), 4));
            return;
        }
        app.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE).edit().putString("plugin_label_" + task.id, label).apply();
        mainHandler.post(new HelperTask(activity, label, 100, 2));
        if (activity != null) mainHandler.post(new StartupTask(activity, label, 6));
    }
}
