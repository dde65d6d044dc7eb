/*
 * JobScheduler helpers for the wake job. arm replaces any job with the same id by one that runs
 * WakeJob after at least delayMs, whenever any network is up, and that persists across reboots.
 * netFingerprint builds a string from the active network and its interface name, returning "" when
 * neither can be found.
 */
package com.galnotor.live;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

public final class WakeApi21 {
    private WakeApi21() {
    }

    public static void arm(Context ctx, int jobId, long delayMs) {
        JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (js == null)
            return;
        // Cancelling first means repeated arm calls leave one pending job per id, with the newest
        // delay.
        js.cancel(jobId);
        js.schedule(new JobInfo.Builder(jobId, new ComponentName(ctx, WakeJob.class))
                .setPersisted(true)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(delayMs)
                .build());
    }

    public static String netFingerprint(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return "";
        Network net = null;
        if (Build.VERSION.SDK_INT >= 23) {
            net = cm.getActiveNetwork();
        } else {
            // getActiveNetwork is API 23; before it the active network is the connected one of the
            // active network's type.
            NetworkInfo active = cm.getActiveNetworkInfo();
            // With no active network info, the loop runs over an empty array and net stays null,
            // so "" is returned.
            for (Network n : active == null ? new Network[0] : cm.getAllNetworks()) {
                NetworkInfo info = cm.getNetworkInfo(n);
                if (info != null && info.isConnected() && info.getType() == active.getType()) {
                    net = n;
                    break;
                }
            }
        }
        if (net == null)
            return "";
        LinkProperties lp = cm.getLinkProperties(net);
        // The result is the network's string form, a "|", then the interface name or "" when link
        // properties are missing.
        return net + "|" + (lp == null ? "" : lp.getInterfaceName());
    }
}
