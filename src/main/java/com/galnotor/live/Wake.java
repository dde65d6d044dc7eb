package com.galnotor.live;

import android.app.job.JobService;
import android.content.Context;

import app.plugin.CrashReporter;

import com.galnotor.live.pcdn.Pcdn;

/**
 * Keep-alive job: armed at every start as a persisted JobScheduler job (it survives reboots). Each
 * run tells the P2P engine when the network changed, starts the player after a boot when auto
 * start ("app_start") is on, and re-arms itself.
 */
public final class Wake {
    private static final int JOB_ID = 7301;

    /** The first run follows the start closely, so a start at boot is caught. */
    private static final long FIRST_DELAY_MS = 3000L;

    /** Later runs keep the persisted job alive for the next boot. */
    private static final long REARM_DELAY_MS = 15L * 60L * 1000L;

    private static volatile String lastNetwork;

    private Wake() {
    }

    public static void arm(Context context) {
        try {
            WakeApi21.arm(context.getApplicationContext(), JOB_ID, FIRST_DELAY_MS);
        } catch (Throwable t) {
            CrashReporter.report(context, "wake-arm", t);
        }
    }

    public static void onJob(JobService service) {
        Context app = service.getApplicationContext();
        PlaybackLauncher.appContext = app;
        String network = WakeApi21.netFingerprint(app);
        String previous = lastNetwork;
        lastNetwork = network;
        if (previous != null && !previous.equals(network)) {
            Pcdn.onNetworkChanged();
        }
        // MainTask 0 launches only inside the boot window and while nothing is in front, then
        // keeps retrying through PlaybackLauncher.launchRetryTask.
        if (UiSettings.isAppStarted(app)) {
            PlaybackLauncher.mainHandler.removeCallbacks(PlaybackLauncher.launchTask);
            PlaybackLauncher.mainHandler.post(PlaybackLauncher.launchTask);
        }
        try {
            WakeApi21.arm(app, JOB_ID, REARM_DELAY_MS);
        } catch (Throwable t) {
            CrashReporter.report(app, "wake-rearm", t);
        }
    }
}
