/*
 * Passes LivePlayEngine callbacks through to PlayerActivity state. Beginning play stores the URL,
 * clears the retry and playback-guard flags, and arms a 15-second start guard when loading is
 * already shown (otherwise it only shows loading). It then hands the URL to the player. Giving up
 * stops the guard, idles the player, stops PCDN, and arms the activity's NetworkWatcher with
 * PlayerCallback kind 1. The watcher listens through a reflective register call or the
 * connectivity broadcast, with a 20-second timeout. The other callbacks forward to activity
 * methods or toggle the guard and loading view.
 */
package app.settings;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;

import com.galnotor.live.player.LivePlayEngine;
import com.galnotor.live.player.PcdnSession;
import com.galnotor.live.ui.PlayerActivity;

import app.plugin.ConnectivityReceiver;
import app.plugin.DimenUtil;
import app.plugin.NetworkWatcher;
import app.plugin.NetworkWatcherTask;
import model.Channel;

public final class PlayerHost implements LivePlayEngine.Host {
    public final PlayerActivity activity;
    public PlayerHost(PlayerActivity activity) { this.activity = activity; }

    @Override
    public final void onBeginPlay(String url) {
        activity.playingUrl = url;
        activity.retryPending = false;
        PlayerActivity.setPlaybackGuardActive(activity, false);
        // 起播保护:15 秒后触发 startGuardTask
        if (activity.loadingShown) {
            activity.startGuardActive = true;
            // Removing before posting leaves a single pending startGuardTask, so repeated begins
            // restart the 15 s window rather than stacking several guards.
            activity.handler.removeCallbacks(activity.startGuardTask);
            activity.handler.postDelayed(activity.startGuardTask, 15000L);
        } else {
            activity.showLoading();
        }
        if (activity.player != null) activity.player.play(url);
        activity.onPlayStarted();
    }

    @Override
    public final void onGiveUpPlay() {
        activity.stopStartGuard();
        PlayerActivity.setPlaybackGuardActive(activity, true);
        if (activity.player != null) activity.player.idle();
        PcdnSession.stopFully();
        PlayerCallback startProbe = new PlayerCallback(activity, 1);
        NetworkWatcher watcher = activity.networkWatcher;
        // The watcher is stopped first, so any earlier registration is released before its
        // context, callback and active flag are overwritten.
        watcher.stop();
        Context context = watcher.context = activity.getApplicationContext();
        watcher.callback = startProbe;
        watcher.active = true;
        // 监听网络变化:先通过反射调用 register,拿不到结果时改用连接变化广播
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // If the reflective lookup or invoke fails, networkCallback is set to null. On SDK
            // levels below 21 this whole step is skipped.
            if (cm != null && Build.VERSION.SDK_INT >= 21) {
                NetworkWatcherTask task = new NetworkWatcherTask(watcher, 2);
                Object registration = null;
                try {
                    registration = DimenUtil.class.getMethod("register", ConnectivityManager.class, Runnable.class)
                            .invoke(null, cm, task);
                } catch (Throwable ignored) {
                }
                watcher.networkCallback = registration;
            }
            // The broadcast receiver is registered only when no callback object is stored, so the
            // reflective path takes precedence.
            if (watcher.networkCallback == null && cm != null) {
                ConnectivityReceiver receiver = watcher.receiver = new ConnectivityReceiver(watcher);
                watcher.context.registerReceiver(receiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
            }
        } catch (Throwable ignored) {
        }
        // The timeout is posted even when both registrations failed or threw, so timeoutTask still
        // runs after 20 s.
        watcher.handler.postDelayed(watcher.timeoutTask, 20000L);
    }

    @Override
    public final void onSwitchChannel(int channel) {
        activity.switchToChannel(channel);
    }

    @Override
    public final void onReplayCurrent() {
        activity.restartPlayback(false);
    }

    @Override
    public final void onStopForZap() {
        if (activity.player != null) activity.player.stop();
        activity.playingUrl = null;
    }

    @Override
    public final void onRecoveryRetry() {
        PlayerActivity.setPlaybackGuardActive(activity, false);
        activity.showLoading();
    }

    @Override
    public final void onResolveStart() {
        PlayerActivity.setPlaybackGuardActive(activity, false);
        activity.showLoading();
    }

    @Override
    public final void onChannelForPlay(Channel ch) {
        // 仅当仍是同一频道时替换当前频道对象
        if (ch != null && activity.currentChannel != null && activity.currentChannel.channelId == ch.channelId) activity.currentChannel = ch;
    }

    @Override
    public final boolean isPlayerPlaying() {
        return activity.player != null && activity.player.isPlaying();
    }
}
