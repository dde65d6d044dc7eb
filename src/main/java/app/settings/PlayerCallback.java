/*
 * Groups several player-page callbacks on one object. perform clears pendingTask and hides the
 * overlay. onSelect acts on a program pick, and run either records privacy acceptance (kind 3) or
 * restarts playback. startAfterCheck picks the next screen after a startup check, passing itself
 * to DeferredAction kind 7 when setup must wait. kind is read only by run.
 */
package app.settings;

import android.content.Context;
import android.view.View;

import app.core.AppSession;
import app.epg.Program;
import app.tasks.BootTarget;
import com.galnotor.live.UiSettings;
import com.galnotor.live.ui.PlayerActivity;
import locale.Localizer;
import model.Channel;

/**
 * 播放页的各种回调集合。
 */

public final class PlayerCallback implements ChoiceListener,
        Task,
        VoidAction,
        BootTarget {
    public final int kind;
    public final PlayerActivity activity;
    public PlayerCallback(PlayerActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    // Task
    @Override public void perform() {
        PlayerActivity a = activity;
        a.pendingTask = null;
        a.setOverlayVisible(false);
    }

    /**
     * Shows the no-config status unless a failure message is already visible. Opens main when the
     * check passed or a config entry URL exists; otherwise opens setup after 2000 ms (DeferredAction
     * kind 7).
     */
    public void startAfterCheck(boolean reachable) {
        PlayerActivity a = activity;
        if (a.isFinishing()) return;
        boolean hasFailStatus = a.statusView != null && a.statusView.getVisibility() == View.VISIBLE
                && a.statusView.getText() != null && a.statusView.getText().length() > 0;
        // A hidden, null or empty status text counts as no failure message, and -1 fills the
        // status placeholder.
        if (!hasFailStatus) a.showStatus(Localizer.getFormattedString("splash.noConfig", "No config (status=%d)", "未拉取到配置（status=%d）", -1));
        if (reachable) { a.openMain(); return; }
        String url = UiSettings.buildConfigEntryUrl(a);
        // Only an empty entry URL from a failed check reaches the delayed path.
        if (!url.isEmpty()) { a.openMain(); return; }
        a.handler.postDelayed(new DeferredAction(this, 7), 2000L);
    }

    @Override
    public void onSelect(Program item, boolean goLive) {
        PlayerActivity a = activity;
        Channel ch = a.currentChannel;
        if (ch == null) return;
        if (goLive) {
            Channel prev = a.previousChannel;
            // When the channel is the one already playing, pending work is cancelled and playback
            // restarts only if a zap was pending; otherwise the channel is switched.
            if (prev != null && prev.channelId == ch.channelId) {
                a.cancelPending();
                if (a.pendingZap) a.restartPlayback(true);
            } else {
                a.switchChannel(ch.channelId);
            }
        } else {
            Channel prev = a.previousChannel;
            // A replay starts at once only on the same channel and when the session allows it.
            // Otherwise the program is stored in pendingProgram before switchChannel runs.
            if (prev != null && prev.channelId == ch.channelId && AppSession.isChannelAllowed(prev)) {
                a.cancelPending();
                a.playChannel(a.currentSource(), item, false);
            } else {
                a.pendingProgram = item;
                a.switchChannel(ch.channelId);
            }
        }
    }

    @Override
    public void run() {
        switch (kind) {
            case 3: {
                PlayerActivity a = activity;
                // 6 is written under privacy_ver in the private ms_cfg preferences before the
                // activity is told; apply writes asynchronously.
                a.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE).edit().putLong("privacy_ver", 6L).apply();
                a.onPrivacyAccepted();
            }
            // Kind 3 returns here, so restartPlayback runs only for the other kinds.
            return;

            default: break;
        }
        activity.restartPlayback(false);
    }
}
