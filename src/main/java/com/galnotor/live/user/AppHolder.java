package com.galnotor.live.user;

/** Holds the running player screen for pushed playback; set and cleared by the player. */
public final class AppHolder {
    public static volatile PlaybackTarget playbackTarget;

    private AppHolder() {}
}
