/*
 * Drives live playback of one channel across its list of source lines on the main looper.
 * playChannel resets state and posts playLive, which resolves the current line's URL through
 * PcdnSession and passes it to Host.onBeginPlay, with a watchdog bounding resolve time. Player
 * errors are reported back through onPlayError and escalate in order: retry the same line, advance
 * to the next line, fall back to the last line that reached ready, then give up. playSeq is a
 * generation counter: every restart bumps it, and callbacks that carry an older value are dropped.
 * onPlayReady clears the retry counters and persists the working line through ChannelLineStore.
 */
package com.galnotor.live.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.tasks.ChannelCache;
import app.tasks.StreamUrls;

import com.galnotor.live.UiSettings;
import com.galnotor.live.pcdn.Pcdn;

import locale.Localizer;
import model.Channel;

/** 直播换台/换源/错误重试引擎 */
public final class LivePlayEngine {

    /**
     * Delay before every posted playLive run, used for channel start, line change and error retry.
     */
    public static final int PLAY_SCHEDULE_MS = 100;
    /**
     * Extra attempts on one line before moving on. Counted by sameLineRetry, which resets whenever
     * the line changes.
     */
    private static final int SAME_LINE_RETRY_MAX = 3;
    private static final int RESOLVE_RETRY_MAX = 1;
    private static final int DECODER_INIT_RETRY_MAX = 1;
    private static final int DECODER_INIT_RETRY_MS = 1500;
    /** Hisi 机顶盒上的解码器初始化重试间隔（ms） */
    private static final int DECODER_INIT_RETRY_HISI_MS = 4000;

    /**
     * Callbacks into the player UI. Several calls are wrapped in try/catch so that a throwing host
     * does not stop the engine's state change halfway.
     */
    public interface Host {
        void onResolveStart();
        void onBeginPlay(String url);
        void onRecoveryRetry();
        void onGiveUpPlay();
        void onStopForZap();
        void onReplayCurrent();
        void onChannelForPlay(Channel channel);
        void onSwitchChannel(int delta);
        boolean isPlayerPlaying();
    }

    private final Context appCtx;
    private final Host host;
    /**
     * All scheduled work runs on this main-looper handler, including playLive, the watchdog and
     * resolved-URL delivery, so those paths never touch state concurrently.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private Channel channel;
    /**
     * Kept only so replayCurrent can pass the same flag back to playChannel.
     */
    private boolean nextChannelZap = true;
    /**
     * Index into channel.urls of the line being played or resolved.
     */
    private int lineIndex;
    private int errorPlayIndex;
    private int sameLineRetry;
    private int resolveRetry;
    /**
     * Bumped by cancel, applyLineChange and resolveAndPlay. Resolve callbacks and the watchdog
     * compare a captured copy against it to detect that they are stale.
     */
    private int playSeq;
    /**
     * -1 means no line has reached ready since the channel was started or the line was changed by
     * hand.
     */
    private int readyLine = -1;
    private int readyLineFallbacks;
    private int decoderInitRetry;
    /** 最近一次播放失败详情 */
    private String lastFailDetail = "";
    /** 解析 watchdog 对应的 playSeq，超时时用于判断是否仍属当前请求 */
    private int resolveWatchSeq;

    /**
     * Treats a resolve that has not delivered a URL within the timeout as a resolve failure. The
     * sequence check makes a watchdog from a superseded request do nothing.
     */
    private final Runnable resolveWatchdog = new Runnable() {
        @Override
        public void run() {
            if (resolveWatchSeq != playSeq) return;
            errorResolveOrNextSource();
        }
    };

    /**
     * Any throw from resolving is handled as a source failure. A second throw is swallowed so the
     * handler keeps running.
     */
    private final Runnable playLive = new Runnable() {
        @Override
        public void run() {
            try {
                resolveAndPlay();
            } catch (Throwable t) {
                try {
                    errorNextSource();
                } catch (Throwable t2) {
                    // 最后一道防线已失败，不再级联
                }
            }
        }
    };

    public LivePlayEngine(Context context, Host host) {
        // Holds the application context rather than the caller's, since the engine outlives
        // individual screens.
        this.appCtx = context.getApplicationContext();
        this.host = host;
    }

