package com.galnotor.live.player;

import android.content.Context;

import com.galnotor.live.pcdn.Pcdn;
import com.galnotor.live.util.SoRelease;

import java.util.Map;

/**
 * Session of the optional third-party P2P engine (libtvcore) that plays tvbus:// and sop://
 * channels through a local http URL. Pcdn loads the library next to libaliiptv; when it is
 * absent no session exists and such lines fail to resolve.
 */
public final class TvbSession {

    /** How long a channel start may take before the engine gives up. */
    private static final int START_TIMEOUT_SEC = 30;

    private static TvbSession current;

    private TvbSession() {
    }

    /** Starts the engine once; does nothing when libtvcore is not loaded or its init fails. */
    public static void attach(Context context) {
        if (context == null) return;
        synchronized (TvbSession.class) {
            if (current != null) return;
            // Triggers the one-time library load, which also tries libtvcore.
            Pcdn.available();
            if (!SoRelease.isLoaded("tvcore")) return;
            try {
                if (!init0(context.getApplicationContext())) return;
            } catch (Throwable t) {
                return;
            }
            current = new TvbSession();
        }
    }

    /** The running session, or null when the engine is not attached. */
    public static synchronized TvbSession get() {
        return current;
    }

    /**
     * Starts the channel on the engine and blocks until it hands out its local play URL. Returns
     * null when the engine fails or times out.
     */
    public String playUrl(String url, Map<String, String> headers) {
        if (url == null || url.isEmpty()) return null;
        String[] flat = null;
        if (headers != null && !headers.isEmpty()) {
            flat = new String[headers.size() * 2];
            int i = 0;
            for (Map.Entry<String, String> e : headers.entrySet()) {
                flat[i++] = e.getKey();
                flat[i++] = e.getValue();
            }
        }
        try {
            String local = start0(url, flat, START_TIMEOUT_SEC);
            return local == null || local.isEmpty() ? null : local;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Stops the current channel; the engine stays attached. */
    public static void stop() {
        if (get() == null) return;
        try {
            stop0();
        } catch (Throwable ignored) {
        }
    }

    /** Shuts the engine down; a later attach starts it again. */
    public static void quit() {
        synchronized (TvbSession.class) {
            if (current == null) return;
            current = null;
            try {
                quit0();
            } catch (Throwable ignored) {
            }
        }
    }

    private static native boolean init0(Context context);
    private static native String start0(String url, String[] headersFlat, int timeoutSec);
    private static native void stop0();
    private static native void quit0();
}
