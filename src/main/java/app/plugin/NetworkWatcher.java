package app.plugin;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import app.settings.VoidAction;

/**
 * Waits for connectivity after playback gave up, then runs the callback once on the main thread:
 * when a network comes up, or when the timeout posted by the owner fires.
 */
public final class NetworkWatcher {
    public final Handler handler = new Handler(Looper.getMainLooper());

    /** Runs the callback once (also posted when the network returns). */
    public final Runnable timeoutTask = new NetworkWatcherTask(this, 1);

    public Context context;
    public VoidAction callback;
    public boolean active;

    /** The registered ConnectivityManager.NetworkCallback, or null. */
    public Object networkCallback;

    /** The CONNECTIVITY_CHANGE receiver used when no callback could be registered, or null. */
    public ConnectivityReceiver receiver;

    /** Unregisters everything and drops the pending timeout; safe to call when idle. */
    public void stop() {
        active = false;
        handler.removeCallbacks(timeoutTask);
        Context ctx = context;
        Object cb = networkCallback;
        networkCallback = null;
        if (cb != null && ctx != null) {
            try {
                ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) cm.unregisterNetworkCallback((ConnectivityManager.NetworkCallback) cb);
            } catch (Throwable ignored) {
            }
        }
        ConnectivityReceiver r = receiver;
        receiver = null;
        if (r != null && ctx != null) {
            try {
                ctx.unregisterReceiver(r);
            } catch (Throwable ignored) {
            }
        }
    }
}
