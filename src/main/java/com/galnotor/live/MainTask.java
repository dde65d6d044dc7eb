/*
 * Runnable that bundles many small jobs, with kind choosing which one runs. Kinds 0 and 1 drive
 * the player launch retry chain through PlaybackLauncher's shared retryCount and delay table. Kind
 * 2 polls device activation with backoff and posts kind 3, which drains Activation.pending. Kind
 * 18 drains the plugin install queue and posts kind 19 to hide progress. The remaining kinds
 * refresh PlayerActivity state, dismiss overlays or restart the process. All shared state lives in
 * static fields of other classes; the code guards it with Activation.lock,
 * PluginInstaller.taskQueue or UiPoster.class where it takes them.
 */
package com.galnotor.live;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import app.core.Activation;
import app.core.AppSession;
import app.plugin.Logs;
import app.plugin.PluginInstaller;
import app.plugin.ProbeHint;
import app.plugin.StorageUtil;
import app.tasks.BootTarget;
import app.tasks.CategoryRules;
import app.tasks.ChannelCache;
import app.tasks.ChannelGuard;
import app.tasks.ChannelLoader;
import app.tasks.GeoLocator;
import app.tasks.PlaylistListener;
import app.tasks.PlaylistLoader;
import app.tasks.TvbusAttachTask;
import app.tasks.UiPoster;
import app.settings.SettingsPanel;
import app.settings.DialogManager;
import app.util.AppHelper;

import com.galnotor.live.pcdn.Pcdn;
import com.galnotor.live.player.MsPlayer;
import com.galnotor.live.ui.PlayerActivity;

import java.lang.ref.Reference;
import java.util.ArrayDeque;
import java.util.ArrayList;

import model.Category;
import model.Channel;
import model.PluginEntry;

public final class MainTask implements Runnable {
    /**
     * Selects the switch case in run(); a value with no case makes run() do nothing.
     */
    public final int kind;

