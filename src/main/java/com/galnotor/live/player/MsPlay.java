/*
 * Each session runs one MediaPlayer. start builds the player, wires its callbacks to the private
 * handlers and prepares it asynchronously, with an optional open timeout. Four flags shared by
 * every method decide what happens. released and halted make late callbacks do nothing. prepared
 * gates every query, seek and track call, so these return 0, -1, "" or an empty array before
 * preparation. paused is kept even before preparation and is honoured when it completes. Track and
 * format queries read getTrackInfo on each call; only the decoder name is cached.
 */
package com.galnotor.live.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import app.tasks.StreamUrls;
import app.util.AppHelper;

import java.util.Map;

import util.PlaybackCrashListener;

/**
 * One decode session for one URL. The system path drives android.media.MediaPlayer; the soft and
 * soft_hw player prefixes are accepted too and play through the same system decoder, because the
 * native decoding engine is not part of this build. All calls and all listener events happen on
 * the main thread.
 */
public final class MsPlay {

    /** Track types as the engine numbers them (same values as MediaPlayer.TrackInfo). */
    private static final int TYPE_VIDEO = MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO;
    /**
     * The class uses these for its track-type filters, so a caller's nativeType is compared
     * directly with TrackInfo.getTrackType.
     */
    private static final int TYPE_AUDIO = MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO;
    private static final int TYPE_TEXT = MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT;
    private static final int TYPE_SUBTITLE = MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE;

    /**
     * Events from this class reach the listener only while the session is neither halted nor
     * released. A throw from any callback goes to reportCrash instead of into MediaPlayer.
     */
    public interface Listener {
        void onBuffering(int percent);
        /**
         * This class passes 0, 0 for the sample aspect ratio on both of its calls, so a listener
         * gets no pixel aspect from this path.
         */
        void onVideoSize(int width, int height, int sarNum, int sarDen);
        void onFirstFrame();
        void onBufferingStart();
        void onBufferingEnd();
        void onCompleted();
        void onError(String detail);
        void onTracksReady();
        void onAudioStart();
        void onTimedText(String text);
        void onTimedBitmap(Bitmap bitmap, Rect bounds, int videoWidth, int videoHeight);
    }

    /** Stream facts for the HUD and the decoder heuristics. Strings are never null. */
    public static final class StreamMeta {
        public String videoCodec = "";
        public String audioCodec = "";
        public String videoDecoder = "";
        public String playMode = "";
        /**
         * fps, channels, bitrateBps, width and height stay 0 when the track format lacks the key.
         */
        public float fps;
        public int channels;
        public long bitrateBps;
        /** 0 SDR, 1 HDR10 (PQ), 2 HLG. */
        public int hdrActive;
        /** 1 when video is decoded in software. */
        public int vdecType;
        public boolean hasVideo;
        public int width;
        public int height;
    }

    /**
     * Used only to open the data source, so that content and file URIs resolve.
     */
    private final Context context;
    /**
     * Posts the open timeout and start errors on the main thread. release and dispatchError remove
     * the timeout from it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Listener listener;
    private MediaPlayer mp;

    /**
     * hwHevc and nativeWait are stored by start alongside systemOnly. No method of this class
     * reads any of the three.
     */
    private boolean systemOnly;
    private boolean hwHevc;
    private boolean nativeWait;
    private long startMs;
    /**
     * Set in onPlayerPrepared and cleared in release. Accessors test it because MediaPlayer
     * rejects most calls before preparation.
     */
    private boolean prepared;
    private boolean paused;
    private boolean halted;
    private boolean released;
    private boolean firstFrameSent;
    /**
     * Last percent from the buffering callback. cachedDurationMs scales the duration by it.
     */
    private int bufferPct;
    /**
     * null means not looked up yet. "" means looked up with no result and is not retried.
     */
    private String decoderName;

    private final Runnable openTimeout = new Runnable() {
        @Override
        public void run() {
            // A prepared session has already removed this runnable. The check covers a run that
            // was queued just before.
            if (released || halted || prepared) return;
            dispatchError("timeout open");
        }
    };

    public MsPlay(Context context) {
        this.context = context;
    }

    public void setListener(Listener l) {
        listener = l;
    }

    /** Recorded only: without the native engine every start uses the system decoder. */
    public void setSystemOnly(boolean systemOnly) {
        this.systemOnly = systemOnly;
    }

