package app.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Fallback for NetworkWatcher: a runtime CONNECTIVITY_CHANGE receiver that fires the watcher
 * once a network is connected.
 */
public final class ConnectivityReceiver extends BroadcastReceiver {
    public final NetworkWatcher watcher;

    public ConnectivityReceiver(NetworkWatcher watcher) {
        this.watcher = watcher;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onReceive(Context context, Intent intent) {
        if (!watcher.active) return;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
            if (info != null && info.isConnected()) {
                watcher.handler.post(watcher.timeoutTask);
            }
        } catch (Throwable ignored) {
        }
    }
}
