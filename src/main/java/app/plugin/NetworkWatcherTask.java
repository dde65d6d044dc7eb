package app.plugin;

import app.settings.VoidAction;

/**
 * Kind 2: a network became available (any thread) - hands over to the main thread. Other kinds
 * (the watcher's timeout task): stop watching and run the callback, once.
 */
public final class NetworkWatcherTask implements Runnable {
    public final NetworkWatcher watcher;
    public final int kind;

    public NetworkWatcherTask(NetworkWatcher watcher, int kind) {
        this.watcher = watcher;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 2) {
            watcher.handler.post(watcher.timeoutTask);
            return;
        }
        if (!watcher.active) return;
        VoidAction callback = watcher.callback;
        watcher.stop();
        if (callback != null) callback.run();
    }
}
