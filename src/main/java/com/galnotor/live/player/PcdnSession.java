package com.galnotor.live.player;

import android.content.Context;

import async.PlayUrl;

import com.galnotor.live.UiSettings;
import com.galnotor.live.pcdn.Pcdn;
import com.galnotor.live.plugin.PluginHost;

import java.net.URLDecoder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import app.tasks.StreamUrls;

/**
 * P2P (PCDN) session orchestrator: every open/pause/close of the engine runs on ONE worker so
 * their order is fixed; a monotonically increasing {@link #GENERATION} tags every open so a stale
 * in-flight one closes itself, and a hard-close timer only acts when it was never superseded.
 *
 * <p>Also owns the play-URL pipeline ({@link #preparePlay} / {@link #prepareCatchup} /
 * {@link #prepareTimeshift}): parse flags, resolve via plugin, normalize, then either open the
 * mshd URL over P2P or hand out a direct/proxied URL. Results are delivered through
 * {@link Result} from a background thread.</p>
 */
public final class PcdnSession {

    /** Deadline for a P2P open before it is reported as failed. */
    private static final int OPEN_TIMEOUT_MS = 35_000;
    /** Bounded wait for a pause posted to the worker. */
    private static final long STOP_SYNC_MS = 5_000L;
    /** Grace from a pause to the hard engine close. */
    private static final long XFER_GRACE_MS = 5_000L;

