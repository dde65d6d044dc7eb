/*
 * Delays a wrapped runnable until a condition holds, with the mode choosing the condition: 0 waits
 * for activation, 1 for the EPG database, 2 for the guide and 3 for the plugin scan; any other
 * mode runs it at once. Each check-and-queue step runs under the lock of the subsystem that owns
 * the waiter list. When ready, the runnable runs on the calling thread outside that lock;
 * otherwise it is added once, and modes 0 and 3 also start the work that will release it.
 */
package app.core;

import com.galnotor.live.App;
import com.galnotor.live.plugin.PluginHost;

import app.epg.EpgCache;
import app.epg.EpgManager;

public final class ConditionalRunnable implements Runnable {
    public final int mode;
    public final Runnable runnable;

    public ConditionalRunnable(int mode, Runnable runnable) {
        this.mode = mode;
        this.runnable = runnable;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:

                queueUntilActivated();
                return;
            case 1:

                queueUntilEpgDatabaseOpen();
                return;
            case 2:

                queueUntilGuideReady();
                return;
            case 3:

                boolean ready;
                boolean shouldScan = false;
                synchronized (PluginHost.lock) {
                    // Ready means no scan is running and plugins are loaded or a scan has
                    // finished.
                    ready = !PluginHost.scanning && (PluginHost.loaded || PluginHost.scanned);
                    if (!ready) {
                        if (!PluginHost.waiters.contains(this.runnable)) {
                            PluginHost.waiters.add(this.runnable);
                        }
                        // A scan starts only if none is running; it starts after the lock is
                        // released, so the lock is not held during the scan.
                        shouldScan = !PluginHost.scanning;
                    }
                }
                if (ready) {
                    this.runnable.run();
                } else if (shouldScan) {
                    PluginHost.scan(App.instance);
                }
                return;
            default:

                // Any mode other than 0 to 3 runs the runnable directly and ignores anything it
                // throws.
                try {
                    this.runnable.run();
                    return;
                } catch (Throwable execErr) {
                    return;
                }
        }
    }

    private void queueUntilGuideReady() {
        boolean ready;
        // Readiness is checked under the lock the listeners are drained under, so a listener is
        // never added after the drain.
        synchronized (EpgManager.lock) {
            ready = EpgManager.isReady();
            if (!ready && !EpgManager.listeners.contains(this.runnable)) {
                EpgManager.listeners.add(this.runnable);
            }
        }
        if (ready) {
            this.runnable.run();
        }
    }

    private void queueUntilEpgDatabaseOpen() {
        boolean open;
        // The database is checked under the lock the callbacks are drained under, so a callback
        // is never added after the drain.
        synchronized (EpgCache.queueLock) {
            open = EpgCache.isDatabaseOpen();
            if (!open && !EpgCache.callbacks.contains(this.runnable)) {
                EpgCache.callbacks.add(this.runnable);
            }
        }
        if (open) {
            this.runnable.run();
        }
    }

    private void queueUntilActivated() {
        // The fast path reads the volatile state without the lock; otherwise the runnable is
        // queued, and startActivation returns early if a run is already going.
        if (Activation.state == 3) {
            this.runnable.run();
            return;
        }
        synchronized (Activation.lock) {
            if (!Activation.pending.contains(this.runnable)) {
                Activation.pending.add(this.runnable);
            }
        }
        Activation.startActivation();
    }
}