    public MainTask(int kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                // First launch attempt, made only in the startup window with nothing in the
                // foreground. On success it resets retries and replaces any queued launchRetryTask,
                // so only one retry chain runs.
                if (PlaybackLauncher.inStartupWindow() && !App.isForeground()) {
                    if (!PlaybackLauncher.launchPlayer()) {
                        return;
                    }
                    PlaybackLauncher.retryCount = 0;
                    Handler h = PlaybackLauncher.mainHandler;
                    h.removeCallbacks(PlaybackLauncher.launchRetryTask);
                    h.postDelayed(PlaybackLauncher.launchRetryTask, PlaybackLauncher.retryDelaysMs[0]);
                }
                break;
            case 1:
                // A retry counts as done when the app is already in the foreground or the launch
                // succeeds. Each pass schedules the next delay until retryCount reaches the table
                // length. Example: with three delays, passes post delays[1] and delays[2], and the
                // third pass stops.
                if (PlaybackLauncher.inStartupWindow() &&
                        (App.isForeground() || PlaybackLauncher.launchPlayer())) {
                    PlaybackLauncher.retryCount = PlaybackLauncher.retryCount + 1;
                    if (PlaybackLauncher.retryCount < PlaybackLauncher.retryDelaysMs.length) {
                        PlaybackLauncher.mainHandler.postDelayed(
                                PlaybackLauncher.launchRetryTask,
                                PlaybackLauncher.retryDelaysMs[PlaybackLauncher.retryCount]);
                    }
                }
                break;
            case 2:
                pollActivation();
                break;
            case 3:
                flushCallbacks();
                break;
            case 4:
                try {
                    AppSession.refreshAuth();
                } catch (Throwable ignored) {
                }
                break;
            case 5:
                dispatchBoot();
                break;
            case 6:
                // Attaching happens on a new thread so this case returns at once.
                Thread thread = new Thread(new TvbusAttachTask(this, 1), "tvbus-attach");
                thread.start();
                break;
            case 7: {
                // The pending task is read into a local first, so a concurrent reassignment cannot
                // turn it null between the check and the run.
                Runnable pending = ChannelLoader.pendingTask;
                if (pending != null) {
                    try {
                        pending.run();
                    } catch (Throwable ignored) {
                    }
                }
                break;
            }
            case 8: {
                PlaylistListener listener = PlaylistLoader.listener;
                if (listener != null) {
                    PlayerActivity pa = (PlayerActivity) listener;
                    // fromWelcome is captured before reloading, because a successful reload may
                    // leave a channel list for which the welcome screen must now be hidden.
                    boolean fromWelcome = pa.showingWelcome || pa.currentChannel == null;
                    pa.reloadCategories(App.instance);
                    if (pa.categoryAdapter != null)
                        pa.categoryAdapter.notifyDataSetChanged();
                    // The previous selection is kept by category id, not by index, because
                    // reloading can reorder categories. With no match, or an out-of-range old
                    // index (id 0L), index 0 is chosen.
                    long prevSel = (pa.selectedCategory >= 0 && pa.selectedCategory < pa.categories.size())
                            ? ((Category) pa.categories.get(pa.selectedCategory)).categoryId
                            : 0L;
                    int ch = 0;
                    for (int i = 0; i < pa.categories.size(); i++) {
                        if (((Category) pa.categories.get(i)).categoryId == prevSel) {
                            ch = i;
                            break;
                        }
                    }
                    // selectedCategory is reset to -1 only after prevSel has been read from it.
                    pa.selectedCategory = -1;
                    pa.selectCategory(ch);
                    if (!PlayerActivity.isHomeEmpty()) {
                        AppHelper.dismissEmptyHomeDialog();
                    }
                    pa.refreshChannelList();
                    if (!PlayerActivity.isHomeEmpty() && fromWelcome) {
                        pa.hideWelcome();
                        pa.playDefaultChannel(false);
                    }
                }
                break;
            }
            case 9:
                // Kinds 9, 12 and 19 hide progress only when progressLevel is at most 10, 25 or 20
                // respectively.
                if (StorageUtil.progressLevel <= 10) {
                    StorageUtil.hideProgress();
                }
                break;
            case 10:
                DialogManager.clearChoiceOverlay();
                break;
            case 11: {
                Context ctx = App.instance;
                if (ctx != null) {
                    try {
                        Intent i = new Intent(ctx, PlayerActivity.class);
                        i.putExtra("reboot", true);
                        // NEW_TASK is needed because the Application context is used for
                        // startActivity; CLEAR_TOP brings an existing PlayerActivity to the top
                        // with the reboot extra.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        ctx.startActivity(i);
                    } catch (Throwable ignored) {
                    }
                }
                break;
            }
            case 12:
                if (StorageUtil.progressLevel <= 25) {
                    StorageUtil.hideProgress();
                }
                break;
            case 13:
                if (com.galnotor.live.user.AppHolder.playbackTarget != null) {
                    AppHelper.dismissEmptyHomeDialog();
                }
                break;
            case 14: {
                com.galnotor.live.user.PlaybackTarget pt = com.galnotor.live.user.AppHolder.playbackTarget;
                if (pt != null) {
                    PlayerActivity pa = (PlayerActivity) pt;
                    SettingsPanel panel = AppHelper.settingsController;
                    if (panel != null && panel.isShowing()) {
                        panel.dismiss();
                    }
                    pa.restartWelcome();
                }
                break;
            }
            case 15: {
                com.galnotor.live.user.ControlTarget ct = com.galnotor.live.user.RemoteControl.controlTarget;
                if (ct != null) {
                    PlayerActivity pa = (PlayerActivity) ct;
                    SettingsPanel panel = AppHelper.settingsController;
                    if (panel != null && panel.isShowing()) {
                        panel.refresh();
                    }
                    pa.reloadSettings();
                    // A dirty config forces a full player rebuild and clears the flag; otherwise
                    // the current player only reapplies its settings.
                    if (!com.galnotor.live.user.ApiHandler.configDirty) {
                        MsPlayer player = pa.player;
                        if (player != null)
                            player.applySettings();
                    } else {
                        com.galnotor.live.user.ApiHandler.configDirty = false;
                        pa.recreatePlayer();
                    }
                    pa.updateOverlays();
                    if (UiSettings.isHideBuiltin(pa)) {
                        Channel cur = pa.currentChannel;
                        if (cur != null) {
                            long id = cur.channelId;
                            // Only a built-in channel is replaced: id -90001 and external channels
                            // keep playing when built-ins are hidden.
                            if (id != -90001L && !ChannelGuard.isExternalChannel(id)) {
                                if (ChannelCache.getListSize() > 0) {
                                    pa.playDefaultChannel(true);
                                    // break leaves the whole switch, so refreshChannelList is
                                    // skipped when a default channel starts; with an empty list,
                                    // playback stops and the current channel is cleared instead.
                                    break;
                                }
                                MsPlayer p = pa.player;
                                if (p != null)
                                    p.stop();
                                pa.currentChannel = null;
                            }
                        }
                    }
                    pa.refreshChannelList();
                }
                break;
            }
            case 16: {
                // Any scheduled hide task is removed and the hint is hidden now; the reference is
                // cleared whether or not the view is still alive.
                ProbeHint.handler.removeCallbacks(ProbeHint.hideTask);
                Reference<TextView> hintRef = ProbeHint.hintView;
                TextView hint = (hintRef != null) ? (TextView) hintRef.get() : null;
                ProbeHint.hintView = null;
                if (hint != null) {
                    try {
                        hint.setVisibility(View.GONE);
                    } catch (Throwable ignored) {
                    }
                }
                break;
            }
            case 17:
                try {
                    // The 5 s pause runs before the log flush and the process kill;
                    // InterruptedException only shortens it.
                    Thread.sleep(5000L);
                } catch (InterruptedException ignored) {
                }
                Logs.flush();
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);
                break;
            case 18: {
                try {
                    while (true) {
                        PluginEntry next;
                        // Entries are polled under the queue lock but installed outside it, so
                        // other threads can enqueue during a long install. busy is cleared under
                        // the same lock only once the queue is found empty.
                        ArrayDeque<PluginEntry> tq = PluginInstaller.taskQueue;
                        synchronized (tq) {
                            next = tq.pollFirst();
                            if (next == null) {
                                PluginInstaller.busy = false;
                                break;
                            }
                        }
                        PluginInstaller.installPlugin(next);
                    }
                } catch (Throwable t) {
                    synchronized (PluginInstaller.taskQueue) {
                        PluginInstaller.busy = false;
                    }
                    PluginInstaller.mainHandler.post(new MainTask(19));
                    throw t;
                }
                synchronized (PluginInstaller.taskQueue) {
                    PluginInstaller.busy = false;
                }
                PluginInstaller.mainHandler.post(new MainTask(19));
                break;
            }
            case 19:
                if (StorageUtil.progressLevel <= 20) {
                    StorageUtil.hideProgress();
                }
                break;
        }
    }

    private static void pollActivation() {
        // Counts failed rounds and sets the backoff shift.
        int attempt = 0;
        while (true) {
            synchronized (Activation.lock) {
                // The loop exits as soon as the state leaves 2. It rechecks after each sleep, so a
                // cancel during the wait ends polling.
                if (Activation.state != 2) {
                    return;
                }
            }
            // Without an API base, polling stops and the state drops from 2 to 1. The state is
            // changed only if it is still 2, so a concurrent change is not overwritten.
            if (!Pcdn.hasApiBase()) {
                synchronized (Activation.lock) {
                    if (Activation.state == 2) {
                        Activation.state = 1;
                    }
                }
                return;
            }
            // The geo reply is applied on a best-effort basis; a failure there still leads to
            // state 3 and to posting kind 3, which runs the queued callbacks.
            if (Pcdn.available() && Pcdn.deviceActivate()) {
                try {
                    GeoLocator.applyGeoJsonString(Pcdn.deviceConnectGeoJson());
                } catch (Throwable ignored) {
                }
                synchronized (Activation.lock) {
                    Activation.state = 3;
                }
                Activation.mainHandler.post(new MainTask(3));
                return;
            }
            // Exponential backoff, capped at one minute.
            long delay = 3000L << Math.min(attempt, 5);
            // Example delays: attempts 0 to 4 wait 3000, 6000, 12000, 24000 and 48000 ms; attempt
            // 5 would be 96000 ms and is capped to 60000 ms, as is every later attempt.
            delay = Math.min(delay, 60000L);
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (Activation.lock) {
                if (Activation.state != 2) {
                    return;
                }
            }
            attempt++;
        }
    }

    private static void flushCallbacks() {
        ArrayList<Runnable> snap;
        synchronized (Activation.lock) {
            // The pending callbacks are copied and cleared under the lock, then run outside it.
            // Callbacks that enqueue more work therefore neither deadlock nor change the list
            // being iterated; callbacks added meanwhile wait for the next flush.
            snap = new ArrayList<>(Activation.pending);
            Activation.pending.clear();
        }
        // Each callback's exception is swallowed, so one failure does not stop the rest from
        // running.
        for (Runnable r : snap) {
            try {
                r.run();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * pendingListener is read before the lock and again under it, so a listener set in between is
     * the one booted. The claim under the UiPoster.class lock skips while scheduled or loading, and
     * clearing the listener means one boot task is posted per listener.
     */
    private void dispatchBoot() {
        BootTarget listener = UiPoster.pendingListener;
        if (listener == null)
            return;

        synchronized (UiPoster.class) {
            if (UiPoster.scheduled || UiPoster.loading) {
                return;
            }
            listener = UiPoster.pendingListener;
            UiPoster.scheduled = true;
            UiPoster.pendingListener = null;
        }

        // The posted task is app.tasks.StartupTask, not the StartupTask in this package. It
        // receives this task and the listener claimed above.
        UiPoster.mainHandler.post(new app.tasks.StartupTask(this, listener, 0));
    }
}
