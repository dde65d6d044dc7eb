/*
 * Runs one of three follow-up steps chosen by taskId, using payload and flag: resuming boot on a
 * BootTarget, finishing an EPG update, or going on with playback once the decoder library is
 * present. Case 1 clears EpgManager.loading and notifies listeners in its finally block, even when
 * updateEpg throws. Case 0 returns early while UiPoster.loading is set, and the decoder branch
 * returns early when the player activity is finishing.
 */
package app.tasks;

import android.content.Context;
import android.view.View;

import com.galnotor.live.pcdn.Pcdn;
import com.galnotor.live.ui.PlayerActivity;

import app.core.AppSession;
import app.epg.EpgManager;
import app.settings.UiTask;
import locale.Localizer;

/**
 * Deferred startup steps carrying one boolean flag; {@code taskId} selects the step.
 */
public final class DeferredTask implements Runnable {

    /**
     * Selects the branch in run(): 0 and 1 pick fixed steps, and every other value falls to the
     * decoder-library branch.
     */
    public final int taskId;
    public final Object payload;
    public final boolean flag;

    public DeferredTask(Object payload, boolean flag, int taskId) {
        this.taskId = taskId;
        this.payload = payload;
        this.flag = flag;
    }

    @Override
    public void run() {
        switch (taskId) {
            case 0:
                if (UiPoster.loading) return;
                ((BootTarget) payload).startAfterCheck(flag);
                return;
            case 1:
                try {
                    EpgManager.updateEpg((Context) payload, flag);
                } catch (Throwable t) {
                    // A failed update sets state 3 only when no channels are counted, so a failure
                    // with channels present leaves state unchanged; the check runs under
                    // EpgManager.lock.
                    synchronized (EpgManager.lock) {
                        if (EpgManager.channelCount <= 0) EpgManager.state = 3;
                    }
                } finally {
                    EpgManager.loading = false;
                    EpgManager.flushListeners();
                }
                return;
            default: {
                // continue once the decoder library is available, otherwise show the failure
                UiTask task = (UiTask) payload;
                if (((PlayerActivity) task.target).isFinishing()) return;
                // Playback goes on only when flag is true and Pcdn reports the library; either one
                // failing takes the error path.
                if (flag && Pcdn.available()) {
                    ((Runnable) task.payload).run();
                } else {
                    final PlayerActivity activity = (PlayerActivity) task.target;
                    activity.isLoadingLibrary = true;
                    activity.stopBufferingTimeout();
                    View badge = activity.dvbBadge;
                    if (badge != null) badge.setVisibility(View.GONE);
                    // A throw from the status text or the error dialog is swallowed, so run()
                    // still returns normally.
                    try {
                        activity.showStatus(Localizer.getString("abi.loadFailStatus", "Decoder library failed to load.",
                                "解码库加载失败"));
                        AppSession.showDecoderLoadError(activity, Pcdn.loadError());
                    } catch (Throwable ignored) {
                    }
                }
                return;
            }
        }
    }
}
