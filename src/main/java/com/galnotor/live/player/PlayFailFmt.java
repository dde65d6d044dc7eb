package com.galnotor.live.player;

/**
 * Error-detail text for a playback failure raised by the player itself. The cause tags ("timeout",
 * "no-frame", "open IOException", ...) are kept verbatim because the recovery code matches them.
 */
public final class PlayFailFmt {

    private PlayFailFmt() {
    }

    /** Returns the cause as the stored detail; null becomes "". */
    public static String tag(String cause) {
        return cause == null ? "" : cause;
    }
}