    /**
     * Opens src on surface s. src may still carry a player prefix, a "|headers" block or a
     * "$label"; the headers remembered for the resolved URL go with the request. An open that
     * fails is reported through onError (posted, never from inside start), and so is an open
     * that is not prepared within timeoutSec.
     */
    public void start(Surface s, String src, int timeoutSec, long startMs, boolean hwHevc,
            boolean nativeWait) {
        this.startMs = startMs;
        this.hwHevc = hwHevc;
        this.nativeWait = nativeWait;
        // normalize runs before stripSchemePrefix, so any "|headers" or "$label" tail and the
        // player prefix are removed before Uri.parse.
        String url = StreamUrls.stripSchemePrefix(StreamUrls.normalize(src));
        try {
            @SuppressWarnings("unchecked")
            Map<String, String> headers = (Map<String, String>) PcdnSession.stickyFor(url).headers;
            MediaPlayer p = new MediaPlayer();
            // Stored before any listener is set, so onPlayerPrepared and the other accessors can
            // reach the player through mp.
            mp = p;
            p.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    onPlayerPrepared();
                }
            });
            p.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer player, int what, int extra) {
                    return onPlayerInfo(what);
                }
            });
            p.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer player, int percent) {
                    if (released || halted) return;
                    bufferPct = percent;
                    try {
                        if (listener != null) listener.onBuffering(percent);
                    } catch (Throwable t) {
                        reportCrash(t);
                    }
                }
            });
            p.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer player, int width, int height) {
                    // Zero sizes are dropped, so the listener never sees a 0x0 frame from this
                    // callback.
                    if (released || halted || width <= 0 || height <= 0) return;
                    try {
                        if (listener != null) listener.onVideoSize(width, height, 0, 0);
                    } catch (Throwable t) {
                        reportCrash(t);
                    }
                }
            });
            p.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer player, int what, int extra) {
                    dispatchError(errorDetail(what, extra));
                    // Handled, so MediaPlayer does not also report completion.
                    return true;
                }
            });
            p.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    if (released || halted) return;
                    try {
                        if (listener != null) listener.onCompleted();
                    } catch (Throwable t) {
                        reportCrash(t);
                    }
                }
            });
            p.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {
                @Override
                public void onTimedText(MediaPlayer player, TimedText text) {
                    if (released || halted) return;
                    try {
                        if (listener != null) {
                            // A null TimedText becomes a null string, so onTimedText must accept
                            // null.
                            listener.onTimedText(text == null ? null : text.getText());
                        }
                    } catch (Throwable t) {
                        reportCrash(t);
                    }
                }
            });
            p.setSurface(s);
            p.setDataSource(context, Uri.parse(url), headers);
            p.prepareAsync();
            if (timeoutSec > 0) {
                // Multiplying by 1000L keeps the delay in long arithmetic. For example, 15 s gives
                // 15000 ms with no int overflow. A timeoutSec of 0 or less means no timeout.
                handler.postDelayed(openTimeout, timeoutSec * 1000L);
            }
        } catch (Throwable e) {
            // The detail carries only the exception's simple class name, for example "open
            // IOException". Posting it keeps onError out of start's own stack.
            final String detail = "open " + e.getClass().getSimpleName();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dispatchError(detail);
                }
            });
        }
    }

    private void onPlayerPrepared() {
        if (released || halted) return;
        // Once prepared, the open timeout must not fire, even if starting below fails.
        handler.removeCallbacks(openTimeout);
        prepared = true;
        try {
            // The seek runs only when the media reports a duration, so a live stream starts at its
            // edge. Example: startMs 90000 on a 600000 ms file seeks to 90 s; on a live stream it
            // is skipped.
            if (startMs > 0 && mp.getDuration() > 0) {
                mp.seekTo((int) startMs);
            }
            // A session paused before preparation stays prepared but stopped. A later
            // setPaused(false) starts it.
            if (!paused) mp.start();
        } catch (Throwable e) {
            dispatchError("start " + e.getClass().getSimpleName());
            return;
        }
        try {
            // With no listener the player still starts; only the notifications are skipped.
            if (listener == null) return;
            listener.onTracksReady();
            int w = mp.getVideoWidth();
            int h = mp.getVideoHeight();
            // Reports the size known right after preparation, since the size-change callback may
            // not come again.
            if (w > 0 && h > 0) listener.onVideoSize(w, h, 0, 0);
            if (!paused) listener.onAudioStart();
        } catch (Throwable t) {
            reportCrash(t);
        }
    }

    private boolean onPlayerInfo(int what) {
        // Returning false for a halted or released session leaves the event unhandled, the same as
        // an unknown code.
        if (released || halted) return false;
        try {
            switch (what) {
                case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                    // Reported once per session, even when the platform repeats it.
                    if (firstFrameSent) return true;
                    firstFrameSent = true;
                    if (listener != null) listener.onFirstFrame();
                    return true;
                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                    if (listener != null) listener.onBufferingStart();
                    return true;
                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                    if (listener != null) listener.onBufferingEnd();
                    return true;
                case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                    // A metadata update before preparation is ignored. onPlayerPrepared sends the
                    // first onTracksReady.
                    if (prepared && listener != null) listener.onTracksReady();
                    return true;
                default:
                    return false;
            }
        } catch (Throwable t) {
            reportCrash(t);
            // Returns true after a listener crash so the event still counts as handled.
            return true;
        }
    }

    private void dispatchError(String detail) {
        if (released || halted) return;
        // Removing the timeout makes a real error and the timeout error exclusive, so the listener
        // gets at most one error per open.
        handler.removeCallbacks(openTimeout);
        try {
            if (listener != null) listener.onError(detail);
        } catch (Throwable t) {
            reportCrash(t);
        }
    }

    /** A throw from the listener is a crash on the play thread; the installed hook handles it. */
    private static void reportCrash(Throwable t) {
        PlaybackCrashListener hook = AppHelper.playbackCrashListener;
        if (hook != null) hook.onPlayThreadCrash(t);
    }

    /** Example: what=1, extra=-1004 gives "sys what=1/unknown extra=-1004/IO". */
    private static String errorDetail(int what, int extra) {
        // Example: what=100 gives "server_died", so the detail reads "sys what=100/server_died
        // extra=...".
        String w = what == MediaPlayer.MEDIA_ERROR_SERVER_DIED ? "server_died"
                : what == MediaPlayer.MEDIA_ERROR_UNKNOWN ? "unknown" : String.valueOf(what);
        String x;
        switch (extra) {
            case MediaPlayer.MEDIA_ERROR_IO: x = "IO"; break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED: x = "MALFORMED"; break;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED: x = "UNSUPPORTED"; break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT: x = "TIMED_OUT"; break;
            default: x = String.valueOf(extra); break;
        }
        return "sys what=" + what + "/" + w + " extra=" + extra + "/" + x;
    }

    /** Stops output for a zap; the session stays until release. Later events are dropped. */
    public void haltForZap() {
        halted = true;
        handler.removeCallbacks(openTimeout);
        // Pausing only after preparation avoids MediaPlayer's illegal-state error. An unprepared
        // player is left to be released.
        if (mp != null && prepared) {
            try {
                mp.pause();
            } catch (Throwable ignored) {
            }
        }
    }

    /** Releases the player synchronously, then runs done exactly once. */
    public void release(Runnable done) {
        // Setting released first drops every callback the player may still deliver while it is
        // reset and released.
        released = true;
        handler.removeCallbacks(openTimeout);
        MediaPlayer p = mp;
        // mp is cleared before the player is torn down, so every accessor returns its default from
        // here on.
        mp = null;
        prepared = false;
        if (p != null) {
            try {
                // reset runs before release. A failure in either call is ignored so that done
                // still runs.
                p.reset();
            } catch (Throwable ignored) {
            }
            try {
                p.release();
            } catch (Throwable ignored) {
            }
        }
        if (done != null) done.run();
    }

    public boolean isPlaying() {
        if (mp == null || !prepared) return false;
        try {
            return mp.isPlaying();
        } catch (Throwable e) {
            return false;
        }
    }

    /** Live until prepared; afterwards live when the media reports no duration. */
    public boolean isLive() {
        return !prepared || durationMs() <= 0;
    }

    public boolean playWhenReady() {
        return !paused;
    }

    /** True once prepared, so a seek can happen in place. */
    public boolean isOpened() {
        return prepared;
    }

    public void setPaused(boolean pause) {
        // The flag is recorded even when the call cannot reach the player yet, so onPlayerPrepared
        // and playWhenReady see it.
        paused = pause;
        // A halted session is never restarted here, so unpausing after haltForZap does nothing.
        if (mp == null || !prepared || halted) return;
        try {
            if (pause) mp.pause();
            else mp.start();
        } catch (Throwable ignored) {
        }
    }

    public void seekTo(long ms) {
        if (mp == null || !prepared) return;
        try {
            // Negative positions clamp to 0. The cast to int limits seeks to about 24.8 days,
            // MediaPlayer's int range.
            mp.seekTo((int) Math.max(0L, ms));
        } catch (Throwable ignored) {
        }
    }

    public void setSurface(Surface s) {
        if (mp == null) return;
        try {
            mp.setSurface(s);
        } catch (Throwable ignored) {
        }
    }

    public long positionMs() {
        if (mp == null || !prepared) return 0;
        try {
            // Negative platform positions are reported as 0.
            return Math.max(0, mp.getCurrentPosition());
        } catch (Throwable e) {
            return 0;
        }
    }

    public long durationMs() {
        if (mp == null || !prepared) return 0;
        try {
            return Math.max(0, mp.getDuration());
        } catch (Throwable e) {
            return 0;
        }
    }

    /** Buffered media ahead of the position; only known for media with a duration. */
    public long cachedDurationMs() {
        long dur = durationMs();
        if (dur <= 0) return 0;
        // Example: a 60000 ms file at 50 % buffered gives 30000 ms; at position 10000 ms, 20000 ms
        // are cached. Going past the buffered point returns 0.
        long buffered = dur * bufferPct / 100L;
        return Math.max(0L, buffered - positionMs());
    }

    /** MediaPlayer does not report its cache in bytes; cachedDurationMs is its only measure. */
    public long cachedBytes() {
        return 0;
    }

    /** The decoder the platform picks for the video track, "" while unknown. */
    public String codecPick() {
        // A missing video format is not cached, so the lookup is tried again after the tracks
        // appear.
        if (decoderName == null) {
            MediaFormat f = trackFormat(TYPE_VIDEO);
            if (f == null) return "";
            decoderName = "";
            try {
                // Asks the regular codec list for a decoder of the selected video format. This is
                // the platform's likely choice, not a value read back from the player.
                String name = new MediaCodecList(MediaCodecList.REGULAR_CODECS)
                        .findDecoderForFormat(f);
                if (name != null) decoderName = name;
            } catch (Throwable ignored) {
            }
        }
        return decoderName;
    }

    public int audioIx() {
        return selected(TYPE_AUDIO);
    }

    public int subIx() {
        int ix = selected(TYPE_TEXT);
        // Timed-text tracks are checked first. A subtitle track is reported only when no
        // timed-text track is selected.
        return ix >= 0 ? ix : selected(TYPE_SUBTITLE);
    }

    private int selected(int type) {
        if (mp == null || !prepared) return -1;
        try {
            return mp.getSelectedTrack(type);
        } catch (Throwable e) {
            return -1;
        }
    }

    public void selectAudio(int index) {
        // A negative index is ignored here, unlike selectSub, which uses it to turn subtitles off.
        if (mp == null || !prepared || index < 0) return;
        mp.selectTrack(index);
    }

    /** A negative index turns subtitles off. */
    public void selectSub(int index) {
        if (mp == null || !prepared) return;
        if (index >= 0) {
            mp.selectTrack(index);
            return;
        }
        // Finds the selected text or subtitle track through subIx and deselects it. When none is
        // selected, nothing changes.
        int cur = subIx();
        if (cur >= 0) mp.deselectTrack(cur);
    }

    private MediaPlayer.TrackInfo[] tracks() {
        if (mp == null || !prepared) return new MediaPlayer.TrackInfo[0];
        try {
            MediaPlayer.TrackInfo[] t = mp.getTrackInfo();
            // A null platform array becomes an empty one, so callers can loop without a null
            // check.
            return t == null ? new MediaPlayer.TrackInfo[0] : t;
        } catch (Throwable e) {
            return new MediaPlayer.TrackInfo[0];
        }
    }

    /** Type 3 covers both timed-text and subtitle tracks. */
    private static boolean matches(int nativeType, int trackType) {
        if (nativeType == TYPE_TEXT) return trackType == TYPE_TEXT || trackType == TYPE_SUBTITLE;
        return nativeType == trackType;
    }

    public int trackCount(int nativeType) {
        int n = 0;
        for (MediaPlayer.TrackInfo t : tracks()) {
            if (t != null && matches(nativeType, t.getTrackType())) n++;
        }
        return n;
    }

    /**
     * The i-th track of the type as "index|language|info": the index in getTrackInfo (what
     * select takes), the language ("und" becomes ""), and the track's MIME type.
     */
    public String trackAt(int nativeType, int i) {
        MediaPlayer.TrackInfo[] all = tracks();
        int n = 0;
        for (int ix = 0; ix < all.length; ix++) {
            MediaPlayer.TrackInfo t = all[ix];
            if (t == null || !matches(nativeType, t.getTrackType())) continue;
            // i counts only tracks of the wanted type, while ix counts every track. For example,
            // with tracks [video, audio, audio], trackAt(audio, 1) returns index 2.
            if (n++ != i) continue;
            String lang = t.getLanguage();
            if (lang == null || "und".equalsIgnoreCase(lang)) lang = "";
            // Tracks with no format give an empty info part, such as "2|eng|".
            return ix + "|" + lang + "|" + mimeOf(t.getFormat());
        }
        return "";
    }

    private MediaFormat trackFormat(int type) {
        // -1 before preparation or on failure, which matches no track index.
        int sel = selected(type);
        MediaPlayer.TrackInfo[] all = tracks();
        MediaFormat first = null;
        for (int ix = 0; ix < all.length; ix++) {
            MediaPlayer.TrackInfo t = all[ix];
            if (t == null || t.getTrackType() != type) continue;
            MediaFormat f = t.getFormat();
            // The selected track's format wins. Otherwise the first non-null format of the type is
            // used, because first is only set while it is still null.
            if (ix == sel && f != null) return f;
            if (first == null) first = f;
        }
        return first;
    }

    private static String mimeOf(MediaFormat f) {
        if (f == null) return "";
        try {
            String m = f.getString(MediaFormat.KEY_MIME);
            return m == null ? "" : m;
        } catch (Throwable e) {
            return "";
        }
    }

    private static int intOf(MediaFormat f, String key) {
        try {
            // Missing keys and read failures both give 0, so callers treat 0 as unknown.
            return f.containsKey(key) ? f.getInteger(key) : 0;
        } catch (Throwable e) {
            return 0;
        }
    }

    public StreamMeta streamMeta() {
        StreamMeta m = new StreamMeta();
        // The system decoder path; this is the engine's own label for it.
        m.playMode = "系统";
        // The platform gives formats only for text tracks; a video track still counts.
        for (MediaPlayer.TrackInfo t : tracks()) {
            // hasVideo can be true here with every video field still empty when the platform gives
            // no format.
            if (t != null && t.getTrackType() == TYPE_VIDEO) m.hasVideo = true;
        }
        MediaFormat v = trackFormat(TYPE_VIDEO);
        MediaFormat a = trackFormat(TYPE_AUDIO);
        if (v != null) {
            m.hasVideo = true;
            m.videoCodec = mimeOf(v);
            m.videoDecoder = codecPick();
            try {
                if (v.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                    m.fps = v.getNumber(MediaFormat.KEY_FRAME_RATE).floatValue();
                }
            } catch (Throwable ignored) {
            }
            // Video and audio bitrates are added together, so bitrateBps is the total of the known
            // parts. Either part is 0 when it is absent.
            m.bitrateBps += intOf(v, MediaFormat.KEY_BIT_RATE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The transfer key needs API 24. On older releases hdrActive stays 0 (SDR).
                int transfer = intOf(v, MediaFormat.KEY_COLOR_TRANSFER);
                if (transfer == MediaFormat.COLOR_TRANSFER_ST2084) m.hdrActive = 1;
                else if (transfer == MediaFormat.COLOR_TRANSFER_HLG) m.hdrActive = 2;
            }
            m.width = intOf(v, MediaFormat.KEY_WIDTH);
            m.height = intOf(v, MediaFormat.KEY_HEIGHT);
        }
        if (a != null) {
            m.audioCodec = mimeOf(a);
            m.channels = intOf(a, MediaFormat.KEY_CHANNEL_COUNT);
            m.bitrateBps += intOf(a, MediaFormat.KEY_BIT_RATE);
        }
        // The player's actual video size overrides the format's size when it is positive. Before
        // preparation the format values stand.
        if (mp != null && prepared) {
            try {
                int w = mp.getVideoWidth();
                int h = mp.getVideoHeight();
                if (w > 0 && h > 0) {
                    m.hasVideo = true;
                    m.width = w;
                    m.height = h;
                }
            } catch (Throwable ignored) {
            }
        }
        return m;
    }
}
