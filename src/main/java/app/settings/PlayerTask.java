/*
 * A single Runnable type carries many small PlayerActivity jobs, selected by taskId, which the
 * activity posts to its handler or executor. Several cases reschedule themselves on act.handler:
 * case 6 every 500 ms for the network speed readout, 10 every second for playback progress, 24
 * every 250 ms while pulling the task to the front, and the default case every 200 ms for the
 * splash countdown. The other cases run once: hiding controls and overlays, start-guard handling,
 * seeks and scrubbing, starting timeshift, reloading the channel list, splash and privacy steps,
 * and loading the config. Many return early when the activity is finishing.
 */
package app.settings;

import android.app.ActivityManager;
import android.content.Context;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;

import com.galnotor.live.App;
import com.galnotor.live.UiSettings;
import com.galnotor.live.MainTask;
import com.galnotor.live.player.PcdnSession;
import com.galnotor.live.plugin.PluginHost;
import com.galnotor.live.ui.PlayerActivity;

import app.tasks.ChannelGuard;
import app.tasks.ChannelCache;
import app.tasks.ConfigLoader;
import app.tasks.UiPoster;
import app.util.AppHelper;
import locale.Localizer;
import model.Channel;

import java.util.Locale;

public final class PlayerTask implements Runnable {
    public final int taskId;
    public final PlayerActivity activity;

