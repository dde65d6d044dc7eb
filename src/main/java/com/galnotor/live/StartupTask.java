/*
 * Runnable for the three background startup jobs that App launches on their own threads. taskId 0
 * scans and imports playlists. taskId 1 starts the LAN server. Any other value runs native
 * initialization: it passes device details to Pcdn, sets up the session and default EPG sources,
 * then starts an EPG update. Failures are written to the crash reporter, not propagated, except
 * when the crash log write itself fails. The native path counts down app.initLatch on every exit.
 */
package com.galnotor.live;

import android.content.Context;
import android.os.Build;

import app.core.AppSession;
import app.epg.EpgManager;
import app.plugin.CrashReporter;
import app.plugin.Logs;
import app.tasks.CategoryRules;
import app.tasks.PlaylistLoader;

import com.galnotor.live.pcdn.Pcdn;
import com.galnotor.live.user.ResponseUtil;

public final class StartupTask implements Runnable {
    public final int taskId;
    public final App app;

    public StartupTask(App app, int taskId) {
        this.taskId = taskId;
        this.app = app;
    }

    @Override
    public void run() {
        switch (taskId) {
            case 0:
                try {
                    PlaylistLoader.scanAndImport(app);
                } catch (Throwable t) {
                    CrashReporter.report(app, "cjzb-scan", t);
                }
                break;
            case 1:
                try {
                    ResponseUtil.startServer();
                } catch (Throwable t) {
                    CrashReporter.report(this.app, "lan-httpd", t);
                }
                break;
            default:
                try {
                    // When the native library is unavailable, a recorded load error is logged, the
                    // latch is released and init stops there.
                    if (!Pcdn.available()) {
                        if (Pcdn.loadError() != null) {
                            CrashReporter.writeCrashLog(app, "native loadLibrary(aliiptv) failed", Pcdn.loadError());
                        }
                        app.initLatch.countDown();
                        return;
                    }
                    try {
                        // The crash handler and logging are set up before the calls below, and
                        // their own failures are ignored so init can go on.
                        Pcdn.installCrashHandler(CrashReporter.crashDir(app));
                        Logs.init(app);
                    } catch (Throwable ignored) {
                    }
                    String mac = app.macAddress;
                    String hw = Build.MODEL;
                    // The first non-empty of MODEL, DEVICE, PRODUCT and MANUFACTURER is trimmed
                    // and used; the assignments inside the condition move to the next field only
                    // while each one is empty. If all are empty, the value is "".
                    if (android.text.TextUtils.isEmpty(hw) &&
                            android.text.TextUtils.isEmpty(hw = Build.DEVICE) &&
                            android.text.TextUtils.isEmpty(hw = Build.PRODUCT) &&
                            android.text.TextUtils.isEmpty(hw = Build.MANUFACTURER)) {
                        hw = "";
                    } else {
                        hw = hw.trim();
                    }
                    String androidId = android.provider.Settings.Secure.getString(
                            app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                    // The same fixed ANDROID_ID value that App rejects is sent as an empty string
                    // here.
                    String sd = (android.text.TextUtils.isEmpty(androidId) ||
                            "9774d56d682e549c".equals(androidId)) ? "" : androidId;
                    Pcdn.setDeviceHw(mac, hw, sd, app.getPackageName());
                    Pcdn.setAppVersion("1.0.2");
                    UiSettings.applyDnsProvider(app);
                    String nativeUuid = Pcdn.deviceUuid();
                    // deviceId stays "" unless the native layer returns a non-empty UUID.
                    if (nativeUuid != null && !nativeUuid.isEmpty()) {
                        app.deviceId = nativeUuid;
                    }
                    AppSession.initSession(app);
                    // Default EPG sources are set only when channels exist and no "epg_sub" entry
                    // has been stored, so a saved choice is never overwritten.
                    if (CategoryRules.channelCount() > 0 &&
                            !app.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE).contains("epg_sub")) {
                        UiSettings.initDefaultEpgSources(app);
                    }
                } catch (Throwable t) {
                    // The latch is released even if writing the crash log throws; that second
                    // error is then rethrown.
                    try {
                        CrashReporter.writeCrashLog(app, "native init failed", t);
                    } catch (Throwable t2) {
                        app.initLatch.countDown();
                        throw t2;
                    }
                    app.initLatch.countDown();
                    return;
                }
                try {
                    // The EPG update runs only after native init succeeds, and its failures do not
                    // block releasing the latch.
                    EpgManager.startUpdate(app, true);
                } catch (Throwable ignored) {
                }
                app.initLatch.countDown();
                break;
        }
    }
}
