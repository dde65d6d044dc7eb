/*
 * Hosts one render view (surface, texture or GL) in a FrameLayout and drives a MsPlay instance
 * through channel opens, restarts, decoder fallbacks and teardown, reporting events through
 * Callback. openVideo resets per-channel state and calls startPlayer, which bumps createSeq and
 * releases the previous MsPlay through buryHw. Once every pending release has finished, it may
 * recreate the render view, then waits on the main thread for a surface before startHwPlayer
 * creates and starts a new MsPlay. The start chain and every MsPlay listener callback compare
 * their captured sequence number with createSeq, and drop their work once a newer start or
 * stopPlayback has moved it on. Main-thread timers watch for startup timeout, a missing first
 * frame and stalled live buffering. The AVS-to-system, back-to-software and H.264 failure-count
 * fallbacks keep flags in the "ms_cfg" shared preferences.
 */
package com.galnotor.live.player;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import app.plugin.CrashReporter;
import app.tasks.StreamUrls;

import state.PlayState;

import com.galnotor.live.UiSettings;
import com.galnotor.live.player.render.IRenderView;
import com.galnotor.live.player.render.PlayerGlView;
import com.galnotor.live.player.render.PlayerSurfaceView;
import com.galnotor.live.player.render.PlayerTextureView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import app.util.AppHelper;
import util.PlaybackCrashListener;

public final class ChannelPlayerView extends FrameLayout {

    /**
     * Values stored in PlayerTrack.type; fillNativeTracks maps native type 2 to TRACK_AUDIO and
     * native type 3 to TRACK_TEXT, and the subtitle classifiers accept only TRACK_TEXT.
     */
    public static final int TRACK_AUDIO = 1;
    public static final int TRACK_TEXT = 3;

    /**
     * Render view kinds built by newRenderView; currentRenderKind holds the kind in use and is -1
     * only until init runs.
     */
    private static final int RK_SURFACE = 0;
    private static final int RK_TEXTURE = 1;
    private static final int RK_GL = 2;
    /**
     * Period of bufferResetPlay: while a stable live stream keeps buffering, it checks every 10 s
     * for buffered data and restarts the URL when there is none.
     */
    private static final long BUFFER_RESET_MS = 10_000L;

    /**
     * Receives playback events; onTimedText(null) and onTimedBitmap(null, null, 0, 0) are sent to
     * clear any shown subtitle, and onVideoSize(0, 0) is sent when channel video state is reset.
     */
    public interface Callback {
        void onBuffering(int percent);
        void onVideoSize(int width, int height);
        void onReady();
        void onCompleted();
        void onUnsupported();
        void onError();
        void onTimedText(String text);
        void onTimedBitmap(Bitmap bitmap, Rect bounds, int width, int height);
        void onTracksChanged();
    }

    /**
     * Every timer, retry and posted step of the start chain runs through this main-looper handler,
     * so they are ordered with view and surface callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Callback callback;
    /**
     * Null whenever no MsPlay is attached; buryHw clears it before the release finishes, so code
     * that checks hw never reaches an instance that is being released.
     */
    private MsPlay hw;
    private IRenderView renderView;
    /**
     * Set by surfaceCallback when a surface is created or changed and cleared when it is destroyed
     * or the render view is replaced; whenSurfaceReady and openPlaySurface read it.
     */
    private IRenderView.ISurfaceHolder surfaceHolder;

    private int currentRenderKind = -1;

    /**
     * Generation number: raised by each startPlayerInner, by stopPlayback, and by openVideoInner
     * when a MsPlay exists; work that captured an older value returns without acting.
     */
    private int createSeq;
    private int openSeq;
    /**
     * Continuations waiting for buryInFlight to reach zero; onBuryFinished runs and clears them.
     */
    private final ArrayList<Runnable> buryIdleWaiters =
            new ArrayList<>();
    /**
     * Number of MsPlay releases started by buryHw whose completion has not yet been handled on the
     * main thread.
     */
    private int buryInFlight;
    /**
     * Keeps startBufferReset from arming a second bufferResetPlay chain while one is running.
     */
    private boolean bufferResetActive;
    private boolean firstFrameShown;
    /**
     * Last percent passed to notifyBuffering; -1 before any start and 0 right after startHwPlayer,
     * and hasPlayerBuffer treats any value above 0 as buffered data.
     */
    private int currentBufferPct = -1;

    /**
     * Once set, later size reports for the channel only mark hasVideoTrack; resetChannelVideoState
     * clears it so the next report is applied.
     */
    private boolean videoSizeApplied;
    private int videoWidth;
    private int videoHeight;
    /**
     * Display aspect: width divided by height, times the sample aspect ratio when known; the auto
     * branch of selectScales reads it.
     */
    private double videoRate;
    private String uri;
    /**
     * Passed to MsPlay.start and used as the delay of timeoutError; setPlayOutTime changes it.
     */
    private int timeoutSec = 20;

    private final List<PlayerTrack> audioTracks = new ArrayList<>();
    private final List<PlayerTrack> subtitleTracks =
            new ArrayList<>();
    /**
     * Both hold stream indexes (PlayerTrack.index), not list positions; -1 means none.
     */
    private int selectedAudioTrack = -1;
    private int selectedSubtitleTrack = -1;

    /**
     * Subtitle stream index waiting for enablePendingSubtitle or markAudioOnlyReady to select it;
     * -1 when nothing is pending.
     */
    private int pendingSubtitleIndex = -1;

    /**
     * Set to 1000 by the crash listener and to 0 by MsPlay errors and by each restart.
     */
    private int lastErrorCode;
    private String lastErrorDetail = "";
    /**
     * From StreamUrls.getPlayerType, or set by the fallbacks: 0 makes forcedSystem true, 1 is set
     * on the software revert, and a negative value defers to the soft mode setting.
     */
    private int forcedDecoderForUri = -1;

    private String lastVideoDecoderName = "";

    private String lastVideoMime = "";
    private String lastAudioMime = "";
    private float lastVideoFps;
    private int lastAudioChannels;

    public ChannelPlayerView(Context context) {
        super(context);
        init(context);
    }

