package app.plugin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import app.settings.DialogManager;
import app.settings.VoidAction;
import locale.Localizer;

/**
 * Mode 1 tells the user why an install did not start: "unknown" asks to allow installing
 * unknown apps (mode 2 opens that setting), any other kind shows the installer's message.
 */
public final class InstallFailureNotice implements Runnable, VoidAction {
    public final Activity activity;
    public final String kind;
    public final String message;
    public final int mode;

    public InstallFailureNotice(Activity activity, String kind, String message, int mode) {
        this.activity = activity;
        this.kind = kind;
        this.message = message;
        this.mode = mode;
    }

    @Override
    public void run() {
        if (activity.isFinishing()) return;
        if (mode == 2) {
            Intent i = Build.VERSION.SDK_INT >= 26
                    ? new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()))
                    : new Intent(Settings.ACTION_SECURITY_SETTINGS);
            try {
                activity.startActivity(i);
            } catch (Throwable ignored) {
            }
            return;
        }
        if ("unknown".equals(kind)) {
            DialogManager.showConfirmDialog(activity,
                    Localizer.getString("install.unknownTitle", "Allow app installs", "允许安装应用"),
                    Localizer.getString("install.unknownBody",
                            "Installing needs \"Install unknown apps\" allowed for this app. Open the setting, allow it, then try again.",
                            "安装需要为本应用开启“安装未知应用”权限。请打开设置并允许后重试。"),
                    Localizer.getString("install.openSettings", "Open settings", "打开设置"),
                    new InstallFailureNotice(activity, kind, message, 2),
                    Localizer.getString("common.cancel", "Cancel", "取消"), null, true, false);
        } else {
            DialogManager.showConfirmDialog(activity,
                    Localizer.getString("install.failTitle", "Install failed", "安装失败"), message,
                    Localizer.getString("common.ok", "OK", "确定"), null, null, null, true, false);
        }
    }
}
