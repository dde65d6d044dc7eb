package com.galnotor.live.user;

/** The screen that plays what the LAN server pushes; held in {@link AppHolder#playbackTarget}. */
public interface PlaybackTarget {
}