    public PlayerTask(PlayerActivity activity, int taskId) {
        this.taskId = taskId;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (taskId) {
            case 0: {
                PlayerActivity act = activity;
                if (act.channelList != null) {
                    // Re-applies the list's current selection; before channelList exists this does
                    // nothing.
                    act.selectChannelAt(act.channelList.getSelectedItemPosition(), false, true);
                    return;
                }
                return;
            }
            case 1: {
                PlayerActivity act = activity;
                if (act.isFinishing()) {
                    return;
                }
                if (!act.isPanelShowing()) {
                    return;
                }
                act.refreshPanel();
                return;
            }
            case 2: {
                PlayerActivity act = activity;
                // Auto-hide is skipped while paused, while auto-hide is off, or while the panel or
                // settings dialog is showing, so controls stay up under an open menu.
                if (act.paused || !act.autoHideControls || act.isPanelShowing() || AppHelper.isSettingsShowing()) {
                    return;
                }
                if (act.controlsView != null) {
                    act.controlsView.setVisibility(View.GONE);
                }
                act.hideControls();
                act.hideOverlays();
                act.onOverlayChanged();
                // Focus is restored only when the activity has asked for it after hiding.
                if (act.restoreFocusOnHide) {
                    act.restoreFocus();
                    return;
                }
                return;
            }
            case 3: {
                activity.runDeferredStart();
                return;
            }
            case 4: {
                PlayerActivity act = activity;
                // Acts only while the start guard is armed, so a run arriving after the guard was
                // stopped does nothing.
                if (act.startGuardActive) {
                    act.stopStartGuard();
                    return;
                }
                return;
            }
            case 5: {
                PlayerActivity act = activity;
                if (act.startGuardActive) {
                    // Uses the same guard check as case 4, but treats the expiry as a stalled
                    // start instead of only stopping the guard.
                    act.handleStartStall(true);
                    return;
                }
                return;
            }
            case 6: {
                // 每 500ms 按接收字节数刷新网速
                PlayerActivity act = activity;
                // The loop ends here, before reposting, once loading is hidden or there is no
                // speed label.
                if (!act.loadingShown || act.speedText == null) {
                    return;
                }
                long now = SystemClock.elapsedRealtime();
                long traff = TrafficStats.getTotalRxBytes();
                long lastTraff = act.lastRxBytes;
                // The first sample only records a baseline. A counter that went backwards, or an
                // interval of zero, is skipped, so the rate is never negative and never divides by
                // zero.
                if (lastTraff > 0) {
                    long lastTime = act.lastRxTime;
                    if (lastTime > 0 && traff >= lastTraff && now > lastTime) {
                        // Example: 512000 bytes in 500 ms gives 512000*1000/500/1024 =
                        // 1000.00KB/s. Example: 2097152 bytes in 1000 ms gives 2048 KB/s, which is
                        // above 1023, so it is shown as 2.00MB/s.
                        double rate = (((traff - lastTraff) * 1000.0d) / (now - lastTime)) / 1024.0d;
                        String unit = "KB/s";
                        if (rate > 1023.0d) {
                            rate /= 1024.0d;
                            unit = "MB/s";
                        }
                        act.speedText.setText(String.format(Locale.US, "%.2f%s", rate, unit));
                    }
                }
                // The baseline is updated on every run, including runs that showed nothing, so the
                // next interval is measured from this sample.
                act.lastRxBytes = traff;
                act.lastRxTime = now;
                act.handler.postDelayed(act.speedUpdater, 500);
                return;
            }
            case 7: {
                PlayerActivity act = activity;
                if (act.hintView != null) {
                    act.hintView.setVisibility(View.GONE);
                }
                act.onOverlayChanged();
                return;
            }
            case 8: {
                PlayerActivity act = activity;
                if (act.sideBarShown && act.sideBar != null) {
                    // While the side bar holds focus it stays as it is. Otherwise any pending fade
                    // is cancelled and the bar dims to 0.55 alpha at once.
                    if (act.sideBar.hasFocus()) {
                        return;
                    }
                    act.handler.removeCallbacks(act.sideBarFadeTask);
                    act.sideBarFaded = true;
                    act.sideBar.animate().cancel();
                    act.sideBar.setAlpha(0.55f);
                    act.onOverlayChanged();
                    return;
                }
                return;
            }
            case 9: {
                PlayerActivity act = activity;
                if (act.isPanelShowing()) {
                    act.closePanel();
                    return;
                }
                return;
            }
            case 10: {
                PlayerActivity act = activity;
                if (act.controlsView != null && act.controlsView.getVisibility() == View.VISIBLE) {
                    act.refreshControls();
                } else {
                    act.refreshStatus();
                }
                PlayerActivity.tickPosition(act);
                act.updatePlayState();
                act.updateProgress();
                if (act.shouldUpdateSeekBar()) {
                    act.updateSeekBar();
                }
                if (act.controlsView != null && act.controlsView.getVisibility() == View.VISIBLE) {
                    act.updateTimeLabels();
                    act.updateProgramInfo();
                }
                // Reposts itself every second with no stop condition in this case; only removing
                // this runnable from act.handler ends the loop.
                act.handler.postDelayed(this, 1000);
                return;
            }
            case 11: {
                PlayerActivity act = activity;
                long pos = act.pendingSeekMs;
                // A pendingSeekMs below 0 means no seek is pending. The value is reset to -1 after
                // seeking, so the same position is not applied twice. The seek bar refreshes
                // either way.
                if (pos >= 0 && act.player != null) {
                    act.player.seekToMs(pos);
                    act.pendingSeekMs = -1L;
                }
                act.updateSeekBar();
                return;
            }
            case 12: {
                PlayerActivity act = activity;
                // The scrub ends when scrubbing is off, there is no player, or the player is set
                // to play; only a paused scrub just refreshes the seek bar.
                if (!act.scrubbing || act.player == null || act.player.playWhenReady()) {
                    act.finishScrub();
                    return;
                } else {
                    act.updateSeekBar();
                    return;
                }
            }
            case 13: {
                PlayerActivity act = activity;
                // A stored timeshift URL is preferred over the current play URL; with neither,
                // timeshift is exited.
                String play = act.timeshiftUrl;
                if (play == null) {
                    play = act.currentPlayUrl();
                }
                if (play == null) {
                    act.exitTimeshift();
                    return;
                }
                // The position and channel are captured now, so the asynchronous result gets the
                // values of this request even if they change in the meantime.
                long posSnap = act.timeshiftPositionMs;
                Channel chSnap = act.currentChannel;
                String codeSnap = chSnap != null ? String.valueOf(chSnap.channelCode) : "";
                String epg = chSnap != null ? chSnap.epgId : "";
                String catchupSnap = (chSnap == null || chSnap.catchupId == null) ? "" : chSnap.catchupId;

                // The incremented ticket goes to PcdnUrlResult along with the captured channel and
                // URL; each later run of this case issues a higher ticket.
                int ticket = ++act.timeshiftRequestId;
                act.showLoading();
                PcdnSession.prepareTimeshift(act, play, codeSnap, epg, catchupSnap, posSnap, new PcdnUrlResult(act, ticket, chSnap, play));
                return;
            }
            case 14: {
                PlayerActivity act = activity;
                if (act.canTogglePause() && act.player != null) {
                    // togglePause reports whether the player is now playing; paused is set to its
                    // opposite. This only happens when toggling is allowed and a player exists.
                    boolean playing = act.player.togglePause();
                    act.updatePlayState();
                    if (!playing) {
                        act.paused = true;
                    } else {
                        act.paused = false;
                    }
                    act.onPauseChanged();
                    return;
                }
                return;
            }
            case 15: {
                activity.exitTimeshift();
                return;
            }
            case 16: {
                PlayerActivity act = activity;
                if (act.isFinishing()) {
                    return;
                }
                // The list position is saved before the reload and restored afterwards, so
                // reloading the same group keeps the selection in place.
                int idx = ChannelCache.getPosition();
                ChannelCache.reload(ChannelCache.getGroupId());
                ChannelCache.moveTo(idx);
                // For external channels, the live channel object takes its name and EPG id from
                // the reloaded copy. An empty epgId falls back to the name: a copy named "News"
                // with no epgId gives epgId "News".
                if (act.currentChannel != null && ChannelGuard.isExternalChannel(act.currentChannel.channelId)) {
                    Channel proto = ChannelCache.findChannel(act.currentChannel.channelId);
                    if (proto != null) {
                        act.currentChannel.channelName = proto.channelName;
                        act.currentChannel.epgId = TextUtils.isEmpty(proto.epgId) ? proto.channelName : proto.epgId;
                    }
                }
                if (act.channelAdapter != null) {
                    act.channelAdapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            case 17: {
                PlayerActivity act = activity;
                // Debounces updates: each run drops the pending listUpdateTask and reposts it 220
                // ms out, so a burst of runs triggers it once, 220 ms after the last one.
                act.handler.removeCallbacks(act.listUpdateTask);
                act.handler.postDelayed(act.listUpdateTask, 220L);
                return;
            }
            case 18: {
                PlayerActivity act = activity;
                if (!act.isFinishing()) {
                    // Hands DeferredAction kind 4 to PlayerActivity.EXECUTOR, unless the activity
                    // is finishing.
                    PlayerActivity.EXECUTOR.execute(new DeferredAction(this, 4));
                    return;
                }
                return;
            }
            case 19: {
                PlayerActivity act = activity;
                if (act.isFinishing()) {
                    return;
                }
                // If privacy was already accepted, startup continues directly. On SDK 19 and
                // lower, the notice is shown with DeferredAction kind 5 as its continuation. Newer
                // SDKs go through requestPrivacyConsent.
                if (UiSettings.isPrivacyAccepted(act)) {
                    act.onPrivacyAccepted();
                } else if (Build.VERSION.SDK_INT <= 19) {
                    act.showPrivacyNotice(new DeferredAction(this, 5));
                } else {
                    PlayerActivity.requestPrivacyConsent(act);
                }
                return;
            }
            case 20: {
                PlayerActivity act = activity;
                if (act.isFinishing()) {
                    return;
                }
                if (act.channelAdapter != null) {
                    act.channelAdapter.notifyDataSetChanged();
                }
                if (act.currentChannel != null) {
                    act.bindChannelInfo(act.currentChannel);
                    return;
                }
                return;
            }
            case 21: {
                PlayerActivity act = activity;
                // The order of the checks matters: handleIntent runs only for a live activity, and
                // when it reports the intent handled, the list is not shown.
                if (act.isFinishing() || act.handleIntent(act.getIntent()) || !act.showListOnStart) {
                    return;
                }
                act.showChannelList();
                return;
            }
            case 22: {
                activity.refreshChannelData();
                return;
            }
            case 23: {
                activity.runPeriodicCheck();
                return;
            }
            case 24: {
                // 失去焦点时把任务切回前台,最多重试 3 次
                PlayerActivity act = activity;
                if (act.keepInFront) {
                    // Each run uses one attempt, so at most three moves are made, 250 ms apart.
                    // Retrying stops once the window has focus, another screen is showing, or
                    // frontRetryCount reaches 3.
                    if (!act.isFinishing() && !act.hasWindowFocus() && !AppHelper.isSettingsShowing() && !AppHelper.isEmptyHomeShowing() && !act.isExternalScreenShown() && act.frontRetryCount < 3) {
                        act.frontRetryCount++;
                        try {
                            ActivityManager am = (ActivityManager) act.getSystemService(Context.ACTIVITY_SERVICE);
                            if (am != null) {
                                am.moveTaskToFront(act.getTaskId(), 0);
                            }
                        } catch (Throwable ignored) {
                        }
                        act.handler.postDelayed(this, 250);
                        return;
                    }
                    return;
                }
                return;
            }
            case 25: {
                PlayerActivity act = activity;
                // Leaves the splash when there is no App instance, when initLatch has counted down
                // to zero, or when the wait was skipped. Otherwise it shows the init message and
                // checks again in 2 s through initWaitTask.
                if (App.instance == null || App.instance.initLatch.getCount() == 0 || act.initWaitSkipped) {
                    act.proceedFromSplash();
                } else {
                    act.setSplashMessage(Localizer.getString("splash.init", "Initializing — this may take a moment…", "初始化中，可能会花费一些时间…"));
                    act.handler.postDelayed(act.initWaitTask, 2000);
                }
                return;
            }
            case 26: {
                PlayerActivity act = activity;
                if (App.instance == null || App.instance.initLatch.getCount() == 0 || act.initWaitSkipped) {
                    // Uses the same wait as case 25, but sets forceEnter before leaving the splash
                    // and polls through forcedInitWaitTask.
                    act.forceEnter = true;
                    act.proceedFromSplash();
                } else {
                    act.setSplashMessage(Localizer.getString("splash.init", "Initializing — this may take a moment…", "初始化中，可能会花费一些时间…"));
                    act.handler.postDelayed(act.forcedInitWaitTask, 2000);
                }
                return;
            }
            case 27: {
                PlayerActivity act = activity;
                if (act.isFinishing()) {
                    return;
                }
                String entryUrl = UiSettings.buildConfigEntryUrl(act);
                // With an entry URL, the config is fetched on a new "ms-config" thread, and
                // PlayerCallback kind 5 receives its progress and result.
                if (!entryUrl.isEmpty()) {
                    PlayerCallback cbDirect = new PlayerCallback(act, 5);
                    UiPoster.loading = false;
                    // 重新挂上监听并启动 20 秒超时
                    synchronized (UiPoster.class) {
                        UiPoster.scheduled = false;
                        UiPoster.pendingListener = cbDirect;
                        Handler posterHandler = UiPoster.mainHandler;
                        MainTask timeout = UiPoster.fallbackTask;
                        posterHandler.removeCallbacks(timeout);
                        posterHandler.postDelayed(timeout, 20000L);
                    }
                    UiPoster.notifyListener(cbDirect, Localizer.getString("splash.connect", "Connecting to server…", "正在连接服务器…"));
                    new Thread(new ConfigLoader(entryUrl, cbDirect), "ms-config").start();
                    return;
                }
                // With no entry URL, bootstrap runs with no server settings and continues through
                // DeferredAction kind 6.
                activity.setSplashMessage(Localizer.getString("splash.emptyBoot", "No server yet.", "未配置服务器"));
                PluginHost.bootstrap(App.instance, null, null, 0, null, null, new DeferredAction(this, 6));
                return;
            }
            case 28: {
                PlayerActivity act = activity;
                if (act.slidePanel == null) {
                    return;
                }
                // At an offset of 0 or less, the panel is shown through slidePanelShowTask.
                // Otherwise it is reset to transparent at x 0, made visible, and relaid out, and
                // slidePanelAnimateTask is posted to the panel's queue.
                if (act.slidePanelOffset() <= 0.0f) {
                    act.slidePanel.post(act.slidePanelShowTask);
                    return;
                }
                act.slidePanel.animate().cancel();
                act.slidePanel.setTranslationX(0.0f);
                act.slidePanel.setAlpha(0.0f);
                act.slidePanel.setVisibility(View.VISIBLE);
                act.slidePanel.requestLayout();
                act.onOverlayChanged();
                act.slidePanel.post(act.slidePanelAnimateTask);
                return;
            }
            // Every taskId not matched above runs the splash countdown here.
            default: {
                PlayerActivity act = activity;
                if (!act.isCountdownActive() || act.countdownText == null) {
                    return;
                }
                // The countdown shows whole seconds rounded up: 1200 ms left shows "2" and 200 ms
                // shows "1". At 0 or below, the text is hidden and the splash ends.
                long remaining = act.countdownEndTime - SystemClock.elapsedRealtime();
                if (remaining <= 0) {
                    act.countdownText.setVisibility(View.GONE);
                    act.proceedFromSplash();
                } else {
                    int sec = (int) Math.ceil(remaining / 1000.0d);
                    if (act.countdownText != null) {
                        act.countdownText.setText(String.valueOf(sec));
                        act.countdownText.invalidate();
                        act.onCountdownUpdated();
                    }
                    // Ticking every 200 ms makes the shown second change within 200 ms of each
                    // boundary.
                    act.handler.postDelayed(this, 200);
                }
                return;
            }
        }
    }
}
