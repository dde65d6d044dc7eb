/*
 * Holds process-wide launch state and opens the player screen from an application context.
 * rememberAppStart saves a start flag in the "ms_cfg" preferences and, on API 29 and up, sends the
 * user to the overlay permission screen when that permission is missing. launchPlayer needs
 * appContext to be assigned first. Any failure, including a null context, clears launchPending and
 * returns false. inStartupWindow reports whether the device has been up for at most three minutes,
 * or whether the bypass flag is set.
 */
package com.galnotor.live;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.galnotor.live.ui.PlayerActivity;

public abstract class PlaybackLauncher {
    public static final long[] retryDelaysMs = new long[]{8000L, 14000L, 20000L};
    /**
     * Compared against SystemClock.elapsedRealtime, which counts from boot, so 180000 ms covers
     * the first three minutes after the device starts.
     */
    private static final long STARTUP_WINDOW_MS = 180000L;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static Context appContext;
    public static final MainTask launchTask = new MainTask(0);
    public static final MainTask launchRetryTask = new MainTask(1);
    public static volatile boolean startupBypass;
    public static int retryCount = 0;
    public static volatile boolean launchPending;

    /**
     * The flag is written with apply() before the permission check, so it is kept even when no
     * settings screen can be opened.
     */
    public static void rememberAppStart(Activity activity, boolean enabled) {
        activity.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE).edit().putBoolean("app_start", enabled).apply();
        if (!enabled) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 29) {
            try {
                if (!Settings.canDrawOverlays(activity)) {
                    try {
                        // If the package-specific intent cannot be started, the generic overlay
                        // settings screen is tried instead; a failure there is swallowed by the
                        // outer catch.
                        activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName())));
                    } catch (Throwable e) {
                        activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
                    }
                }
            } catch (Throwable ignored) {
            }
        }
    }

    public static boolean launchPlayer() {
        try {
            Context ctx = appContext;
            Intent it = new Intent(ctx, PlayerActivity.class);
            // NEW_TASK is required because appContext is not an Activity.
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            ctx.startActivity(it);
            return true;
        } catch (Throwable t) {
            launchPending = false;
            return false;
        }
    }

    public static boolean inStartupWindow() {
        return startupBypass || SystemClock.elapsedRealtime() <= STARTUP_WINDOW_MS;
    }
}