    public void playChannel(Channel target, boolean fromNext) {
        try {
            playChannelInner(target, fromNext);
        } catch (Throwable ignored) {
        }
    }

    private void playChannelInner(Channel target, boolean fromNext) {
        if (target == null) {
            return;
        }
        // The PCDN DNS state is reset only when the channel id changes. Replaying the same channel
        // keeps it.
        if (channel == null || target.channelId != channel.channelId) {
            Pcdn.dnsPlayReset();
        }
        // Drops pending runs, watchdogs and PCDN requests from the previous channel before the
        // host stops playback.
        cancel();
        try {
            host.onStopForZap();
        } catch (Throwable ignored) {
        }
        channel = target;
        nextChannelZap = fromNext;
        // Restores the persisted line and clamps it to the url list. When urls are still empty,
        // only a negative value is reset; range is checked again after hydration in
        // resolveAndPlay.
        lineIndex = ChannelLineStore.getLine(appCtx, target.channelId);
        if (target.urls != null && !target.urls.isEmpty()) {
            int srcCount = target.urls.size();
            if (lineIndex < 0 || lineIndex >= srcCount) {
                lineIndex = 0;
            }
        } else if (lineIndex < 0) {
            lineIndex = 0;
        }
        readyLine = -1;
        sameLineRetry = 0;
        resolveRetry = 0;
        decoderInitRetry = 0;
        main.removeCallbacks(playLive);
        main.postDelayed(playLive, PLAY_SCHEDULE_MS);
    }

    /** 播放失败后的换源/重试 */
    public void onPlayError() {
        onPlayError(0, "");
    }

    public void onPlayError(int errorCode) {
        onPlayError(errorCode, "");
    }

    /**
     * Stores the detail, then sends codes 4001–4005 to the decoder path and everything else to the
     * source escalation. If either path throws, the host is told to give up.
     */
    public void onPlayError(int errorCode, String detail) {
        try {
            lastFailDetail = detail != null ? detail.trim() : "";
            if (isDecoderInitFailure(errorCode)) {
                handleDecoderInitFail(errorCode);
                return;
            }
            errorNextSource();
        } catch (Throwable t) {
            try {
                host.onGiveUpPlay();
            } catch (Throwable t2) {
                // final give-up
            }
        }
    }

    /** 解码器初始化/解码失败类错误码（4001–4005） */
    private static boolean isDecoderInitFailure(int errorCode) {
        return errorCode == 4001
                || errorCode == 4002
                || errorCode == 4003
                || errorCode == 4004
                || errorCode == 4005;
    }

    /** 解码器初始化失败：同源延时重试 1 次，仍失败则放弃 */
    private void handleDecoderInitFail(int errorCode) {
        if (channel == null) {
            return;
        }
        // A decoder error reported while the player is already playing is ignored.
        if (host.isPlayerPlaying()) {
            return;
        }
        // Allows one delayed retry on the same line: 4000 ms on a Hisi STB, 1500 ms otherwise.
        // cancel bumps playSeq so that any in-flight resolve is dropped. The counter is reset only
        // by onPlayReady and playChannel.
        if (decoderInitRetry < DECODER_INIT_RETRY_MAX) {
            decoderInitRetry++;
            int delayMs = StbChip.isHisiStb() ? DECODER_INIT_RETRY_HISI_MS : DECODER_INIT_RETRY_MS;
            host.onRecoveryRetry();
            cancel();
            main.postDelayed(playLive, delayMs);
            return;
        }
        host.onGiveUpPlay();
    }

    /** 当前源失败：同源重试 → 换线 → 回到上次播放成功的线 → 放弃 */
    private void errorNextSource() {
        if (channel == null || channel.urls.isEmpty()) {
            host.onGiveUpPlay();
            return;
        }
        int lineCount = channel.urls.size();
        if (sameLineRetry < SAME_LINE_RETRY_MAX) {
            sameLineRetry++;
            host.onRecoveryRetry();
            scheduleRetry();
            return;
        }
        if (lineCount > 1 && lineIndex < lineCount - 1) {
            lineIndex++;
            sameLineRetry = 0;
            resolveRetry = 0;
            host.onRecoveryRetry();
            scheduleRetry();
            return;
        }
        // After the last line, falls back to the line that last reached ready (readyLine). This is
        // allowed only while readyLineFallbacks, counted up by each fallback, is below 2, and only
        // onPlayReady resets it.
        if (lineCount > 1 && readyLine != -1 && readyLineFallbacks < 2) {
            readyLineFallbacks++;
            if (lineIndex == readyLine) {
                readyLine = 0;
            }
            lineIndex = readyLine;
            sameLineRetry = 0;
            resolveRetry = 0;
            host.onRecoveryRetry();
            scheduleRetry();
            return;
        }
        host.onGiveUpPlay();
    }

