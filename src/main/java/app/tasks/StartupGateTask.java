/*
 * Runnable that performs one of two startup steps chosen by kind, and skips either step once
 * AppState.stopped is set. Kind 0 marks the gate's data as loaded, asks it to finish, then posts a
 * MainTask(6) to the main handler through a ConditionalRunnable. Any other kind runs the player's
 * fallback on the listener's activity.
 */
package app.tasks;

import app.core.Activation;
import app.core.ConditionalRunnable;
import app.settings.PlayerCallback;
import com.galnotor.live.MainTask;
import com.galnotor.live.ui.PlayerActivity;

public final class StartupGateTask implements Runnable {
    public final int kind;
    public final StartupGate owner;

    public StartupGateTask(StartupGate owner, int kind) {
        this.kind = kind; this.owner = owner;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:  // mark data as loaded and try to finish startup
                if (AppState.stopped) break;
                // The flag is set and tryFinish called while holding the owner's monitor, so they
                // act as one step for any code locking the same gate.
                synchronized (owner) {
                    owner.dataLoaded = true;
                    owner.tryFinish();
                }
                MainTask finishTask = new MainTask(6);
                Activation.mainHandler.post(new ConditionalRunnable(0, finishTask));
                break;
            default:
                if (AppState.stopped) break;
                PlayerCallback callback = (PlayerCallback) owner.listener;
                PlayerActivity.runFallback(callback.activity);
                break;
        }
    }
}
