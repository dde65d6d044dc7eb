/*
 * Runs PluginHost.init on a worker thread. Whether init returns or throws, the task then marks
 * initialization finished and notifies PluginHost.
 */
package async;

import android.content.Context;

import com.galnotor.live.plugin.PluginHost;

public final class PluginInitTask implements Runnable {
    public final Context context;

    public final String appId;

    public final String appKey;

    public final String deviceId;

    public final String secret;

    public PluginInitTask(Context context, String appId, String appKey,
                          String deviceId, String secret) {
        this.context = context;
        this.appId = appId;
        this.appKey = appKey;
        this.deviceId = deviceId;
        this.secret = secret;
    }

    @Override
    public void run() {
        try {
            PluginHost.init(context, appId, appKey, deviceId, secret);
        } catch (Throwable ignore) {
        } finally {
            // Both flags change under PluginHost.lock, so code that reads them under the same lock
            // sees them change together. onInitFinished runs only after the lock is released.
            synchronized (PluginHost.lock) {
                PluginHost.initializing = false;
                PluginHost.initDone = true;
            }
            PluginHost.onInitFinished();
        }
    }
}
