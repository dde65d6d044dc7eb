/*
 * Fires startup completion once both the UI and the data are ready. markUiReady sets its flag
 * under the instance lock and calls tryFinish. tryFinish does nothing until dataLoaded is also
 * set, then marks fired, notifies the plugin host, posts a ready message, and schedules the gate
 * task once through UiPoster.
 */
package app.tasks;

import com.galnotor.live.plugin.PluginHost;
import locale.Localizer;

public final class StartupGate {
    public boolean dataLoaded;
    public boolean fired;
    public final BootTarget listener;
    public boolean uiReady;

    public StartupGate(BootTarget bootTarget) {
        this.listener = bootTarget;
    }

    public final synchronized void markUiReady() {
        this.uiReady = true;
        tryFinish();
    }

    public final void tryFinish() {
        if (this.fired || !this.uiReady || !this.dataLoaded) {
            return;
        }
        this.fired = true;
        PluginHost.onStartupReady();
        UiPoster.notifyListener(this.listener, Localizer.getString("splash.ready", "Ready", "准备播放…"));
        UiPoster.postOnce(new StartupGateTask(this, 1));
    }
}