    /** 解析失败：重试一次，仍失败再走换源流程 */
    private void errorResolveOrNextSource() {
        // One more attempt on the same line. After that the counter resets and the source
        // escalation takes over, which may itself retry the same line.
        if (resolveRetry < RESOLVE_RETRY_MAX) {
            resolveRetry++;
            host.onRecoveryRetry();
            scheduleRetry();
            return;
        }
        resolveRetry = 0;
        errorNextSource();
    }

    /**
     * Invalidates all outstanding work: it bumps playSeq, removes pending runs and the watchdog,
     * and aborts a pending PCDN request.
     */
    public void cancel() {
        playSeq++;
        main.removeCallbacks(playLive);
        main.removeCallbacks(resolveWatchdog);
        if (PcdnSession.hasActiveSession()) {
            PcdnSession.abortPending();
        }
    }

    public int currentLine() {
        return lineIndex;
    }

    /** 播放就绪（onPlay） */
    public void onPlayReady() {
        // Records the current line as the ready line and persists it, so the next playChannel for
        // this channel starts on it. Every retry counter is cleared here.
        main.removeCallbacks(playLive);
        errorPlayIndex = 0;
        readyLineFallbacks = 0;
        sameLineRetry = 0;
        resolveRetry = 0;
        decoderInitRetry = 0;
        lastFailDetail = "";
        if (channel != null) {
            readyLine = lineIndex;
            ChannelLineStore.setLine(appCtx, channel.channelId, lineIndex);
        }
    }

    /**
     * Restarts the channel from scratch, so counters reset and readyLine is lost.
     */
    public void replayCurrent() {
        if (channel == null) {
            return;
        }
        playChannel(channel, nextChannelZap);
    }

    public int lineCount() {
        return (channel == null || channel.urls == null) ? 0 : channel.urls.size();
    }

    public String lineTag(int index) {
        if (channel == null || channel.urls == null || index < 0 || index >= channel.urls.size()) {
            return "";
        }
        // Returns the label part of the entry after its dollar sign.
        return StreamUrls.getNameAfterDollar((String) channel.urls.get(index));
    }

    /**
     * An out-of-range index changes nothing and returns the current label. Choosing the current
     * line does not restart playback.
     */
    public String selectSource(int index) {
        if (channel == null || channel.urls == null || channel.urls.isEmpty()) {
            return "";
        }
        int count = channel.urls.size();
        if (index < 0 || index >= count) {
            return sourceLabel();
        }
        if (index != lineIndex) {
            lineIndex = index;
            ChannelLineStore.setLine(appCtx, channel.channelId, lineIndex);
            applyLineChange();
        }
        return sourceLabel();
    }

    /** direction：0=下一源，1=上一源 */
    public String cycleSource(int direction) {
        if (channel == null || channel.urls == null || channel.urls.isEmpty()) {
            return "";
        }
        int count = channel.urls.size();
        if (count <= 1) {
            return sourceLabel();
        }
        if (direction == 0 || direction == 1) {
            lineIndex = direction == 0
                    ? (lineIndex + 1) % count
                    : (lineIndex - 1 + count) % count;
            ChannelLineStore.setLine(appCtx, channel.channelId, lineIndex);
            applyLineChange();
        }
        return sourceLabel();
    }

