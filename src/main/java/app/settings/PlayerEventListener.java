/*
 * Routes MsPlayer playback callbacks into the PlayerActivity it was built with, reading and
 * changing that activity's public fields directly. On ready it clears the busy state, marks video
 * and playback ready, and refreshes the HUD, tracks, ticker and subtitles. For a logged-in session
 * it also queues a background refresh at most once per 24 hours. Errors and completion pick what
 * plays next: another source line, the next VOD list entry, a background program reload, or a
 * replay. Buffering progress shows or hides the loading indicator, and an unsupported stream stops
 * playback and finishes the activity later.
 */
package app.settings;

import android.graphics.Bitmap;
import android.graphics.Rect;

import app.epg.Program;
import app.core.AppSession;
import com.galnotor.live.MainTask;
import com.galnotor.live.pcdn.Pcdn;
import com.galnotor.live.player.MsPlayer;
import com.galnotor.live.player.PcdnSession;
import com.galnotor.live.ui.PlayerActivity;
import model.Channel;
import app.util.AppHelper;

import java.util.concurrent.Executor;

public final class PlayerEventListener implements MsPlayer.Listener {
    public final PlayerActivity activity;

    public PlayerEventListener(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override public void onVideoSize(int w, int h) {
        // Non-positive sizes are ignored, so tracks are only refreshed once real video dimensions
        // are reported.
        if (w > 0 && h > 0) activity.refreshTracks();
    }
    @Override public void onReady() {
        PlayerActivity a = activity;
        a.engine.onPlayReady();
        a.resetState();
        PlayerActivity.setBusy(a, false);
        if (AppSession.isLoggedIn()) {
            AppSession.markActive();
            long now = Pcdn.nowMs();
            long last = AppSession.getSessionPrefs().getLong("last_daily_refresh_ms", 0L);
            // The window is 86,400,000 ms; the new timestamp is written before the task is queued,
            // so a null executor still postpones the next attempt by a full day.
            if (now - last >= 24L * 60 * 60 * 1000) {
                AppSession.getSessionPrefs().edit().putLong("last_daily_refresh_ms", now).apply();
                Executor executor = AppSession.refreshExecutor;
                if (executor != null) executor.execute(new MainTask(4));
            }
        }
        a.videoReady = true;
        a.playReady = true;
        a.updateHud();
        PlayerActivity.syncDisplay(a);
        a.refreshTracks();
        a.startTicker();
        a.updateSubtitles();
        // A pending seek is only applied to seekable content, after the ticker and subtitles have
        // been started.
        if (a.seekable) a.applyPendingSeek();
        // The playing UI mode is switched on only when a player exists and reports no video track.
        a.setPlayingUi(a.player != null && !a.player.hasVideoTrack());
    }
    @Override public void onBuffering(int p) {
        PlayerActivity a = activity;
        // At 100 or more the loading indicator is hidden at once; below that, each update re-arms
        // the 3000 ms hideBufferingTask, so it fires 3 s after the last update. keepLoading
        // suppresses both paths.
        if (p >= 100) {
            if (!a.keepLoading) {
                a.handler.removeCallbacks(a.hideBufferingTask);
                a.setLoadingVisible(false);
            }
        } else if (!a.keepLoading) {
            a.handler.removeCallbacks(a.hideBufferingTask);
            a.handler.postDelayed(a.hideBufferingTask, 3000);
        }
    }
    @Override public void onError() {
        PlayerActivity a = activity;
        if (a.program != null && a.currentChannel != null) {
            if (a.sourceIndex + 1 < PlayerActivity.linesOf(a.currentChannel).size()) {
                a.sourceIndex++;
                a.startPlayback(a.currentChannel, a.program, false);
            } else a.stopPlayback();
            return;
        }
        // Without a program, the error goes to the engine with code 0 and an empty detail when no
        // player exists; the channel is then reopened from scratch.
        a.engine.onPlayError(a.player != null ? a.player.lastErrorCode() : 0,
            a.player != null ? a.player.lastErrorDetail() : "");
        a.resetState();
        a.playReady = false;
        // The stall timeout is cancelled because the channel is about to be reopened anyway.
        a.handler.removeCallbacks(a.stallTimeoutTask);
        if (a.currentChannel != null) a.openChannel(a.currentChannel);
    }
    @Override public void onTimedText(String text) {
        activity.onTextSubtitle(text);
    }
    @Override public void onTimedBitmap(Bitmap bmp, Rect area, int x, int y) {
        activity.onBitmapSubtitle(bmp, area, x, y);
    }
    @Override public void onTracksChanged() {
        PlayerActivity a = activity;
        a.tracksDirty = true;
        // The settings dialog is refreshed only when refreshTracks reports true.
        if (a.refreshTracks()) AppHelper.refreshSettingsDialog();
    }
    @Override public void onCompletion() {
        PlayerActivity a = activity;
        // The VOD channel first advances to the next list entry. If there is none or it fails to
        // play, the next source is tried.
        if (a.currentChannel != null && a.currentChannel.channelId == PlayerActivity.VOD_CHANNEL_ID
                && a.resultItems.size() > 1) {
            // Example: episodeIndex 2 with 4 items tries entry 3; if playEpisodeAt returns false,
            // control falls through to the next source.
            int next = a.episodeIndex + 1;
            if (next < a.resultItems.size() && a.playEpisodeAt(next)) return;
        }
        if (a.currentChannel != null && a.currentChannel.channelId == PlayerActivity.VOD_CHANNEL_ID) {
            a.playNextSource();
            return;
        }
        // Completion of a program reloads it on loadExecutor; with no program, the engine replays
        // the current stream.
        if (a.program != null) {
            Channel c = a.currentChannel;
            Program p = a.program;
            if (c != null && p != null) {
                int requestId = a.playRequestId;
                String key = PlayerActivity.channelKey(c);
                // Any running load is cancelled before the next program load is queued, carrying
                // the current play request id.
                a.cancelLoading();
                PlayerActivity.loadExecutor.execute(new BackgroundTask(a, c, key, p, requestId));
            } else a.stopPlayback();
        } else a.engine.replayCurrent();
    }
    @Override public void onUnsupported() {
        PlayerActivity a = activity;
        a.unsupported = true;
        a.playing = a.started = false;
        a.stateTracker.reset();
        a.resetState();
        a.playReady = false;
        if (a.player != null) a.player.idle();
        // A failure while stopping the PCDN session is swallowed, so the unsupported message still
        // shows and the activity still finishes.
        try { PcdnSession.stopFully(); } catch (Throwable ignore) {}
        a.setPlayingUi(false);
        a.showUnsupported();
        a.finishLater();
    }
}
