/*
 * Routes dialog and prompt callbacks to one of several owners, with mode choosing the owner type
 * and the branch taken. onTextEntered checks a link the user typed and starts a named background
 * import thread for a settings panel, the drawer screen or a plain activity. run either opens the
 * system file-access settings or calls AppHelper.clearAllLocks and reloads the drawer's channels.
 * perform, onActivated and close ignore mode and cast owner to a fixed type, so an instance only
 * works for the callbacks that match the owner it was built with.
 */
package app.settings;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import app.util.AppHelper;
import com.galnotor.live.ui.SettingsActivity;
import locale.Localizer;

/**
 * 动作回调
 */
public final class ActionCallback implements ImportCallback, TextInputCallback, VoidAction, ActivationCallback, Callback {
    /**
     * mode picks the branch in onTextEntered and run, and owner must be of the type that branch
     * casts to.
     */
    public final int mode;
    public final Object owner;

    public ActionCallback(Object owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public void perform() {
        // Casts owner to ChildLockClickListener whatever the mode.
        ((ChildLockClickListener) owner).panel.refresh();
    }

    @Override
    public void onTextEntered(String url) {
        // Any mode other than 5 and 2 takes the default branch, which expects a
        // SettingsClickListener owner.
        switch (mode) {
            default: {
                SettingsPanel panel = ((SettingsClickListener) owner).host;
                if (url != null && url.trim().length() >= 8) {
                    panel.showMessage(Localizer.getString("urlimport.loading", "Downloading\u2026", "\u6b63\u5728\u4e0b\u8f7d\u2026"));
                    new Thread(new SettingsImportTask(panel, url, 0), "url-import").start();
                } else {
                    panel.showMessage(Localizer.getString("urlimport.bad", "Invalid link", "\u94fe\u63a5\u65e0\u6548"));
                }
                break;
            }
            case 5: {
                DrawerController screen = ((DrawerPageClickListener) owner).owner;
                if (url != null && url.trim().length() >= 8) {
                    screen.showToast(Localizer.getString("urlimport.loading", "Downloading\u2026", "\u6b63\u5728\u4e0b\u8f7d\u2026"));
                    new Thread(new ImportTaskRunnable(screen, url, 0), "drawer-url-import").start();
                } else {
                    screen.showToast(Localizer.getString("urlimport.bad", "Invalid link", "\u94fe\u63a5\u65e0\u6548"));
                }
                break;
            }
            case 2: {
                Activity activity = ((ClickHandler) owner).activity;
                if (url != null && url.trim().length() >= 8) {
                    AppHelper.showToast(activity, Localizer.getString("urlimport.loading", "Downloading\u2026", "\u6b63\u5728\u4e0b\u8f7d\u2026"));
                    new Thread(new UiTask(url, activity, 4, 0), "empty-url-import").start();
                } else {
                    AppHelper.showToast(activity, Localizer.getString("urlimport.bad", "Invalid link", "\u94fe\u63a5\u65e0\u6548"));
                }
                break;
            }
        }
    }

    @Override
    public void onActivated() {
        // Only sets RESULT_OK and leaves the activity open; close is what finishes it.
        SettingsActivity activity = (SettingsActivity) owner;
        activity.setResult(Activity.RESULT_OK);
    }

    @Override
    public void close() {
        ((SettingsActivity) owner).finish();
    }

    @Override
    public void run() {
        switch (mode) {
            case 3: {
                Activity activity = (Activity) owner;
                try {
                    // On Android 11 (API 30) and later this opens the all-files-access screen for
                    // this package, and earlier releases get the app details screen instead. If
                    // either screen fails to start, the Throwable is swallowed.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
                        activity.startActivity(intent);
                    } else {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
                        activity.startActivity(intent);
                    }
                } catch (Throwable ignored) {
                }
                break;
            }
            default: {
                // Modes other than 3 expect a DrawerController owner. lockPage is reset after the
                // locks are cleared, and channels are reloaded before refreshLists runs, so the
                // refresh comes after the reload.
                AppHelper.clearAllLocks();
                DrawerController screen = (DrawerController) owner;
                screen.lockPage = 0;
                screen.activity.reloadChannels();
                screen.refreshLists();
                break;
            }
        }
    }
}