    public String sourceLabel() {
        if (channel == null || channel.urls == null || channel.urls.isEmpty()) {
            return "";
        }
        int count = channel.urls.size();
        // The index is clamped for display only; lineIndex itself is not changed.
        int idx = lineIndex;
        if (idx < 0 || idx >= count) {
            idx = 0;
        }
        String tag = lineTag(idx);
        String suffix = "";
        if (tag.length() != 0) {
            suffix = "(" + tag + ")";
        }
        // For example, index 1 with a tag of HD and 3 lines gives "Src 2(HD)/3" in the default
        // English format.
        return Localizer.getFormattedString("player.sourceMenu", "Src %1$d%2$s/%3$d",
                "源%1$d%2$s/%3$d", idx + 1, suffix, count);
    }

    /**
     * Restarts on the new line without removing the watchdog. The bumped playSeq makes the old
     * watchdog return early, and the next resolve replaces it. decoderInitRetry is not reset here.
     */
    private void applyLineChange() {
        playSeq++;
        try {
            host.onStopForZap();
        } catch (Throwable ignored) {
        }
        if (PcdnSession.hasActiveSession()) {
            PcdnSession.abortPending();
        }
        readyLine = -1;
        sameLineRetry = 0;
        resolveRetry = 0;
        main.removeCallbacks(playLive);
        main.postDelayed(playLive, PLAY_SCHEDULE_MS);
    }

    /**
     * Every retry goes through cancel first, so a failed attempt's resolve callback cannot start
     * playback later.
     */
    private void scheduleRetry() {
        cancel();
        main.postDelayed(playLive, PLAY_SCHEDULE_MS);
    }

    private void resolveAndPlay() {
        // May replace channel with a cached copy that has urls, so channel is read again after
        // this call.
        hydrateUrlsIfNeeded();
        if (channel == null) {
            return;
        }
        if (channel.urls == null || channel.urls.isEmpty()) {
            host.onGiveUpPlay();
            return;
        }
        // The sequence and channel are captured together, and a callback must match both to be
        // acted on.
        final int requestSeq = ++playSeq;
        final Channel requested = channel;
        // An out-of-range line or an empty normalized URL counts as a resolve failure.
        if (lineIndex < 0 || lineIndex >= requested.urls.size()) {
            errorResolveOrNextSource();
            return;
        }
        String raw = (String) requested.urls.get(lineIndex);
        String src = StreamUrls.normalize(raw);
        if (src.isEmpty()) {
            errorResolveOrNextSource();
            return;
        }
        try {
            host.onResolveStart();
        } catch (Throwable ignored) {
        }
        resolveWatchSeq = requestSeq;
        main.removeCallbacks(resolveWatchdog);
        // The timeout is in seconds from the settings; zero or a negative value falls back to 20
        // s. Multiplying by 1000L keeps the product in long.
        int sec = UiSettings.getPlayTimeout(appCtx);
        if (sec <= 0) {
            sec = 20;
        }
        main.postDelayed(resolveWatchdog, sec * 1000L);
        // The result is reposted to the main handler, so engine state is only read and changed
        // there.
        PcdnSession.preparePlay(appCtx, raw, new PcdnSession.Result() {
            @Override
            public void onUrl(String play) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // 丢弃已过期请求的回调
                        if (requestSeq != playSeq || requested != channel) {
                            return;
                        }
                        // The request is still current, so its watchdog is no longer needed.
                        main.removeCallbacks(resolveWatchdog);
                        // An empty, null or error-marked URL goes through the resolve-retry path
                        // instead of playback.
                        if (play == null || play.isEmpty() || StreamUrls.isErrorUrl(play)) {
                            errorResolveOrNextSource();
                            return;
                        }
                        resolveRetry = 0;
                        host.onBeginPlay(play);
                    }
                });
            }
        });
    }

    /**
     * Acts only when the channel has no urls and a positive id. It swaps in the cached channel,
     * clamps the line to its urls and tells the host which channel is being played.
     */
    private void hydrateUrlsIfNeeded() {
        if (channel == null || (channel.urls != null && !channel.urls.isEmpty())) {
            return;
        }
        if (channel.channelId <= 0) {
            return;
        }
        Channel cached = ChannelCache.findChannel(channel.channelId);
        if (cached != null && cached.urls != null && !cached.urls.isEmpty()) {
            channel = cached;
            if (lineIndex < 0 || lineIndex >= channel.urls.size()) {
                lineIndex = 0;
            }
            try {
                host.onChannelForPlay(channel);
            } catch (Throwable ignored) {
            }
        }
    }
}
