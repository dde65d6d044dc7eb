/*
 * Runs one of three actions on an activity, chosen by kind: 0 opens the account settings, 1 closes
 * the activity's task, and any other value performs a full data reset. The reset first copies the
 * child-lock PIN, the hidden channel ids and the category ids, then stops the player sessions, the
 * activation worker and the LAN service. After that it deletes the app data, writes the saved
 * values back into a keep file, schedules a relaunch and kills the process. The order matters: the
 * values must be read before the wipe and written after it, or they would be lost.
 */
package app.core;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;

import app.plugin.CharsetHolder;
import app.settings.VoidAction;
import app.tasks.CategoryRules;
import app.util.AppHelper;

import com.galnotor.live.player.PcdnSession;
import com.galnotor.live.player.TvbSession;
import com.galnotor.live.ui.PlayerActivity;
import com.galnotor.live.ui.SettingsActivity;
import com.galnotor.live.user.LanService;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ActivityAction implements VoidAction {
    public final int kind;
    public final Activity activity;

    public ActivityAction(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:

                // Inside the player the account tab opens as a dialog, so playback is not left;
                // elsewhere SettingsActivity starts with the "account" tab extra.
                if (this.activity instanceof PlayerActivity) {
                    AppHelper.showSettingsDialog(this.activity, "account");
                    return;
                }
                Intent intent = new Intent(this.activity, SettingsActivity.class);
                intent.putExtra("tab", "account");
                this.activity.startActivity(intent);
                return;
            case 1:

                Activity a = this.activity;
                try {
                    // finishAffinity closes every activity in the task, and finish is then also
                    // called on this one; failures of either are ignored.
                    a.finishAffinity();
                } catch (Throwable runErr) {
                }
                try {
                    a.finish();
                    return;
                } catch (Throwable runErr2) {
                    return;
                }
            default:
                // Wipes the app data (except native libs), keeps the child-lock settings and schedules a restart
                Activity ctx = this.activity;
                Context app = ctx.getApplicationContext();
                String pin = "";
                // The PIN stays empty when AppHelper.appContext is not set yet.
                Context cfgContext = AppHelper.appContext;
                if (cfgContext != null) {
                    SharedPreferences sp = cfgContext.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE);
                    pin = sp.getString("child_lock_pin", "");
                }

                int hideCount = 0;
                long[] hideIds;
                // The copy is taken under CategoryRules.lock after ensureLoaded, so the rules are
                // loaded and cannot change while their keys are copied as Long ids.
                synchronized (CategoryRules.lock) {
                    CategoryRules.ensureLoaded();
                    hideCount = CategoryRules.hiddenChannels.size();
                    int hidei = 0;
                    hideIds = new long[hideCount];
                    for (Object id : CategoryRules.hiddenChannels.keySet()) {
                        hideIds[hidei++] = (Long) id;
                    }
                }

                long[] catIds = CategoryRules.categoryIds();

                String json = null;
                // JSON is built only when something must survive; for example PIN "1234" with no
                // hidden channels and no categories gives {"pin":"1234","hide":[],"cat":[]}. If
                // encoding fails, json stays null and nothing is kept.
                if (!TextUtils.isEmpty(pin) || hideCount != 0 || catIds.length != 0) {
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("pin", pin);

                        JSONArray hideArr = new JSONArray();
                        for (int j = 0; j < hideCount; j++) {
                            hideArr.put(hideIds[j]);
                        }
                        obj.put("hide", hideArr);

                        JSONArray catArr = new JSONArray();
                        for (long catid : catIds) {
                            catArr.put(catid);
                        }
                        obj.put("cat", catArr);

                        json = obj.toString();
                    } catch (Throwable encErr) {
                    }
                }

                // Sessions are shut down before their files are deleted; each call has its own try
                // so one failure does not block the rest.
                try {
                    PcdnSession.releaseAllSync();
                } catch (Throwable cdnErr) {
                }
                try {
                    TvbSession.quit();
                } catch (Throwable netErr) {
                }

                // Stops a running activation worker so it does not keep working on data that is
                // about to be deleted.
                Activation.cancelActivation();

                try {
                    app.stopService(new Intent(app, LanService.class));
                } catch (Throwable lanErr) {
                }

                ApplicationInfo appInfo = app.getApplicationInfo();
                File dataDir = new File(appInfo.dataDir);
                File[] children = dataDir.listFiles();
                if (children != null) {
                    for (File child : children) {
                        // Deletes every entry in the data directory except "lib", which holds the
                        // native libraries.
                        if (!"lib".equals(child.getName())) {
                            AppHelper.deleteRecursive(child);
                        }
                    }
                }
                try {
                    File exDir = app.getExternalFilesDir(null);
                    if (exDir != null) {
                        // Deletes the parent of the external files directory, which removes the
                        // app's whole external storage folder.
                        AppHelper.deleteRecursive(exDir.getParentFile());
                    }
                } catch (Throwable clrErr) {
                }

                // Written after the wipe so that it survives it; the JSON goes to childlock.keep
                // in the files directory.
                if (json != null) {
                    File keep = new File(app.getFilesDir(), "childlock.keep");
                    byte[] content = json.getBytes(CharsetHolder.UTF_8);
                    AppHelper.saveBytes(keep, content);
                }

                try {
                    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
                    if (launch != null) {
                        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        // FLAG_IMMUTABLE is added only on API 23 and later; FLAG_CANCEL_CURRENT
                        // replaces any earlier pending intent with request code 0.
                        int flags = Build.VERSION.SDK_INT >= 23
                                ? PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE
                                : PendingIntent.FLAG_CANCEL_CURRENT;
                        PendingIntent pi = PendingIntent.getActivity(app, 0, launch, flags);
                        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
                        if (am != null) {
                            // An RTC alarm 800 ms from now relaunches the app after the process
                            // below has been killed.
                            am.set(AlarmManager.RTC, System.currentTimeMillis() + 800, pi);
                        }
                    }
                } catch (Throwable schErr) {
                }

                try {
                    ctx.finishAffinity();
                } catch (Throwable affErr) {
                }
                // Kills the process and exits, so nothing after these calls runs in this process.
                Process.killProcess(Process.myPid());
                System.exit(0);
                return;
        }
    }
}