    /** Single worker for all session gatekeeping, so engine ops keep their order. */
    private static final ExecutorService WORKER =
            Executors.newSingleThreadExecutor(new ThreadFactory() {
                // The counter only numbers thread names; a single-thread executor makes a new
                // thread only after the previous one died.
                private final AtomicInteger n = new AtomicInteger();

                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "ms-pcdn-" + n.incrementAndGet());
                    // Daemon threads do not keep the process alive on their own.
                    t.setDaemon(true);
                    // Recorded so callers can tell they are already on the worker and run inline;
                    // posting to this single thread and waiting from it would only sit out the
                    // wait timeout.
                    workerThread = t;
                    return t;
                }
            });
    /** Pooled: a slow parse must not block the next prepare. */
    private static final ExecutorService PARSE =
            Executors.newCachedThreadPool(new ThreadFactory() {
                private final AtomicInteger n = new AtomicInteger();

                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "ms-urlPar-" + n.incrementAndGet());
                    t.setDaemon(true);
                    return t;
                }
            });
    private static final ScheduledExecutorService TIMER =
            Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "ms-pcdn-timeout");
                    t.setDaemon(true);
                    return t;
                }
            });
    /** The engine close runs here, not on the worker, so the worker is never held by it. */
    private static final ExecutorService CLOSER =
            Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "ms-pcdn-close");
                    t.setDaemon(true);
                    return t;
                }
            });

    /**
     * Bumped by every open, pause, abort and teardown; an open compares its captured value to
     * decide whether it is still current.
     */
    private static final AtomicInteger GENERATION = new AtomicInteger(0);
    /** Bumped on every destroy — an open started against an older epoch closes its handle when it lands. */
    private static final AtomicInteger EPOCH = new AtomicInteger(0);
    /** Bumped whenever an armed hard-close is withdrawn or re-armed; a hard-close fires only if unchanged. */
    private static final AtomicInteger HARD_GEN = new AtomicInteger(0);

    /** The single worker thread, set by its ThreadFactory. */
    private static volatile Thread workerThread;
    /** True while the transfer is paused; cleared on the next open or destroy. */
    private static volatile boolean xferPaused;
    /** The armed hard-close, if any. */
    private static ScheduledFuture<?> hardClose;

    /** The engine handle currently being fetched. */
    private static volatile int activeHandle;

    /** Last resolved url, served back by {@link #stickyFor}. */
    private static volatile String sStickyUrl;
    /** Request headers captured for {@link #sStickyUrl}. */
    private static volatile Map<String, String> sStickyHdr;

    private PcdnSession() {}

    // ---- worker gatekeeping ----

    /**
     * Invalidates any in-flight open so a late one closes itself instead of taking the current
     * engine slot, without tearing down the active session.
     */
    public static void abortPending() {
        // Only GENERATION moves, so the active handle stays open. An open still in flight finds
        // itself stale, closes its handle and delivers no result, and its timeout also skips.
        GENERATION.incrementAndGet();
    }

    private static void cancelHardClose() {
        // Bumped before cancelling, so a timer task that has already started sees a changed
        // generation and does nothing; cancel(false) never interrupts it.
        HARD_GEN.incrementAndGet();
        Future<?> f = hardClose;
        hardClose = null;
        if (f != null) f.cancel(false);
    }

    /** Drops the remembered resolved url and its headers. */
    public static void clearResolvedSticky() {
        sStickyUrl = null;
        sStickyHdr = null;
    }

    /**
     * Closes the active handle on the CLOSER thread and waits (bounded) for the close call to
     * return; with {@code sync} it waits longer and also for pending closes to go idle.
     */
    private static void closeActive(boolean sync) {
        // Cleared before the close is posted, so hasActiveSession turns false at once and a
        // repeated call finds nothing to close.
        if (activeHandle <= 0) return;
        final int handle = activeHandle;
        activeHandle = 0;
        final CountDownLatch closeReturned = new CountDownLatch(1);
        CLOSER.execute(new Runnable() {
            @Override public void run() {
                try {
                    Pcdn.close(handle);
                } catch (Throwable ignored) {
                }
                // Released before the idle wait, so a non-sync caller resumes as soon as close
                // returns.
                closeReturned.countDown();
                try {
                    Pcdn.awaitClosesIdle(8_000);
                } catch (Throwable ignored) {}
            }
        });
        // In seconds: up to 10 s with sync, 2 s without. On timeout the caller moves on while the
        // close still runs.
        long deadline = sync ? 10 : 2;
        try {
            closeReturned.await(deadline, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // A sync caller can hold the worker for up to 10 s + 8 s = 18 s.
        if (sync) Pcdn.awaitClosesIdle(8_000);
    }

    private static void destroyOnThisWorker() {
        destroyOnThisWorker(false);
    }

    /** Full teardown of the session; must run on the worker. */
    private static void destroyOnThisWorker(boolean sync) {
        // Withdrawn first so a pending hard-close cannot run a second teardown.
        cancelHardClose();
        xferPaused = false;
        clearResolvedSticky();
        // With no active handle neither counter is bumped, so an open still in flight is not made
        // stale by this call.
        if (activeHandle <= 0) {
            return;
        }
        // Both counters move, so an open in flight closes its handle when it lands and its timeout
        // skips.
        EPOCH.incrementAndGet();
        GENERATION.incrementAndGet();
        Pcdn.closeMsp2p();
        closeActive(sync);
    }

    public static boolean hasActiveSession() {
        return activeHandle > 0;
    }

    public static boolean isXferPaused() {
        return xferPaused;
    }

    /**
     * Runs on the worker only. An empty url or an unavailable engine reports null at once, without
     * touching the counters or the hard-close.
     */
    private static void openOnWorker(final String mshdUrl, final Result cb) {
        if (mshdUrl == null || mshdUrl.isEmpty()) {
            cb.onUrl(null);
            return;
        }
        if (!Pcdn.available()) {
            cb.onUrl(null);
            return;
        }
        // A (re)open is a live context: withdraw any armed hard-close and clear the pause.
        cancelHardClose();
        xferPaused = false;
        // A fresh generation makes every earlier open stale. The epoch is only read, since only
        // teardown moves it.
        final int gen = GENERATION.incrementAndGet();
        final int epoch = EPOCH.get();
        // Exactly one of the timeout, onReady and the synchronous failure below delivers a result;
        // whichever wins the compareAndSet settles it.
        final AtomicBoolean done = new AtomicBoolean(false);
        final Runnable timeout = new Runnable() {
            @Override public void run() {
                if (gen != GENERATION.get()) return; // a newer open superseded this one
                if (!done.compareAndSet(false, true)) return; // the open already completed
                cb.onUrl(null);
            }
        };
        // 1-element box → final ref so the SUCCESS path can cancel the deadline before it fires.
        final ScheduledFuture<?>[] timeoutBox = new ScheduledFuture<?>[1];
        // Armed before the idle wait, so the up to 8 s wait below counts against the same 35 s
        // budget.
        timeoutBox[0] = TIMER.schedule(timeout, OPEN_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        final AtomicInteger handleBox = new AtomicInteger(0);
        // Wait (bounded) for earlier closes to finish before the new open goes out.
        Pcdn.awaitClosesIdle(8_000);
        // If onReady runs before openUrlAsync returns, it reads 0 from handleBox; the handle is
        // then recorded after the call returns instead (and a stale one closed after that).
        handleBox.set(Pcdn.openUrlAsync(mshdUrl, 1, new Pcdn.Ready() {
            @Override public void onReady(final String url) {
                final int handle = handleBox.get();
                // A teardown moves EPOCH, and a newer open, pause or abort moves GENERATION.
                // Either makes this open stale, and a stale open delivers no result.
                boolean stale = epoch != EPOCH.get() || gen != GENERATION.get();
                if (stale) {
                    // Destroyed or superseded while opening — close the handle on the worker.
                    if (handle > 0) {
                        // Cleared only while it is still this handle, so a newer session's handle
                        // is kept.
                        if (activeHandle == handle) {
                            activeHandle = 0;
                        }
                        // Posted to the worker so the close keeps its order with the other engine
                        // operations.
                        WORKER.execute(new Runnable() {
                            @Override public void run() {
                                Pcdn.close(handle);
                            }
                        });
                    } else {
                        // Called before openUrlAsync returned: the worker runs this after the open
                        // has recorded its handle, and closes it there.
                        WORKER.execute(new Runnable() {
                            @Override public void run() {
                                int late = handleBox.get();
                                if (late <= 0) return;
                                if (activeHandle == late) activeHandle = 0;
                                Pcdn.close(late);
                            }
                        });
                    }
                    return;
                }
                // Lost to the timeout, which has already reported null.
                if (!done.compareAndSet(false, true)) return;
                ScheduledFuture<?> f = timeoutBox[0];
                if (f != null) f.cancel(false);
                // A null or empty url from the engine counts as a failed open.
                if (url != null && !url.isEmpty()) {
                    if (handle > 0) {
                        activeHandle = handle;
                    }
                    cb.onUrl(url);
                    return;
                }
                cb.onUrl(null);
            }
        }));
        int openedHandle = handleBox.get();
        // A positive handle becomes active even before onReady. Zero or less is an immediate
        // failure, unless the timeout or onReady settled first.
        if (openedHandle > 0) {
            activeHandle = openedHandle;
        } else {
            if (!done.compareAndSet(false, true)) return; // already settled elsewhere
            ScheduledFuture<?> f = timeoutBox[0];
            if (f != null) f.cancel(false);
            cb.onUrl(null);
        }
    }

    private static void pauseOnThisWorker() {
        // Without an active handle there is nothing to pause and no hard-close is armed.
        if (activeHandle <= 0) {
            return;
        }
        // A repeated pause re-arms the hard-close, so each stop pushes it out again: stops at 0 s
        // and 3 s close the engine at 8 s.
        if (xferPaused) {
            scheduleHardClose(); // already paused: re-arm the hard-close
            return;
        }
        // Makes an open still in flight stale before the transfer is paused.
        GENERATION.incrementAndGet();
        xferPaused = true;
        Pcdn.pauseXfer();
        scheduleHardClose();
    }

    /** Arms the hard engine close; it fires only if no other arm or cancel happened meanwhile. */
    private static void scheduleHardClose() {
        // The generation is checked on the timer and again on the worker, because a cancel or
        // reopen can land between the two.
        final int gen = HARD_GEN.incrementAndGet();
        Future<?> f = hardClose;
        if (f != null) f.cancel(false);
        hardClose = TIMER.schedule(new Runnable() {
            @Override
            public void run() {
                if (gen != HARD_GEN.get()) {
                    return;
                }
                WORKER.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (gen != HARD_GEN.get()) {
                            return;
                        }
                        // Non-sync teardown: the worker waits at most 2 s for the close call.
                        destroyOnThisWorker();
                    }
                });
            }
        }, XFER_GRACE_MS, TimeUnit.MILLISECONDS);
    }

    // ---- the play-URL pipeline (all heavy work off the caller) ----

    /**
     * Shared catchup/timeshift pipeline: resolves through the plugin with the given action,
     * channel/program ids and time window, then opens or hands out the resulting url.
     */
    private static void prepareAt(final Context ctx,
            final int action,
            final String in, final String channelId, final String epgId, final String backId,
            final long startMs, final long endMs,
            final Result cb) {
        if (cb == null) {
            return;
        }
        PARSE.execute(new Runnable() {
            @Override
            public void run() {
                // A null input is treated as empty and yields a null result.
                String raw = in == null ? "" : in;
                if (raw.isEmpty()) {
                    cb.onUrl(null);
                    return;
                }
                // Capture the source-stated player type and re-apply it on every result.
                final int[] forcedNow = {StreamUrls.getPlayerType(raw)};
                String body = StreamUrls.stripSchemePrefix(raw);
                final Result res = new Result() {
                    @Override
                    public void onUrl(String url) {
                        cb.onUrl(StreamUrls.withPlayerPrefix(forcedNow[0], url));
                    }
                };
                // Anything but a local loopback url stops the running third-party P2P first.
                if (!StreamUrls.isLocalHttpUrl(body)) {
                    // Blocks this parse thread for up to STOP_SYNC_MS (5 s) while the pause runs
                    // on the worker.
                    stopThirdPartyP2p();
                }

                Map<String, String> headers = null;
                if (PluginHost.isEnabled()) {
                    // Null channel and back ids go out as empty strings; epgId is passed as given.
                    PlayUrl pr = PluginHost.resolvePlay(action, channelId == null ? "" : channelId,
                            body, epgId, backId == null ? "" : backId, startMs, endMs);
                    String play = pr.url;
                    if (play == null || play.length() == 0 || StreamUrls.isErrorUrl(play)) {
                        res.onUrl(null);
                        return;
                    }
                    // Plugin headers are used as returned, even when null or empty.
                    headers = pr.headers;
                    body = StreamUrls.normalize(play);
                } else if (action != 3) {
                    res.onUrl(null);
                    return;
                }
                if (body.isEmpty() || StreamUrls.isErrorUrl(body)) {
                    res.onUrl(null);
                    return;
                }
                // A player type stated by the resolved url overrides the one taken from the
                // source.
                int urlType = StreamUrls.getPlayerType(body);
                if (urlType >= 0) {
                    body = StreamUrls.stripSchemePrefix(body);
                    forcedNow[0] = urlType;
                }
                String streamUrl = StreamUrls.expandPlaceholders(body);
                if (streamUrl.isEmpty()) {
                    res.onUrl(null);
                    return;
                }

                if (StreamUrls.isMshdUrl(streamUrl)) {
                    // The P2P open itself runs on the engine worker.
                    final String mshdUrl = streamUrl;
                    final Map<String, String> mshdHdr = headers;
                    WORKER.execute(new Runnable() {
                        @Override
                        public void run() {
                            // Done here as well as in openOnWorker, so an open that fails its
                            // early checks still withdraws the hard-close and clears the pause.
                            cancelHardClose();
                            xferPaused = false;
                            rememberResolved(mshdUrl, mshdHdr);
                            openOnWorker(mshdUrl, res);
                        }
                    });
                    return;
                }

                streamUrl = StreamUrls.applyPcdnPrefix(ctx, streamUrl);
                // No stated player type on a TV profile: an RTP/UDP source is forced to player type 0.
                if (forcedNow[0] < 0 && ctx != null && UiSettings.isTvDevice(ctx)
                        && StreamUrls.isRtpUdpUrl(streamUrl)) {
                    streamUrl = StreamUrls.withPlayerPrefix(0, streamUrl);
                    forcedNow[0] = 0;
                }
                // A stated non-zero player type, or auto with a non-zero player mode, plays directly.
                int forced = forcedNow[0];
                // Example: no stated type (-1) with player mode 1 plays directly, while a stated
                // type 0 goes on to the proxy checks.
                if (forced > 0 || (forced < 0 && (ctx == null || UiSettings.getEffectiveSoftMode(ctx) != 0))) {
                    rememberResolved(streamUrl, headers);
                    res.onUrl(streamUrl);
                    return;
                }
                if (StreamUrls.protocolPrefixLength(streamUrl) == 8) {
                    rememberResolved(streamUrl, headers);
                    res.onUrl(streamUrl);
                    return;
                }
                streamUrl = StreamUrls.stripYsptePrefix(streamUrl);
                if (!StreamUrls.needsProxy(streamUrl)) {
                    rememberResolved(streamUrl, headers);
                    res.onUrl(streamUrl);
                    return;
                }
                String playUrl = Pcdn.proxyPlayUrl(streamUrl, headers);
                // Without a proxy url keep the cleaned stream url.
                if (playUrl == null || playUrl.length() == 0) {
                    playUrl = streamUrl;
                }
                rememberResolved(playUrl, headers);
                res.onUrl(playUrl);
            }
        });
    }

    /** EPG program catchup. See {@link #prepareAt}. */
    public static void prepareCatchup(Context ctx,
            String playUrl, String channelId, String programId, String userId, long date, long dateEnd,
            Result cb) {
        // The program id goes into the epgId slot and the user id into the backId slot.
        prepareAt(ctx, 1, playUrl, channelId, programId, userId, date, dateEnd, cb);
    }

    /** Plays a URL; an optional "|key=value&..." block after the url supplies request headers. */
    public static void preparePlay(final Context ctx,
            final String rawUrl,
            final Result cb) {
        if (cb == null) {
            return;
        }
        PARSE.execute(new Runnable() {
            @Override
            public void run() {
                // An input that normalizes to empty yields a null result.
                String url = StreamUrls.normalize(rawUrl);
                if (url.isEmpty()) {
                    cb.onUrl(null);
                    return;
                }
                // Capture the source-stated player type and re-apply it on every result.
                final int[] forcedNow = {StreamUrls.getPlayerType(url)};
                String body = StreamUrls.stripSchemePrefix(url);
                final Result res = new Result() {
                    @Override
                    public void onUrl(String url) {
                        cb.onUrl(StreamUrls.withPlayerPrefix(forcedNow[0], url));
                    }
                };
                // Header block: the text after the first '|' up to an optional '$' suffix,
                // '&'-joined key=value pairs with URL-encoded values; empty values are skipped.
                Map<String, String> headers = null;
                // Headers are split from rawUrl, not from the normalized url.
                String raw = rawUrl;
                int bar = raw == null ? -1 : raw.indexOf('|');
                if (bar >= 0) {
                    String ext = raw.substring(bar + 1);
                    int dollar = ext.indexOf('$'); // option suffix — not headers
                    if (dollar >= 0) {
                        ext = ext.substring(0, dollar);
                    }
                    // Example: "a=1&b=&c&=x&d=%20z%20" gives {a=1, d=z}: b is empty, c has no '=',
                    // and "=x" has an empty key. A duplicate key keeps its first position but
                    // takes the last value.
                    for (String pair : ext.split("&")) {
                        int eq = pair.indexOf('=');
                        if (eq <= 0) {
                            continue;
                        }
                        String v;
                        try {
                            // URLDecoder also turns '+' into a space.
                            v = URLDecoder.decode(pair.substring(eq + 1), "UTF-8").trim();
                        } catch (Throwable t) {
                            continue; // skip a value that cannot be decoded
                        }
                        if (v.isEmpty()) {
                            continue;
                        }
                        if (headers == null) {
                            headers = new LinkedHashMap<String, String>();
                        }
                        headers.put(pair.substring(0, eq).trim(), v);
                    }
                }
                // Anything but a local loopback url stops the running third-party P2P first.
                if (!StreamUrls.isLocalHttpUrl(body)) {
                    stopThirdPartyP2p();
                }

                if (PluginHost.isEnabled()) {
                    // Action 0 with no ids and no time window is the plain-play request.
                    PlayUrl pr = PluginHost.resolvePlay(0, "", body, null, null, 0L, 0L);
                    String play = pr.url;
                    if (play == null || play.length() == 0 || StreamUrls.isErrorUrl(play)) {
                        res.onUrl(null);
                        return;
                    }
                    body = StreamUrls.normalize(play);
                    // Headers returned by the plugin replace the ones split from the raw url.
                    Map<String, String> pp = pr.headers;
                    // Unlike catchup and timeshift, a null or empty plugin map here keeps the
                    // headers taken from the url.
                    if (pp != null && !pp.isEmpty()) {
                        headers = pp;
                    }
                }
                if (StreamUrls.isErrorUrl(body) || body.isEmpty()) {
                    res.onUrl(null);
                    return;
                }
                int urlType = StreamUrls.getPlayerType(body);
                if (urlType >= 0) {
                    body = StreamUrls.stripSchemePrefix(body);
                    forcedNow[0] = urlType;
                }
                String streamUrl = StreamUrls.expandPlaceholders(body);
                if (streamUrl.isEmpty()) {
                    res.onUrl(null);
                    return;
                }

                // Attached before get so the session exists; with no session or an empty result
                // the play yields null.
                if (StreamUrls.isTvbusUrl(streamUrl)) {
                    TvbSession.attach(ctx);
                    TvbSession session = TvbSession.get();
                    final String r = session == null ? null : session.playUrl(streamUrl, null);
                    if (r == null || r.length() == 0) {
                        res.onUrl(null);
                        return;
                    }
                    rememberResolved(r, headers);
                    res.onUrl(r);
                    return;
                }

                if (StreamUrls.isMshdUrl(streamUrl)) {
                    // The P2P open itself runs on the engine worker.
                    final String mshdUrl = streamUrl;
                    final Map<String, String> mshdHdr = headers;
                    WORKER.execute(new Runnable() {
                        @Override
                        public void run() {
                            cancelHardClose();
                            xferPaused = false;
                            rememberResolved(mshdUrl, mshdHdr);
                            openOnWorker(mshdUrl, res);
                        }
                    });
                    return;
                }

                streamUrl = StreamUrls.applyPcdnPrefix(ctx, streamUrl);
                // No stated player type on a TV profile: an RTP/UDP source is forced to player type 0.
                if (forcedNow[0] < 0 && ctx != null && UiSettings.isTvDevice(ctx)
                        && StreamUrls.isRtpUdpUrl(streamUrl)) {
                    streamUrl = StreamUrls.withPlayerPrefix(0, streamUrl);
                    forcedNow[0] = 0;
                }
                // A stated non-zero player type, or auto with a non-zero player mode, plays directly.
                int forced = forcedNow[0];
                if (forced > 0 || (forced < 0 && (ctx == null || UiSettings.getEffectiveSoftMode(ctx) != 0))) {
                    rememberResolved(streamUrl, headers);
                    res.onUrl(streamUrl);
                    return;
                }
                if (StreamUrls.protocolPrefixLength(streamUrl) == 8) {
                    rememberResolved(streamUrl, headers);
                    res.onUrl(streamUrl);
                    return;
                }
                streamUrl = StreamUrls.stripYsptePrefix(streamUrl);
                if (!StreamUrls.needsProxy(streamUrl)) {
                    rememberResolved(streamUrl, headers);
                    res.onUrl(streamUrl);
                    return;
                }
                String playUrl = Pcdn.proxyPlayUrl(streamUrl, headers);
                // Without a proxy url keep the cleaned stream url.
                if (playUrl == null || playUrl.length() == 0) {
                    playUrl = streamUrl;
                }
                rememberResolved(playUrl, headers);
                res.onUrl(playUrl);
            }
        });
    }

    /** Timeshift from {@code date} on; see {@link #prepareAt}. */
    public static void prepareTimeshift(Context ctx, String url, String cid,
            String name, String epg, long date, Result cb) {
        // The name goes into the epgId slot and epg into the backId slot.
        prepareAt(ctx, 3, StreamUrls.normalize(url), cid, name, epg, date, 0L, cb);
    }

    // ---- lifecycle ----

    /** Tears the session down synchronously (inline on the worker, else posted and awaited up to 4s). */
    public static void releaseAllSync() {
        // Withdrawn on the calling thread first, so a hard-close already queued on the worker sees
        // a changed generation and skips.
        cancelHardClose();
        // On the worker, run inline: a posted task would not start until this one returns.
        if (Thread.currentThread() == workerThread) {
            destroyOnThisWorker(true);
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        WORKER.execute(new Runnable() {
            @Override
            public void run() {
                destroyOnThisWorker(true);
                done.countDown();
            }
        });
        try {
            // Waits only 4 s, less than a sync teardown may take, so this can return while the
            // teardown still runs.
            done.await(4L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Remembers the resolved url and its headers for {@link #stickyFor}. */
    public static void rememberResolved(String url, Map<String, String> headers) {
        // Stored in the same normalized, prefix-stripped form that stickyFor compares against.
        String u = StreamUrls.stripSchemePrefix(StreamUrls.normalize(url));
        sStickyUrl = u == null || u.isEmpty() ? null : u;
        // Null headers are kept as null.
        sStickyHdr = headers;
    }

    public static void stopPlay() {
        stopThirdPartyP2p();
    }

    /** Stops the TVBus session and pauses the P2P session, waiting (bounded) for the pause. */
    public static void stopThirdPartyP2p() {
        TvbSession.stop();
        // Inline on the worker, since a posted pause could not run before this returns.
        if (Thread.currentThread() == workerThread) {
            pauseOnThisWorker();
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        WORKER.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    pauseOnThisWorker();
                } finally {
                    // Counted down in finally, so a throwing pause does not hold the caller for
                    // the full wait.
                    done.countDown();
                }
            }
        });
        try {
            done.await(STOP_SYNC_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Posts a pause to the worker without waiting. */
    public static void stopFully() {
        WORKER.execute(new Runnable() {
            @Override
            public void run() {
                pauseOnThisWorker();
            }
        });
    }

    /**
     * Returns the normalized url with the headers remembered for it, or with no headers when it
     * is not the remembered url.
     */
    public static PlayUrl stickyFor(String url) {
        String u = StreamUrls.stripSchemePrefix(StreamUrls.normalize(url));
        // A mismatch returns the normalized url with an empty header map; a match carries null
        // headers if none were remembered.
        if (u == null || u.length() == 0 || !u.equals(sStickyUrl)) {
            return new PlayUrl(u, Collections.<String, String>emptyMap());
        }
        Map<String, String> h = sStickyHdr;
        return new PlayUrl(u, h);
    }

    /**
     * Called on a background thread: a parse thread, the worker, the timeout timer or the engine's
     * ready callback.
     */
    public interface Result {
        /** @param url the playable url, or null when nothing could be delivered. */
        void onUrl(String url);
    }

}