    public ChannelPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Warms the HEVC decoder store, builds the render view for the current settings, hooks surface
     * events and installs the crash listener.
     */
    private void init(Context context) {
        HevcDecoderStore.warmAsync(context);
        currentRenderKind = desiredRenderKind();
        renderView = newRenderView(currentRenderKind);
        renderView.getView().setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER));
        addView(renderView.getView());
        renderView.addRenderCallback(surfaceCallback);
        setFocusable(true);

        // AppHelper holds a single listener, so the view that ran init last receives crashes;
        // onDetachedFromWindow and releasePlayer clear it. notifyError is posted to the main
        // handler rather than run on the reporting thread.
        AppHelper.playbackCrashListener = new PlaybackCrashListener() {
            @Override
            public void onPlayThreadCrash(Throwable error) {
                lastErrorCode = 1000;
                lastErrorDetail = PlayFailFmt.tag("crash");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyError();
                    }
                });
            }
        };
    }

    /**
     * Forced system decoding always gets a surface view. Soft mode 2 with deint 2 or 3 gets GL,
     * and soft mode 2 with deint 1 gets a surface view; otherwise API 36 and later get a texture
     * view. Example: soft mode 2 with deint 3 gives RK_GL.
     */
    private int desiredRenderKind() {
        int mode = UiSettings.getEffectiveSoftMode(getContext());
        if (forcedSystem()) return RK_SURFACE;
        int deint = UiSettings.getDeintMode(getContext());
        if (mode == 2 && (deint == 2 || deint == 3)) {
            return RK_GL;
        }
        if (mode == 2 && deint == 1) {
            return RK_SURFACE;
        }
        if (Build.VERSION.SDK_INT >= 36) {
            return RK_TEXTURE;
        }
        return RK_SURFACE;
    }

    private IRenderView newRenderView(int kind) {
        Context c = getContext();
        if (kind == RK_GL) {
            PlayerGlView gv = new PlayerGlView(c);
            // Deint setting 3 maps to GL deint mode 2; any other value maps to 1.
            gv.setDeintMode(UiSettings.getDeintMode(c) == 3 ? 2 : 1);
            return gv;
        }
        if (kind == RK_TEXTURE) return new PlayerTextureView(c);
        return new PlayerSurfaceView(c);
    }

    /**
     * When the wanted kind matches, the view is kept and only the GL deint mode is refreshed from
     * settings; a different kind replaces the view.
     */
    private void ensureRenderViewMode() {
        int want = desiredRenderKind();
        if (want == currentRenderKind) {
            if (want == RK_GL && renderView instanceof PlayerGlView) {
                ((PlayerGlView) renderView).setDeintMode(
                        UiSettings.getDeintMode(getContext()) == 3 ? 2 : 1);
            }
            return;
        }
        recreateRenderView();
    }

    /**
     * The old view's callback is removed first so its surface destruction cannot reach
     * surfaceCallback. surfaceHolder stays null until the new view reports a surface, and
     * whenSurfaceReady polls until it does.
     */
    private void recreateRenderView() {
        if (renderView != null) {
            try { renderView.removeRenderCallback(surfaceCallback); }
            catch (Throwable ignore) {}
            try { removeView(renderView.getView()); } catch (Throwable ignore) {}
        }
        surfaceHolder = null;
        firstFrameShown = false;

        currentRenderKind = desiredRenderKind();
        renderView = newRenderView(currentRenderKind);
        renderView.getView().setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER));
        addView(renderView.getView());
        renderView.addRenderCallback(surfaceCallback);
    }

    @Override
    public void onDetachedFromWindow() {
        // Cleared whichever view installed the listener, since AppHelper holds only one.
        AppHelper.playbackCrashListener = null;
        super.onDetachedFromWindow();
    }

    public void applyAspectFromCfg() {
        String m = UiSettings.getAspectRatio(getContext());
        int ar;
        // Unknown or missing settings fall back to 16:9. "auto" maps to A_AUTO, which
        // selectScales handles in its auto branch.
        if ("4:3".equals(m)) ar = IRenderView.AR_4_3_FIT_PARENT;
        else if ("orig".equals(m)) ar = IRenderView.AR_ASPECT_FIT_PARENT;
        else if ("fill".equals(m)) ar = IRenderView.AR_ASPECT_FILL_PARENT;
        else if ("auto".equals(m)) ar = A_AUTO;
        else ar = IRenderView.AR_16_9_FIT_PARENT;
        selectScales(ar);
    }

    public void selectScales(final int ar) {
        // Posted so it runs on the main thread and reads videoWidth, videoHeight and videoRate as
        // they are when it runs. Any code other than the four below takes the auto branch.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (renderView == null) return;
                if (ar == IRenderView.AR_ASPECT_FIT_PARENT) {
                    renderView.setAspectRatio(IRenderView.AR_ASPECT_FIT_PARENT);
                    return;
                }
                if (ar == IRenderView.AR_ASPECT_FILL_PARENT) {
                    renderView.setAspectRatio(IRenderView.AR_ASPECT_FILL_PARENT);
                    return;
                }
                if (ar == IRenderView.AR_16_9_FIT_PARENT) {
                    renderView.setAspectRatio(IRenderView.AR_16_9_FIT_PARENT);
                    return;
                }
                if (ar == IRenderView.AR_4_3_FIT_PARENT) {
                    renderView.setAspectRatio(IRenderView.AR_4_3_FIT_PARENT);
                    return;
                }
                // Auto: portrait, roughly 2:1 or unknown-ratio wide sources keep their original aspect.
                boolean keepOriginalAspect = (videoWidth > 0 && videoHeight > videoWidth)
                        || (videoRate > 1.5d && videoRate < 2.5d)
                        || (videoRate < 0.1d && videoWidth >= 1280);
                // Example: 1920x1080 gives a rate of about 1.78, which falls in the band and keeps
                // the original aspect. 720x576 with SAR 16:15 gives about 1.33 and uses 16:9.
                renderView.setAspectRatio(keepOriginalAspect
                        ? IRenderView.AR_ASPECT_FIT_PARENT : IRenderView.AR_16_9_FIT_PARENT);
            }
        });
    }

    public void setPlayOutTime(int seconds) {
        // Zero or negative values are ignored and the previous timeout (20 s by default) stays.
        if (seconds > 0) timeoutSec = seconds;
    }

    public void setCallback(Callback cb) {
        callback = cb;
    }

    /**
     * True only while a MsPlay is attached.
     */
    public boolean trackSwitchSupported() {
        return hw != null;
    }

    public List<PlayerTrack> audioTracks() {
        // Returns a copy, so callers cannot change the list that refreshTracksFromNative rebuilds.
        return new ArrayList<>(audioTracks);
    }

    public List<PlayerTrack> subtitleTracks() {
        return new ArrayList<>(subtitleTracks);
    }

    public int selectedAudioIndex() {
        return selectedAudioTrack;
    }

    public int selectedSubtitleIndex() {
        return selectedSubtitleTrack;
    }

    public boolean subtitlePending() {
        return pendingSubtitleIndex >= 0;
    }

    /**
     * Negative indexes and calls with no MsPlay are ignored. When the stream is already current,
     * only the stored index is updated; if MsPlay throws, the previous selection is kept.
     */
    public void selectAudioTrack(int streamIndex) {
        if (streamIndex < 0 || hw == null) return;
        try {
            if (hw.audioIx() == streamIndex) {
                selectedAudioTrack = streamIndex;
                return;
            }
            hw.selectAudio(streamIndex);
            selectedAudioTrack = streamIndex;
        } catch (Throwable ignored) {
        }
    }

    public void selectSubtitleTrack(int streamIndex) {
        // Cancelling first stops a delayed automatic pick from overriding this explicit choice.
        cancelPendingSubtitle();
        if (hw == null) return;
        try {
            hw.selectSub(streamIndex);
            selectedSubtitleTrack = streamIndex;
            // A negative index turns subtitles off and also clears whatever text or bitmap is on
            // screen.
            if (streamIndex < 0 && callback != null) {
                callback.onTimedText(null);
                callback.onTimedBitmap(null, null, 0, 0);
            }
        } catch (Throwable ignored) {
        }
    }

    private void cancelPendingSubtitle() {
        pendingSubtitleIndex = -1;
        handler.removeCallbacks(enablePendingSubtitle);
    }

    /**
     * The pending index is cleared before selecting; selectSubtitleTrack cancels again, so the
     * task cannot repeat.
     */
    private void applyPendingSubtitle() {
        int idx = pendingSubtitleIndex;
        pendingSubtitleIndex = -1;
        if (idx >= 0 && hw != null) {
            selectSubtitleTrack(idx);
        }
    }

    private boolean isLivePlay() {
        return isLive();
    }

    /**
     * Picks a subtitle from the subtitle preference. "off" disables subtitles. An empty or "auto"
     * preference uses the preferred-language list, and any other code is expanded into a language
     * list. Only a non-auto preference restricts the pick to text tracks.
     */
    private void applyPreferredTracks() {
        if (hw == null) return;
        String pref = UiSettings.getSubtitlePref(getContext());
        cancelPendingSubtitle();
        if ("off".equals(pref)) {
            selectSubtitleTrack(-1);
            return;
        }
        String code = UiSettings.getSubtitlePref(getContext());
        String langCsv = "";
        code = (code == null ? "" : code).trim();
        if (!"off".equalsIgnoreCase(code)) {
            if (code.isEmpty() || "auto".equalsIgnoreCase(code)) {
                langCsv = UiSettings.getPreferredLanguages();
            } else {
                langCsv = UiSettings.expandLanguageCodes(code);
            }
        }
        if (TextUtils.isEmpty(langCsv)) return;
        // Auto mode lets pickSubtitleByOrder choose bitmap tracks; an explicit language asks for
        // text tracks only.
        boolean autoMode = pref.isEmpty() || "auto".equals(pref);
        PlayerTrack st = pickSubtitleByOrder(subtitleTracks, langCsv, !autoMode);
        if (st == null) return;
        if (skipDvbSubtitle && isBitmapSubtitle(st)) {
            selectSubtitleTrack(-1);
            return;
        }
        if (!isLivePlay() && hw == null) {
            selectSubtitleTrack(st.index);
        } else {
            // The index is only recorded here; the timer is armed only once playback is stable.
            // Before that, the call made after the first frame re-runs this, and
            // markAudioOnlyReady applies the pending index directly.
            pendingSubtitleIndex = st.index;
            handler.removeCallbacks(enablePendingSubtitle);
            if (playbackStable) {
                // Bitmap subtitles are enabled after 1200 ms, text ones after 400 ms.
                long delay = isBitmapSubtitle(st) ? 1200L : 400L;
                handler.postDelayed(enablePendingSubtitle, delay);
            }
        }
    }

    /**
     * In text-only mode, returns the text track for the first language in CSV order that matches.
     * Otherwise bitmap tracks win: a matching bitmap track, then the first bitmap track, then a
     * matching text track, then the first text track, then the first track. Example: languages
     * "en,de" with tracks [text "en", dvb "de"] give the dvb track, or the text track when
     * textOnly.
     */
    private PlayerTrack pickSubtitleByOrder(
            List<PlayerTrack> all, String langCsv, boolean textOnly) {
        if (all == null || all.isEmpty() || TextUtils.isEmpty(langCsv)) {
            return null;
        }
        String[] langs = langCsv.split(",");
        if (textOnly) {
            for (String lang : langs) {
                if (lang == null) continue;
                String want = lang.trim();
                if (want.isEmpty()) continue;
                PlayerTrack t = matchTrack(all, want, true);
                if (t != null) return t;
            }
            return null;
        }
        ArrayList<PlayerTrack> text =
                new ArrayList<>();
        ArrayList<PlayerTrack> bitmaps =
                new ArrayList<>();
        for (PlayerTrack t : all) {
            if (isBitmapSubtitle(t)) bitmaps.add(t);
            else if (isTextSubtitle(t)) text.add(t);
        }
        PlayerTrack t = matchAnyCsv(bitmaps, langs);
        if (t != null) return t;
        if (!bitmaps.isEmpty()) {
            return bitmaps.get(0);
        }
        t = matchAnyCsv(text, langs);
        if (t != null) return t;
        if (!text.isEmpty()) return text.get(0);
        return all.get(0);
    }

    /**
     * Tries each trimmed language in order and returns the first track that matches; blank entries
     * are skipped.
     */
    private static PlayerTrack matchAnyCsv(
            List<PlayerTrack> tracks, String[] langs) {
        for (String lang : langs) {
            if (lang == null) continue;
            String want = lang.trim();
            if (want.isEmpty()) continue;
            PlayerTrack t = matchTrack(tracks, want, false);
            if (t != null) return t;
        }
        return null;
    }

    /**
     * Compares in lower case as a prefix either way, so "en" matches a track tagged "eng" and
     * "zho" matches "zh"; tracks with an empty language never match.
     */
    private static PlayerTrack matchTrack(List<PlayerTrack> all,
            String lang, boolean textOnly) {
        if (lang == null || lang.isEmpty()) return null;
        String want = lang.toLowerCase();
        for (PlayerTrack t : all) {
            if (textOnly && !isTextSubtitle(t)) continue;
            String tl = t.language.toLowerCase();
            if (tl.isEmpty()) continue;
            if (tl.equals(want) || tl.startsWith(want)
                    || want.startsWith(tl)) {
                return t;
            }
        }
        return null;
    }

    public static boolean isBitmapSubtitle(PlayerTrack t) {
        // Decided only from substrings of the info string; any non-text track type returns false.
        if (t == null || t.type != TRACK_TEXT) return false;
        String info = t.info == null ? "" : t.info.toLowerCase();
        return info.contains("dvb")
                || info.contains("pgs")
                || info.contains("vobsub")
                || info.contains("image/")
                || info.contains("application/dvbsubs");
    }

    /**
     * Bitmap markers rule a track out first. Since every marker isBitmapSubtitle looks for is
     * already excluded above, the final line returns true for any other TRACK_TEXT track, so
     * unrecognised info counts as text.
     */
    public static boolean isTextSubtitle(PlayerTrack t) {
        if (t == null || t.type != TRACK_TEXT) return false;
        String info = t.info == null ? "" : t.info.toLowerCase();
        if (info.contains("dvb") || info.contains("pgs")
                || info.contains("vobsub")
                || info.contains("image/") || info.contains("bitmap")) {
            return false;
        }
        if (info.contains("text/") || info.contains("subrip")
                || info.contains("ass") || info.contains("ssa")
                || info.contains("webvtt") || info.contains("ttml")) {
            return true;
        }
        return !isBitmapSubtitle(t);
    }

    public void setVideoPath(String path) {
        openVideo(path);
    }

    /**
     * forcedSystem is read before stopPlayback because stopPlayback resets forcedDecoderForUri to
     * -1, which can change the result. A held surface makes the next start recreate the render
     * view.
     */
    public void idle() {
        boolean keepSwSurface = forcedSystem();
        stopPlayback();
        if (hw != null && keepSwSurface) {
            swHeldSurface = true;
        }
        buryHw();
    }

    /**
     * Setting swHeldSurface makes startPlayerInner build a fresh render view before reopening.
     */
    public void reopenSameUrl(String pausedUrl) {
        swHeldSurface = true;
        openVideo(pausedUrl);
    }

    /**
     * Raising both counters invalidates any pending start chain and all listener callbacks of the
     * current MsPlay. Every timer is cancelled. haltForZap stops the MsPlay but keeps it in hw, so
     * callers that want it released call buryHw afterwards. Per-URL decoder overrides and the AVS
     * attempt state are reset.
     */
    public void stopPlayback() {
        openSeq++;
        createSeq++;
        handler.removeCallbacks(timeoutError);
        handler.removeCallbacks(timeoutBuffer);
        handler.removeCallbacks(bufferResetPlay);
        handler.removeCallbacks(enablePendingSubtitle);
        handler.removeCallbacks(firstFrameWatchdog);
        cancelPendingSubtitle();
        stopBufferReset();
        firstFrameShown = false;
        if (hw != null) {
            try {
                hw.haltForZap();
            } catch (Throwable e) {
            }
        }
        uri = null;
        playbackStable = false;
        firstFrameRetry = 0;
        forcedDecoderForUri = -1;
        avsSystemTried = "";
        forceSystemNext = false;
        avsSysAttempt = false;
        forceSoftwareNext = false;
        clearTracks();
        resetChannelVideoState();
    }

    private void resetChannelVideoState() {
        resetChannelVideoState(false);
    }

    /**
     * With keepForZap the previous size and rate stay, but videoSizeApplied is still cleared, so
     * the new channel's first size report replaces them.
     */
    private void resetChannelVideoState(boolean keepForZap) {
        if (!keepForZap) {
            videoWidth = 0;
            videoHeight = 0;
            videoRate = 0;
            hasVideoTrack = false;
            if (callback != null) callback.onVideoSize(0, 0);
        }
        videoSizeApplied = false;
    }

    private void buryHw() {
        buryHw(null);
    }

    /**
     * hw is cleared at once and the release completion is posted back to the main thread to lower
     * buryInFlight. A release that throws counts as finished immediately. afterBury runs only when
     * no release is in flight, including releases started by earlier calls.
     */
    private void buryHw(final Runnable afterBury) {
        final MsPlay toZap = hw;
        hw = null;
        if (toZap != null) {
            buryInFlight++;
            try {
                toZap.release(new Runnable() {
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onBuryFinished();
                            }
                        });
                    }
                });
            } catch (Throwable e) {
                onBuryFinished();
            }
        }
        if (afterBury == null) return;
        waitBuryIdle(afterBury);
    }

    /**
     * The count is clamped at zero. Waiters run from a snapshot so one that starts another bury
     * and queues itself again does not change the list being iterated, and a throwing waiter does
     * not stop the rest.
     */
    private void onBuryFinished() {
        buryInFlight--;
        if (buryInFlight < 0) buryInFlight = 0;
        if (buryInFlight > 0) return;
        if (buryIdleWaiters.isEmpty()) return;
        ArrayList<Runnable> snapshot =
                new ArrayList<>(buryIdleWaiters);
        buryIdleWaiters.clear();
        for (int i = 0; i < snapshot.size(); i++) {
            try {
                snapshot.get(i).run();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Runs proceed at once when nothing is in flight; otherwise it is queued, and the
     * AtomicBoolean lets the wrapper run proceed at most once.
     */
    private void waitBuryIdle(final Runnable proceed) {
        if (buryInFlight <= 0) {
            proceed.run();
            return;
        }
        final AtomicBoolean once = new AtomicBoolean(false);
        buryIdleWaiters.add(new Runnable() {
            @Override
            public void run() {
                if (!once.compareAndSet(false, true)) return;
                proceed.run();
            }
        });
    }

    public boolean isPlaying() {
        // With no engine this is always false, even when firstFrameShown is still set.
        return hw != null && (hw.isPlaying() || firstFrameShown);
    }

    private boolean hasEngine() {
        return hw != null;
    }

    /**
     * Null after stopPlayback and before the first startHwPlayer of an open.
     */
    public String currentUrl() {
        return uri;
    }

    public int videoWidth() {
        return videoWidth;
    }

    public int videoHeight() {
        return videoHeight;
    }

    public boolean hasVideoTrack() {
        return hasVideoTrack;
    }

    public int hdrActive() {
        return lastHdrActive;
    }

    public String hdrBadgeLabel() {
        // Maps the hdrActive value from stream metadata: 1 is HDR10, 2 is HLG, anything else gives
        // an empty label.
        if (lastHdrActive == 1) return "HDR10";
        if (lastHdrActive == 2) return "HLG";
        return "";
    }

    public int videoFps() {
        // Rounded to the nearest integer, e.g. 29.97 gives 30; 0 when no rate is known.
        if (lastVideoFps <= 0) return 0;
        return Math.round(lastVideoFps);
    }

    private long lastBitrateBps;
    private int lastHdrActive;
    private boolean hasVideoTrack;

    private static final int A_AUTO = 6;

    private boolean swHeldSurface;
    private boolean playbackStable;
    private int firstFrameRetry;
    private long seekBaseMs;
    private boolean forceSystemNext;
    private boolean forceSoftwareNext;
    private boolean avsSysAttempt;
    private boolean skipDvbSubtitle;
    private boolean surfaceHealTried;
    private String avsSystemTried = "";

    /**
     * Prefers the codec from stream metadata; otherwise uses the info of the selected audio track,
     * or of the first track when no track has the selected index (e.g. selectedAudioTrack -1).
     */
    public String audioCodecLabel() {
        String mime = lastAudioMime;
        if (TextUtils.isEmpty(mime) && !audioTracks.isEmpty()) {
            PlayerTrack t = null;
            for (int i = 0; i < audioTracks.size(); i++) {
                if (audioTracks.get(i).index == selectedAudioTrack) {
                    t = audioTracks.get(i);
                    break;
                }
            }
            if (t == null) t = audioTracks.get(0);
            mime = t.info;
        }
        return shortAudioCodec(mime);
    }

    public int audioChannels() {
        return lastAudioChannels;
    }

    /**
     * Stream-protocol URLs always count as live; otherwise MsPlay decides. With no MsPlay attached
     * durationMs is 0, so the result is true.
     */
    public boolean isLive() {
        if (StreamUrls.isStreamProtocol(uri)) return true;
        if (hw != null) return hw.isLive();
        return durationMs() <= 0;
    }

    @Deprecated
    public boolean isLiveWindow() {
        return isLive();
    }

    public boolean playWhenReady() {
        // Reports true when no MsPlay is attached.
        return hw == null || hw.playWhenReady();
    }

    public void setPaused(boolean pause) {
        if (hw != null) hw.setPaused(pause);
    }

    /**
     * When playWhenReady is true the stream is playing, so passing it to setPaused pauses it, and
     * the reverse. Example: playing gives setPaused(true) and a return value of false.
     */
    public boolean togglePause() {
        if (hw == null) return false;
        boolean nowPaused = hw.playWhenReady();
        hw.setPaused(nowPaused);
        return !nowPaused;
    }

    public long positionMs() {
        // Until MsPlay reports a positive position, the pending seek target from seekToMs stands
        // in, so the position does not jump to zero during a restart.
        if (hw != null) {
            long p = hw.positionMs();
            if (p > 0) {
                return p;
            }
        }
        return seekBaseMs;
    }

    public long durationMs() {
        if (hw != null) return hw.durationMs();
        return 0;
    }

    public void seekByMs(long deltaMs) {
        seekToMs(positionMs() + deltaMs);
    }

    /**
     * Callback is nulled before buryHw so no event from the released MsPlay reaches the old owner;
     * removeCallbacksAndMessages(null) drops every pending timer and posted step.
     */
    public void releasePlayer() {
        stopPlayback();
        handler.removeCallbacksAndMessages(null);
        callback = null;
        buryHw();
        AppHelper.playbackCrashListener = null;
        try {
            if (renderView != null) {
                renderView.removeRenderCallback(surfaceCallback);
            }
        } catch (Throwable ignore) {}
    }

    public long liveBitrateBps() {
        return lastBitrateBps <= 0 ? 0 : lastBitrateBps;
    }

    /**
     * Falls back to the decoder name when the MIME gives no known codec, e.g. a decoder name
     * containing "hevc" gives H265.
     */
    public String videoCodecLabel() {
        String c = shortVideoCodec(lastVideoMime);
        if (!c.isEmpty()) return c;
        return shortVideoCodec(lastVideoDecoderName);
    }

    public String avCodecBadge() {
        // Joins the labels as "video/audio", e.g. "H265/AAC", or returns whichever one is known.
        String v = videoCodecLabel();
        String a = audioCodecLabel();
        if (v.isEmpty() && a.isEmpty()) return "";
        if (v.isEmpty()) return a;
        if (a.isEmpty()) return v;
        return v + "/" + a;
    }

    private final Runnable enablePendingSubtitle = new Runnable() {
        @Override
        public void run() {
            applyPendingSubtitle();
        }
    };

    /**
     * Posted 400 ms after buffering starts and cancelled when buffering ends, so only buffering
     * that lasts longer reports 0%.
     */
    private final Runnable timeoutBuffer = new Runnable() {
        @Override
        public void run() {
            notifyBuffering(0);
        }
    };

    /**
     * First runs 15 s after start. It exits once playback is stable, and audio-only streams are
     * marked ready. While the video size is unknown or MsPlay is not playing, it checks again in
     * 15 s. In soft mode 2 it tries one surface heal, then gives up as unsupported. Otherwise the
     * first miss rebinds the surface and checks again in 8 s, and the second fails with
     * "no-frame".
     */
    private final Runnable firstFrameWatchdog = new Runnable() {
        @Override
        public void run() {
            if (!hasEngine() || playbackStable || TextUtils.isEmpty(uri)) return;
            if (isAudioOnlyNow()) {
                markAudioOnlyReady();
                return;
            }
            if (hasVideoTrack && videoWidth <= 0 && videoHeight <= 0) {
                handler.postDelayed(firstFrameWatchdog, 15000L);
                return;
            }
            if (!isPlaying()) {
                handler.postDelayed(firstFrameWatchdog, 15000L);
                return;
            }
            if (UiSettings.getEffectiveSoftMode(getContext()) == 2) {
                if (trySurfaceHeal("no-first-frame")) return;
                giveUpUnsupported();
                return;
            } else if (firstFrameRetry == 0) {
                firstFrameRetry++;
                bindSurface();
                handler.postDelayed(firstFrameWatchdog, 8000L);
                return;
            } else {
                fail("no-frame");
            }
        }
    };

    private final Runnable timeoutError = new Runnable() {
        @Override
        public void run() {
            // Fires timeoutSec after start (20000 ms by default) and fails only when no first
            // frame or audio start has made playback stable.
            if (!hasEngine()) return;
            if (playbackStable) return;
            fail("timeout");
        }
    };

    private final Runnable bufferResetPlay = new Runnable() {
        @Override
        public void run() {
            // While buffered data exists, the check repeats every 10 s; once none is left, the
            // same URL is restarted from scratch.
            if (TextUtils.isEmpty(uri)) {
                stopBufferReset();
                return;
            }
            if (hasPlayerBuffer()) {
                handler.removeCallbacks(bufferResetPlay);
                handler.postDelayed(bufferResetPlay, BUFFER_RESET_MS);
                return;
            }
            stopBufferReset();
            startPlayer(uri);
        }
    };

    private boolean hasPlayerBuffer() {
        // Any positive buffering percent counts, as do cached duration or cached bytes reported by
        // MsPlay.
        if (currentBufferPct > 0) return true;
        if (hw == null) return false;
        return hw.cachedDurationMs() > 0 || hw.cachedBytes() > 0;
    }

    private boolean forcedSystem() {
        // Example: forcedDecoderForUri -1 with soft mode 0 gives true; a value of 1 gives false
        // whatever the setting.
        return forcedDecoderForUri == 0
                || (forcedDecoderForUri < 0
                && UiSettings.getEffectiveSoftMode(getContext()) == 0);
    }

    private void startBufferReset() {
        // Armed only for a live stream that has already shown a first frame or started audio, and
        // only one chain at a time.
        if (!playbackStable || TextUtils.isEmpty(uri) || !isLivePlay()) {
            return;
        }
        if (bufferResetActive) return;
        bufferResetActive = true;
        handler.removeCallbacks(bufferResetPlay);
        handler.postDelayed(bufferResetPlay, BUFFER_RESET_MS);
    }

    private void stopBufferReset() {
        bufferResetActive = false;
        handler.removeCallbacks(bufferResetPlay);
    }

    /**
     * The audio-only counterpart of onHwFirstFrame: it ends the start timers and reports ready,
     * but leaves firstFrameShown false.
     */
    private void markAudioOnlyReady() {
        if (playbackStable) return;
        handler.removeCallbacks(firstFrameWatchdog);
        handler.removeCallbacks(timeoutError);
        playbackStable = true;
        firstFrameRetry = 0;
        stopBufferReset();
        notifyBuffering(100);
        if (callback != null) callback.onReady();
        applyPendingSubtitle();
    }

    /**
     * A pending AVS system attempt reverts to software instead; otherwise the MsPlay is released
     * and onUnsupported is sent.
     */
    private void giveUpUnsupported() {
        if (TextUtils.isEmpty(lastErrorDetail)) lastErrorDetail = "no-frame";
        if (revertAvsSysToSoftware()) return;
        idle();
        if (callback != null) callback.onUnsupported();
    }

    /**
     * Allowed once per open, since openVideoInner resets surfaceHealTried, and only in soft mode
     * 2; the restart recreates the render view because swHeldSurface is set.
     */
    private boolean trySurfaceHeal(String cause) {
        if (surfaceHealTried || TextUtils.isEmpty(uri)) return false;
        if (UiSettings.getEffectiveSoftMode(getContext()) != 2) return false;
        surfaceHealTried = true;
        swHeldSurface = true;
        startPlayer(uri);
        return true;
    }

    /**
     * Runs only after maybeSwitchAvsToSystem set avsSysAttempt, and clears it so it runs once. An
     * unsupported, malformed or no-frame tag records avs_sys_fail, which makes
     * maybeSwitchAvsToSystem skip later AVS streams. The URL is then restarted with
     * forceSoftwareNext.
     */
    private boolean revertAvsSysToSoftware() {
        if (!avsSysAttempt) return false;
        avsSysAttempt = false;
        if (TextUtils.isEmpty(uri)) return false;
        String tag = lastErrorDetail == null ? "" : lastErrorDetail;
        if (tag.contains("UNSUPPORTED") || tag.contains("MALFORMED")
                || tag.equals("no-frame")) {
            Context ctx = getContext();
            if (ctx != null) {
                ctx.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean("avs_sys_fail", true)
                        .apply();
            }
        }
        forceSoftwareNext = true;
        startPlayerInner(uri);
        return true;
    }

    private boolean isAudioOnlyNow() {
        if (hw == null) return false;
        // Metadata is refreshed first so hasVideoTrack and the size are current. A stream counts
        // as audio-only only with no video evidence and at least one audio track.
        applyStreamMeta();
        if (hasVideoTrack) return false;
        if (videoWidth > 0 && videoHeight > 0) return false;
        return !audioTracks.isEmpty();
    }

    private void notifyBuffering(int percent) {
        // The percent is stored before the callback, so hasPlayerBuffer sees it even if the
        // callback throws.
        currentBufferPct = percent;
        try {
            if (callback != null) callback.onBuffering(percent);
        } catch (Throwable e) {
            CrashReporter.report(getContext(), "ChannelPlayer.notifyBuffering", e);
        }
    }

    private void notifyError() {
        // A pending AVS system attempt is reverted to software instead of reporting an error.
        if (revertAvsSysToSoftware()) return;
        try {
            if (callback == null) return;
            callback.onError();
        } catch (Throwable e) {
            CrashReporter.report(getContext(), "ChannelPlayer.notifyError", e);
        }
    }

    private void fail(String cause) {
        // The cause is stored through PlayFailFmt.tag and counted toward the H.264 fallback before
        // the error is reported.
        lastErrorDetail = PlayFailFmt.tag(cause);
        maybeDowngradeH264Hw(lastErrorDetail);
        notifyError();
    }

    /**
     * An empty detail counts as a transport failure. Transport, open, start, attach, timeout and
     * no-frame failures do not count toward the H.264 fallback.
     */
    private static boolean isTransportFail(String detail) {
        if (detail == null || detail.isEmpty()) return true;
        String d = detail.toLowerCase();
        if (d.contains("extra=-1004") || d.contains("/io")
                || d.contains("server_died")) return true;
        if (d.startsWith("create ") || d.startsWith("start ")
                || d.startsWith("no-surface") || d.startsWith("open ")
                || d.startsWith("attach ") || d.startsWith("engine-")
                || d.equals("timeout") || d.startsWith("timeout ")
                || d.equals("no-frame")) return true;
        return false;
    }

    /**
     * Only failures before a first frame in soft mode 2 that look like H.264 are counted. The
     * count lives in h264_hw_fail; the first failure stores 1, and the second stores 2 and writes
     * soft_mode 0. A first frame removes the count.
     */
    private void maybeDowngradeH264Hw(String detail) {
        if (playbackStable) return;
        if (UiSettings.getEffectiveSoftMode(getContext()) != 2) return;
        if (isTransportFail(detail)) return;
        if (!looksH264Attempt()) return;

        Context ctx = getContext();
        if (ctx != null && UiSettings.getEffectiveSoftMode(ctx) == 2) {
            int fails = ctx.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE)
                    .getInt("h264_hw_fail", 0) + 1;
            android.content.SharedPreferences.Editor ed = ctx
                    .getSharedPreferences("ms_cfg", Context.MODE_PRIVATE)
                    .edit()
                    .putInt("h264_hw_fail", fails);
            // Repeated H.264 hardware failures switch the soft mode setting.
            if (fails >= 2) {
                ed.putInt("soft_mode", 0);
            }
            ed.apply();
        }
    }

    /**
     * Checks the stream MIME, the decoder name, MsPlay's codecPick, and finally "avc" or "h264" in
     * the error text.
     */
    private boolean looksH264Attempt() {
        String v = shortVideoCodec(lastVideoMime);
        if ("H264".equals(v)) return true;
        String dec = shortVideoCodec(lastVideoDecoderName);
        if ("H264".equals(dec)) return true;
        String pick = shortVideoCodec(
                hw != null ? hw.codecPick() : "");
        if ("H264".equals(pick)) return true;
        String d = lastErrorDetail == null ? "" : lastErrorDetail.toLowerCase();
        return d.contains("avc") || d.contains("h264");
    }

    public int lastErrorCode() {
        return lastErrorCode;
    }

    public String lastErrorDetail() {
        return lastErrorDetail == null ? "" : lastErrorDetail;
    }

    private void openVideo(String url) {
        try {
            openVideoInner(url);
        } catch (Throwable e) {
            CrashReporter.report(getContext(), "ChannelPlayer.openVideo", e);
            fail("open " + e.getClass().getSimpleName());
        }
    }

    /**
     * Clears every timer and per-open flag and aligns the render view kind with the settings
     * before anything starts. Raising createSeq when a MsPlay exists makes its callbacks stale
     * while the new start is prepared.
     */
    private void openVideoInner(String url) {
        forcedDecoderForUri = StreamUrls.getPlayerType(url);
        avsSysAttempt = false;
        forceSoftwareNext = false;
        handler.removeCallbacks(timeoutError);
        handler.removeCallbacks(timeoutBuffer);
        handler.removeCallbacks(bufferResetPlay);
        handler.removeCallbacks(enablePendingSubtitle);
        handler.removeCallbacks(firstFrameWatchdog);
        surfaceHealTried = false;
        cancelPendingSubtitle();
        stopBufferReset();
        ensureRenderViewMode();
        playbackStable = false;
        firstFrameRetry = 0;
        skipDvbSubtitle = false;
        seekBaseMs = 0;

        // A previous height of 2000 or more (e.g. 3840x2160) keeps the old size and rate across
        // the switch.
        boolean hdChSwitch = videoHeight >= 2000;
        resetChannelVideoState(hdChSwitch);
        if (hw != null) {
            createSeq++;
        }
        pauseOtherMusicPlayers();

        String playable = StreamUrls.normalize(url);
        // State is already reset, the previous engine is released and no engine is started. uri
        // keeps its earlier value.
        if (TextUtils.isEmpty(playable)) {
            buryHw();
            return;
        }

        openSeq++;
        PlayState.opened = true;

        // These URL kinds are failed at once as transport errors, without starting an engine; the
        // previous engine is released.
        if (StreamUrls.isMshdUrl(playable) || StreamUrls.isTvbusUrl(playable)) {
            buryHw();
            fail("engine-unresolved");
            return;
        }
        startPlayer(playable);
    }

    private void pauseOtherMusicPlayers() {
        // Asks other music players to pause through a broadcast; any failure is ignored.
        try {
            Intent intent =
                    new Intent("com.android.music.musicservicecommand");
            intent.putExtra("command", "pause");
            getContext().sendBroadcast(intent);
        } catch (Throwable ignore) {
        }
    }

    public void seekToMs(long ms) {
        // Ignored for live streams or with no MsPlay or URL. The target is clamped to 1 s before
        // the end and to zero. Example: duration 60000 and target 70000 give 59000; duration 500
        // gives 0.
        if (!hasEngine() || TextUtils.isEmpty(uri)) return;
        if (isLive()) return;
        long tMs = ms;
        long dur = durationMs();
        if (dur > 0) {
            long tail = dur - 1000L;
            if (tMs > tail) tMs = Math.max(0L, tail);
        }
        if (tMs < 0) tMs = 0;
        // If the stream is open, it seeks in place. Otherwise the target becomes seekBaseMs and
        // the URL restarts, with the target passed to MsPlay.start.
        if (hw != null && hw.isOpened()) {
            seekBaseMs = 0;
            hw.seekTo(tMs);
            return;
        }
        seekBaseMs = tMs;
        startPlayer(uri);
    }

    private void buildAndAttach(final int mySeq, final String playUrl) {
        if (mySeq != createSeq) return;
        try {
            buildAndAttachInner(mySeq, playUrl);
        } catch (Throwable e) {
            CrashReporter.report(getContext(), "ChannelPlayer.buildAndAttach", e);
            // Failures while building are reported as "attach" errors with the exception class
            // name.
            fail("attach " + e.getClass().getSimpleName());
        }
    }

    private void buildAndAttachInner(final int mySeq, final String playUrl) {
        if (mySeq != createSeq) {
            return;
        }
        // Posted so the surface wait and MsPlay start run on the main thread after the current
        // call returns; the sequence is checked again when it runs.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mySeq != createSeq) return;
                whenSurfaceReady(mySeq, new Runnable() {
                    @Override
                    public void run() {
                        startHwPlayer(mySeq, playUrl);
                    }
                });
            }
        });
    }

    /** Runs onReady once a surface exists, polling every 50 ms and giving up waiting after 15 s. */
    private void whenSurfaceReady(final int mySeq, final Runnable onReady) {
        if (surfaceHolder != null) {
            onReady.run();
            return;
        }
        final long start = SystemClock.elapsedRealtime();
        Runnable wait = new Runnable() {
            @Override
            public void run() {
                if (mySeq != createSeq) return;
                if (surfaceHolder != null) {
                    onReady.run();
                    return;
                }
                // After 15 s it runs anyway, and startHwPlayer then fails with "no-surface" if no
                // surface has appeared.
                if (SystemClock.elapsedRealtime() - start > 15000L) {
                    onReady.run();
                    return;
                }
                handler.postDelayed(this, 50);
            }
        };
        handler.postDelayed(wait, 50);
    }

    private void startHwPlayer(int mySeq, String url) {
        if (mySeq != createSeq) return;
        Surface s = openPlaySurface();
        if (s == null) {
            fail("no-surface");
            return;
        }
        String src = url;
        // A pending software revert is consumed here. The source gets the type-1 player prefix,
        // while uri keeps the plain URL for restarts and isLive.
        if (forceSoftwareNext) {
            forceSoftwareNext = false;
            forcedDecoderForUri = 1;
            src = StreamUrls.withPlayerPrefix(1, url);
        }

        uri = url;
        lastVideoMime = "";
        lastAudioMime = "";
        lastVideoFps = 0;
        lastAudioChannels = 0;
        lastBitrateBps = 0;
        lastHdrActive = 0;
        currentBufferPct = 0;
        clearTracks();
        // Metadata, tracks and the buffer percent are reset before the new MsPlay exists, so
        // labels from the previous stream never show.
        boolean hwHevc = HevcDecoderProbe.hasHevcDecoder();
        MsPlay created = new MsPlay(getContext());
        final int seq = mySeq;
        created.setListener(new MsPlay.Listener() {
            @Override
            public void onBuffering(int percent) {
                // Negative values and 100% or more are ignored here; 100% is reported only by
                // buffering end, the first frame or audio-only ready.
                if (seq != createSeq) return;
                if (percent < 0) return;
                if (percent >= 100) return;
                notifyBuffering(percent);
            }

            @Override
            public void onVideoSize(int w, int h, int sarNum, int sarDen) {
                if (seq != createSeq) return;
                applyHwVideoSize(w, h, sarNum, sarDen);
            }

            @Override
            public void onFirstFrame() {
                if (seq != createSeq) return;
                onHwFirstFrame();
            }

            @Override
            public void onBufferingStart() {
                if (seq != createSeq) return;
                // At least 1% is reported so a start after a 0% report still shows buffering.
                notifyBuffering(Math.max(currentBufferPct, 1));
                handler.removeCallbacks(timeoutBuffer);
                handler.postDelayed(timeoutBuffer, 400L);
                startBufferReset();
            }

            @Override
            public void onBufferingEnd() {
                if (seq != createSeq) return;
                stopBufferReset();
                handler.removeCallbacks(timeoutBuffer);
                notifyBuffering(100);
            }

            @Override
            public void onCompleted() {
                if (seq != createSeq) return;
                stopBufferReset();
                // For live streams that need the proxy, completion is dropped while no PcdnSession
                // is active or its transfer is paused.
                if (isLivePlay()) {
                    if (StreamUrls.needsProxy(uri)
                            && (!PcdnSession.hasActiveSession()
                                    || PcdnSession.isXferPaused())) {
                        return;
                    }
                    if (callback == null) return;
                    callback.onCompleted();
                } else {
                    if (callback == null) return;
                    callback.onCompleted();
                }
            }

            @Override
            public void onError(String detail) {
                if (seq != createSeq) return;
                lastErrorCode = 0;
                lastErrorDetail = detail == null ? "" : detail;
                maybeDowngradeH264Hw(lastErrorDetail);
                notifyError();
            }

            @Override
            public void onTracksReady() {
                if (seq != createSeq) return;
                // Metadata is applied first so the track refresh and the AVS check see current
                // codec and decoder values.
                applyStreamMeta();
                refreshTracksFromNative();
                maybeSwitchAvsToSystem();
            }

            @Override
            public void onAudioStart() {
                if (seq != createSeq) return;
                if (isAudioOnlyNow()) markAudioOnlyReady();
            }

            @Override
            public void onTimedText(String text) {
                if (seq != createSeq) return;
                if (callback != null) callback.onTimedText(text);
            }

            @Override
            public void onTimedBitmap(Bitmap bmp,
                    Rect bounds, int videoW, int videoH) {
                if (seq != createSeq) return;
                if (callback != null)
                    callback.onTimedBitmap(bmp, bounds, videoW, videoH);
            }
        });
        hw = created;
        // Forced system decoding is fixed for this MsPlay; changing it needs a restart through
        // startPlayerInner.
        hw.setSystemOnly(forcedSystem());
        // True for soft mode 2 with deint 1, the case that desiredRenderKind maps to a surface
        // view.
        boolean nativeWait = UiSettings.getEffectiveSoftMode(getContext()) == 2
                && UiSettings.getDeintMode(getContext()) == 1;
        hw.start(s, src, timeoutSec, seekBaseMs, hwHevc, nativeWait);
        handler.removeCallbacks(timeoutError);
        // Both timers are armed only after start; the first frame or audio-only ready cancels
        // them.
        handler.postDelayed(timeoutError, timeoutSec * 1000L);
        handler.removeCallbacks(firstFrameWatchdog);
        handler.postDelayed(firstFrameWatchdog, 15000L);
        PlayState.onStarted();
    }

    /**
     * Only non-empty or positive fields overwrite stored values, so a blank later report keeps
     * known labels; hdrActive is always overwritten. Listeners are told only when a label value
     * changed: onVideoSize when the size is known, otherwise onTracksChanged. Exceptions are
     * swallowed.
     */
    private void applyStreamMeta() {
        if (hw == null) return;
        try {
            String vmimePrev = lastVideoMime == null ? "" : lastVideoMime;
            String amimePrev = lastAudioMime == null ? "" : lastAudioMime;
            String decPrev = lastVideoDecoderName == null ? ""
                    : lastVideoDecoderName;
            int chPrev = lastAudioChannels;
            float fpsPrev = lastVideoFps;
            int hdrPrev = lastHdrActive;
            MsPlay.StreamMeta m = hw.streamMeta();
            if (!TextUtils.isEmpty(m.videoCodec)) {
                lastVideoMime = m.videoCodec;
            }
            if (!TextUtils.isEmpty(m.audioCodec)) {
                lastAudioMime = m.audioCodec;
            }
            if (!TextUtils.isEmpty(m.videoDecoder)) {
                lastVideoDecoderName = m.videoDecoder;
            }
            if (m.fps > 0) {
                lastVideoFps = m.fps;
            }
            if (m.channels > 0) {
                lastAudioChannels = m.channels;
            }
            if (m.bitrateBps > 0) {
                lastBitrateBps = m.bitrateBps;
            }
            lastHdrActive = m.hdrActive;
            // These decoding paths mark the surface as held, so the next start builds a fresh
            // render view.
            if (m.vdecType == 1
                    || "系统".equals(m.playMode)) {
                swHeldSurface = true;
            }
            if (m.hasVideo || !TextUtils.isEmpty(m.videoCodec)) {
                hasVideoTrack = true;
            }
            if (m.width > 0 && m.height > 0) {
                applyHwVideoSize(m.width, m.height);
            }
            boolean changed = !vmimePrev.equals(lastVideoMime)
                    || !amimePrev.equals(lastAudioMime)
                    || !decPrev.equals(lastVideoDecoderName)
                    || chPrev != lastAudioChannels
                    || fpsPrev != lastVideoFps
                    || hdrPrev != lastHdrActive;
            if (!changed) return;
            if (callback != null) {
                if (videoWidth > 0 && videoHeight > 0) {
                    callback.onVideoSize(videoWidth, videoHeight);
                } else {
                    callback.onTracksChanged();
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Ends the start timers and marks playback stable before the track refresh, so
     * applyPreferredTracks can arm the pending subtitle timer.
     */
    private void onHwFirstFrame() {
        handler.removeCallbacks(firstFrameWatchdog);
        handler.removeCallbacks(timeoutError);
        playbackStable = true;
        firstFrameShown = true;
        firstFrameRetry = 0;
        stopBufferReset();
        notifyBuffering(100);

        applyStreamMeta();
        // The HEVC decoder is saved only after it produced a frame.
        persistHevcDecoderIfOk();
        Context ctx = getContext();
        // A successful first frame clears the H.264 hardware failure count.
        if (ctx != null && ctx.getSharedPreferences(
                "ms_cfg", Context.MODE_PRIVATE)
                .getInt("h264_hw_fail", 0) != 0) {
            ctx.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE)
                    .edit()
                    .remove("h264_hw_fail")
                    .apply();
        }
        if (callback != null) callback.onReady();
        refreshTracksFromNative();
    }

    /**
     * Selections reset to -1, and callbacks clear any subtitle on screen.
     */
    private void clearTracks() {
        audioTracks.clear();
        subtitleTracks.clear();
        selectedAudioTrack = -1;
        selectedSubtitleTrack = -1;
        if (callback != null) callback.onTimedText(null);
        if (callback != null) callback.onTimedBitmap(null, null, 0, 0);
    }

    /**
     * Prefers a valid Surface from the SurfaceHolder; otherwise asks the holder to open one. Any
     * exception gives null, which startHwPlayer reports as "no-surface".
     */
    private Surface openPlaySurface() {
        if (surfaceHolder == null) return null;
        try {
            SurfaceHolder h = surfaceHolder.getSurfaceHolder();
            if (h != null) {
                Surface s = h.getSurface();
                if (s != null && s.isValid()) return s;
            }
            return surfaceHolder.openSurface();
        } catch (Throwable e) {
            return null;
        }
    }

    private void bindSurface() {
        if (hw == null || surfaceHolder == null) return;
        Surface s = openPlaySurface();
        if (s != null) hw.setSurface(s);
    }

    private void applyHwVideoSize(int w, int h) {
        applyHwVideoSize(w, h, 0, 0);
    }

    /**
     * Zero sizes are ignored. Only the first size per channel is applied. Example: 720x576 with
     * SAR 16:15 gives 1.25 x 1.0667, about 1.33, which the auto aspect maps to 16:9.
     */
    private void applyHwVideoSize(int w, int h, int sarNum, int sarDen) {
        if (w <= 0 || h <= 0) return;
        hasVideoTrack = true;
        if (videoSizeApplied) return;
        videoWidth = w;
        videoHeight = h;
        double sar = (sarNum > 0 && sarDen > 0)
                ? (double) sarNum / (double) sarDen
                : 1.0;
        videoRate = ((double) w / (double) h) * sar;
        if (renderView != null) {
            renderView.setVideoSize(w, h);
            if (sarNum > 0 && sarDen > 0) {
                renderView.setVideoSampleAspectRatio(sarNum, sarDen);
            }
            // Re-applies the aspect setting, since the auto choice depends on the new size and
            // rate.
            applyAspectFromCfg();
        }
        videoSizeApplied = true;
        if (callback != null) callback.onVideoSize(w, h);
    }

    /**
     * Surface creation and change rebind the current surface to the MsPlay. Destruction stops and
     * releases the MsPlay, since it cannot keep rendering without a surface.
     */
    private final IRenderView.IRenderCallback surfaceCallback =
            new IRenderView.IRenderCallback() {
                @Override
                public void onSurfaceCreated(IRenderView.ISurfaceHolder holder, int width, int height) {
                    surfaceHolder = holder;
                    bindSurface();
                    resumeIfReady();
                }

                @Override
                public void onSurfaceChanged(IRenderView.ISurfaceHolder holder, int format, int width, int height) {
                    surfaceHolder = holder;
                    bindSurface();
                    resumeIfReady();
                }

                @Override
                public void onSurfaceDestroyed(IRenderView.ISurfaceHolder holder) {
                    surfaceHolder = null;
                    firstFrameShown = false;
                    if (hw != null) {
                        stopPlayback();
                        buryHw();
                    }
                }
            };

    private void resumeIfReady() {
        bindSurface();
    }

    /**
     * lastAudioMime is blanked so the first audio track's info becomes the label source. If that
     * gives no known codec, the metadata value is restored. Example: track info "stereo" with
     * metadata "mp4a.40.2" ends as AAC.
     */
    private void refreshTracksFromNative() {
        audioTracks.clear();
        subtitleTracks.clear();
        String metaAudioMime = lastAudioMime;
        lastAudioMime = "";
        fillNativeTracks(2, TRACK_AUDIO, audioTracks);
        fillNativeTracks(3, TRACK_TEXT, subtitleTracks);
        try {
            selectedAudioTrack = hw != null ? hw.audioIx() : -1;
            selectedSubtitleTrack = hw != null ? hw.subIx() : -1;
        } catch (Throwable e) {
        }
        if (!audioTracks.isEmpty() && lastAudioMime.isEmpty()) {
            lastAudioMime = audioTracks.get(0).info;
        }
        if (shortAudioCodec(lastAudioMime).isEmpty()
                && !TextUtils.isEmpty(metaAudioMime)) {
            lastAudioMime = metaAudioMime;
        }
        applyPreferredTracks();
        if (callback != null) callback.onTracksChanged();
    }

    /** Native track entries have the form "index|language|info". */
    private void fillNativeTracks(int nativeType, int uiType,
            List<PlayerTrack> out) {
        // If the count cannot be read, the list stays empty. Entries that are empty or whose index
        // is not a number are skipped, and missing parts become empty strings. Example:
        // "2|eng|mp4a" gives index 2, language "eng", info "mp4a". The split limit keeps any later
        // '|' inside the info.
        int n = 0;
        try {
            n = hw != null ? hw.trackCount(nativeType) : 0;
        } catch (Throwable ignore) {
            return;
        }
        for (int i = 0; i < n; i++) {
            String raw = "";
            try {
                raw = hw != null ? hw.trackAt(nativeType, i) : "";
            } catch (Throwable ignore) {
            }
            if (raw == null || raw.isEmpty()) continue;
            String[] p = raw.split("\\|", 3);
            int ix = -1;
            try {
                ix = Integer.parseInt(p[0].trim());
            } catch (Throwable e) {
                continue;
            }
            String lang = p.length > 1 ? p[1].trim() : "";
            String desc = p.length > 2 ? p[2].trim() : "";
            out.add(new PlayerTrack(ix, uiType, lang, desc));
        }
    }

    /**
     * Saves the decoder only when its name is not software-only and the MIME or the name marks it
     * as HEVC.
     */
    private void persistHevcDecoderIfOk() {
        if (TextUtils.isEmpty(lastVideoDecoderName)) return;
        if (Media3CodecPick.softwareOnlyByName(lastVideoDecoderName)) return;
        if (!HevcDecoderStore.isHevcMime(lastVideoMime)
                && !HevcDecoderStore.isHevcCodecName(lastVideoDecoderName)) {
            return;
        }
        HevcDecoderStore.savePreferred(getContext(), lastVideoDecoderName);
        HevcDecoderStore.dumpSelected(lastVideoDecoderName, lastVideoMime, true);
    }

    /**
     * Switches a soft-mode AVS stream decoded with vdecType 1 to system decoding. Per-URL decoder
     * overrides, local HTTP URLs, missing hardware AVS support and a recorded avs_sys_fail all
     * skip the switch. avsSystemTried limits it to once per URL, and avsSysAttempt lets a failure
     * revert to software.
     */
    private void maybeSwitchAvsToSystem() {
        if (UiSettings.getEffectiveSoftMode(getContext()) != 2) return;
        if (hw == null || TextUtils.isEmpty(uri)) return;
        if (forcedDecoderForUri >= 0) return;
        if (avsSystemTried.equals(uri)) return;
        MsPlay.StreamMeta m = hw.streamMeta();
        if (m.vdecType != 1) return;
        String codec = shortVideoCodec(m.videoCodec);
        boolean isAvs = "AVS+".equals(codec)
                || "AVS2".equals(codec)
                || "AVS3".equals(codec);
        if (!isAvs) return;
        if (StreamUrls.isLocalHttpUrl(uri)) return;
        if (!AppHelper.detectHardwareAvsDecoder()) return;
        Context ctx = getContext();
        if (ctx != null && ctx.getSharedPreferences("ms_cfg",
                        Context.MODE_PRIVATE)
                .getBoolean("avs_sys_fail", false)) {
            return;
        }
        avsSystemTried = uri;
        forceSystemNext = true;
        avsSysAttempt = true;
        startPlayerInner(uri);
    }

    private void startPlayer(String url) {
        try {
            startPlayerInner(url);
        } catch (Throwable e) {
            CrashReporter.report(getContext(), "ChannelPlayer.startPlayer", e);
            // Failures while starting are reported as "start" errors with the exception class
            // name.
            fail("start " + e.getClass().getSimpleName());
        }
    }

    private void startPlayerInner(String url) {
        final String playUrl = url;
        playbackStable = false;
        lastErrorCode = 0;
        lastErrorDetail = "";
        lastVideoDecoderName = "";
        lastVideoMime = "";
        lastAudioMime = "";
        lastVideoFps = 0;
        lastAudioChannels = 0;
        lastBitrateBps = 0;
        lastHdrActive = 0;

        // The per-URL player type is read again, then a pending system or software override
        // replaces it.
        forcedDecoderForUri = StreamUrls.getPlayerType(playUrl);
        if (forceSystemNext) {
            forcedDecoderForUri = 0;
            forceSystemNext = false;
        } else if (forceSoftwareNext) {
            forcedDecoderForUri = 1;
        }
        final int mySeq = ++createSeq;
        // A decoder path switch needs a fresh render surface.
        final boolean freshSurface = swHeldSurface
                || ((hw != null && forcedSystem()) || forceSoftwareNext);
        // The held-surface flag is consumed here whether or not a fresh view is built.
        swHeldSurface = false;
        buryHw(new Runnable() {
            @Override
            public void run() {
                // Another start or stopPlayback can run while releases finish, so the continuation
                // only proceeds for the newest sequence.
                if (mySeq != createSeq) {
                    return;
                }
                if (freshSurface) {
                    recreateRenderView();
                }
                buildAndAttach(mySeq, playUrl);
            }
        });
    }

    /** True if tok occurs in s as a whole word of [a-z0-9]. */
    private static boolean token(String s, String tok) {
        // Example: "mpeg-ts" contains "mpeg" as a word because '-' is not a token character;
        // "mpegts" does not.
        for (int i = 0; i <= s.length() - tok.length(); i++) {
            i = s.indexOf(tok, i);
            if (i < 0) return false;
            boolean leftOk = i == 0 || !isTokenChar(s.charAt(i - 1));
            int end = i + tok.length();
            boolean rightOk = end == s.length() || !isTokenChar(s.charAt(end));
            if (leftOk && rightOk) return true;
        }
        return false;
    }

    private static boolean isTokenChar(char c) {
        return (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9');
    }

    /**
     * Checks run in order and the first match wins. Example: "video/mpeg-2" gives MPEG2 before the
     * whole-word "mpeg" check would call it MPEG1, and "avs3" is caught before the plain "avs"
     * check. Unknown input gives an empty string.
     */
    public static String shortVideoCodec(String mime) {
        String m = mime == null ? "" : mime.toLowerCase(Locale.US);
        if (m.contains("hevc") || m.contains("h265")
                || m.contains("hev1") || m.contains("hvc1")) return "H265";
        if (m.contains("av01") || m.contains("av1c") || token(m, "av1")
                || m.contains("dav1d") || m.contains("libgav1")
                || m.contains("libaom")) return "AV1";
        if (m.contains("vp9") || m.contains("vp09")) return "VP9";
        if (m.contains("avc") || m.contains("h264") || m.contains("avc1")) return "H264";
        if (m.contains("mpeg2") || m.contains("mp2v") || m.contains("mpgv")
                || m.contains("mpeg-2")) return "MPEG2";
        if (m.contains("mpeg4") || m.contains("mp4v") || m.contains("mp4ves")
                || m.contains("divx") || m.contains("xvid")
                || m.contains("h263") || m.contains("msmpeg4")) return "MPEG4";
        if (m.contains("mpeg1") || m.contains("mp1v") || m.contains("mpg1")
                || token(m, "mpeg")) return "MPEG1";
        if (m.contains("avs3") || m.contains("avs-3")) return "AVS3";
        if (m.contains("avs2") || m.contains("avs-2")) return "AVS2";
        if (m.contains("avs+") || m.contains("avsplus") || m.contains("avsp")
                || m.contains("cavs") || token(m, "avs")) return "AVS+";
        return "";
    }

    public static String shortAudioCodec(String mime) {
        String m = mime == null ? "" : mime.toLowerCase(Locale.US);
        if (m.isEmpty()) return "";
        if (m.contains("opus")) return "OPUS";
        if (m.contains("dra") || m.contains("digital rise")) return "DRA";
        // EAC3 is checked before AC3 because "eac3" also contains "ac3"; "audio/eac3" gives EAC3.
        if (m.contains("eac3") || m.contains("ec-3") || m.contains("e-ac-3")
                || m.contains("ec3")) return "EAC3";
        if (m.contains("ac3") || m.contains("ac-3") || m.contains("a52")) return "AC3";
        if (m.contains("dts") || m.contains("dca")) return "DTS";
        if (m.contains("truehd") || m.contains("mlp")) return "TRUEHD";
        if (m.contains("flac")) return "FLAC";
        if (m.contains("vorbis")) return "VORBIS";
        if (m.contains("mp4a") || m.contains("aac") || m.contains("latm")) return "AAC";
        if (m.contains("mpeg-l2") || m.contains("mpeg_l2")
                || m.contains("mpga") || m.contains("layer 2")
                || m.contains("layer2") || m.contains("audio/mp2")
                || token(m, "mp2")) return "MP2";
        if (m.contains("mpeg-l1") || m.contains("mpeg_l1")
                || m.contains("layer 1") || m.contains("layer1")
                || m.contains("audio/mp1") || token(m, "mp1")) return "MP1";
        if (m.contains("mpeg-l3") || m.contains("mpeg_l3")
                || m.contains("layer 3") || m.contains("layer3")
                || m.contains("mp3")) return "MP3";
        // A plain "audio/mpeg" with no layer marker counts as MP3.
        if (m.contains("audio/mpeg")) return "MP3";
        if (m.contains("pcm") || m.contains("raw")) return "PCM";
        if (m.contains("amr")) return "AMR";
        return "";
    }

}
