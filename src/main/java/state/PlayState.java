package state;

import android.os.SystemClock;

/**
 * Process-wide playback bookkeeping: whether a stream was ever opened and when the decode engine
 * last started.
 */
public final class PlayState {
    /** Set on every stream open and kept for the life of the process. */
    public static volatile boolean opened;
    /** elapsedRealtime of the last engine start, 0 before the first. */
    public static volatile long lastStartMs;

    private PlayState() {
    }

    public static void onStarted() {
        lastStartMs = SystemClock.elapsedRealtime();
    }
}
