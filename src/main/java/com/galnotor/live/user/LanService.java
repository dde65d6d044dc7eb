package com.galnotor.live.user;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.galnotor.live.App;
import com.galnotor.live.StartupTask;

/**
 * Keeps the process, and with it the LAN server, running while the app is in the background.
 * Clear data stops it.
 */
public final class LanService extends Service {

    public static void launch(Context context) {
        try {
            context.startService(new Intent(context, LanService.class));
        } catch (Throwable ignored) {
            // Background start limits (API 26+) refuse it; the server still runs with the app.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restarted process gets the server back here.
        if (LanServerState.getHttpPort() <= 0 && getApplication() instanceof App) {
            new Thread(new StartupTask((App) getApplication(), 1), "lan-httpd").start();
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
