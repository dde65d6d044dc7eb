package com.galnotor.live.player;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.List;

/**
 * Facade over ChannelPlayerView.
 * The view's ChannelPlayerView.Callback is turned into the plain callbacks of Listener.
 */
public final class MsPlayer {

    public interface Listener {
        /** The player is ready. */
        void onReady();
        /** Buffering progress. */
        void onBuffering(int percent);
        /** Playback error. */
        void onError();
        /** The stream ended. */
        void onCompletion();
        /** The stream is not supported. */
        void onUnsupported();
        /** The tracks changed; the UI should refill its selectors. */
        void onTracksChanged();
        /** Subtitle text. */
        void onTimedText(String text);
        /** Bitmap subtitle and its position. */
        void onTimedBitmap(Bitmap bmp, Rect srcRect, int l, int t);
        /** The video size changed. */
        void onVideoSize(int w, int h);
    }

    private final ChannelPlayerView view;
    /**
     * May stay null, or be replaced or cleared at any time. Callbacks read the current value when
     * each event fires.
     */
    private Listener listener;

    public MsPlayer(ChannelPlayerView v) {
        this.view = v;

        // Aspect and timeout come from UiSettings only here and in applySettings. Later settings
        // changes need applySettings to take effect.
        v.applyAspectFromCfg();

        // Every event goes through a null check because the listener is set after construction.
        // Events raised before setListener are dropped, not queued. The view's onCompleted is
        // reported as onCompletion.
        v.setCallback(new ChannelPlayerView.Callback() {
            public void onBuffering(int p)         { if (listener != null) listener.onBuffering(p); }
            public void onCompleted()              { if (listener != null) listener.onCompletion(); }
            public void onError()                  { if (listener != null) listener.onError(); }
            public void onReady()                  { if (listener != null) listener.onReady(); }
            public void onTimedBitmap(Bitmap b,Rect r,int l,int t)
                                                   { if (listener != null) listener.onTimedBitmap(b, r, l, t); }
            public void onTimedText(String t)      { if (listener != null) listener.onTimedText(t); }
            public void onTracksChanged()         { if (listener != null) listener.onTracksChanged(); }
            public void onUnsupported()           { if (listener != null) listener.onUnsupported(); }
            public void onVideoSize(int w, int h) { if (listener != null) listener.onVideoSize(w, h); }
        });

        v.setPlayOutTime(
            com.galnotor.live.UiSettings.getPlayTimeout(
                v.getContext()));
    }

    /**
     * Passing null stops further events from reaching the caller.
     */
    public void setListener(Listener l) { this.listener = l; }

    /** Loads the URL and plays it; does nothing for an empty URL. */
    public void play(String url) {
        // A null or empty URL returns at once. Nothing is loaded and no onError is raised.
        if (url == null || url.isEmpty()) return;
        // Any Throwable from loading the path, including Errors, is reported to the listener as
        // onError instead of propagating.
        try { view.setVideoPath(url); }
        catch (Throwable t) {
            // Exceptions thrown by the listener's own onError are swallowed too, so play never
            // throws to its caller.
            try {
                if (listener != null) listener.onError();
            } catch (Throwable ignore) {}
        }
    }

    /** Reopens the same URL. */
    public void reopenSameUrl(String url) {
        // A null or empty URL is ignored, as in play.
        if (url == null || url.isEmpty()) return;
        // Unlike play, a failure here is swallowed without calling onError, so the listener gets
        // no signal.
        try { view.reopenSameUrl(url); } catch (Throwable ignore) {}
    }

    public void stop() {
        // Never throws; failures from the view are ignored.
        try { view.stopPlayback(); } catch (Throwable ignore) {}
    }
    public void release() {
        // Never throws; failures from the view are ignored.
        try { view.releasePlayer(); } catch (Throwable ignore) {}
    }
    // ──────────────────────────────────────────────────────────
    //  Passing decoder / UI state on
    // ──────────────────────────────────────────────────────────

    /** Applies the UiSettings preferences to the view again without recreating it. */
    public void applySettings() {
        // Same two steps as the constructor, in the same order. No try here, so exceptions from
        // the view or UiSettings reach the caller.
        view.applyAspectFromCfg();
        view.setPlayOutTime(
            com.galnotor.live.UiSettings.getPlayTimeout(
                view.getContext()));
    }

    /**
     * Never throws; failures from the view are ignored.
     */
    public void idle() {
        try { view.idle(); } catch (Throwable ignore) {}
    }

    // ──────────────────────────────────────────────────────────
    //  Reads
    // ──────────────────────────────────────────────────────────

    public long    positionMs()       { return view.positionMs(); }
    public long    durationMs()          { return view.durationMs(); }
    public boolean isPlaying()           { return view.isPlaying(); }
    /**
     * Returns the same value as isLive.
     */
    @Deprecated
    public boolean isLiveWindow()        { return view.isLive(); }
    public boolean isLive()              { return view.isLive(); }
    public boolean playWhenReady()       { return view.playWhenReady(); }
    public int     videoWidth()          { return view.videoWidth(); }
    public int     videoHeight()         { return view.videoHeight(); }

    // ──────────────────────────────────────────────────────────
    //  Tracks (V/A/S)
    // ──────────────────────────────────────────────────────────

    public List<PlayerTrack> audioTracks()           { return view.audioTracks(); }
    public List<PlayerTrack> subtitleTracks()        { return view.subtitleTracks(); }
    public int                selectedAudioIndex()   { return view.selectedAudioIndex(); }
    public int                selectedSubtitleIndex(){ return view.selectedSubtitleIndex(); }
    /**
     * Track and seek calls below are not guarded, so view exceptions propagate.
     */
    public void               selectAudioTrack(int i){ view.selectAudioTrack(i); }
    public void               selectSubtitleTrack(int i){ view.selectSubtitleTrack(i); }
    public boolean            trackSwitchSupported() { return view.trackSwitchSupported(); }
    public boolean            subtitlePending()      { return view.subtitlePending(); }
    public boolean            hasVideoTrack()        { return view.hasVideoTrack(); }

    public void   setPaused(boolean paused)                    { view.setPaused(paused); }
    public void   seekByMs (long delta)                        { view.seekByMs(delta); }

    /** Absolute seek. */
    public void    seekToMs(long absMs) {
        view.seekToMs(absMs);
    }

    public boolean togglePause() {
        return view.togglePause();
    }
    public int     audioChannels()    { return view.audioChannels(); }
    public int     videoFps()            { return view.videoFps(); }

    /** Audio codec label for the UI. */
    public String  audioCodecLabel()         { return view.audioCodecLabel(); }
    /** Video codec label for the UI. */
    public String  videoCodecLabel()         { return view.videoCodecLabel(); }

    // ──────────────────────────────────────────────────────────
    //  HDR badge
    // ──────────────────────────────────────────────────────────

    public int     hdrActive()           { return view.hdrActive(); }
    /** Readable HDR label. */
    public String  hdrBadgeLabel()         { return view.hdrBadgeLabel(); }
    /** Current bitrate (bps). */
    public long    liveBitrateBps()         { return view.liveBitrateBps(); }

    // ──────────────────────────────────────────────────────────
    //  Diagnostics for the user
    // ──────────────────────────────────────────────────────────

    /** Last error code. */
    public int     lastErrorCode()   { return view.lastErrorCode(); }
    /** Detail of the last error. */
    public String  lastErrorDetail() { return view.lastErrorDetail(); }
    /** URL now playing. */
    public String  currentUrl()      { return view.currentUrl(); }

    /** A/V codec badge for the UI. */
    public String  avCodecBadge()   { return view.avCodecBadge(); }
}
