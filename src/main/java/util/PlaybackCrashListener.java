package util;

/**
 * Receives a crash that happened on a playback thread. The player view installs one in
 * AppHelper.playbackCrashListener; the crash handler and the decode engine report through it.
 */
public interface PlaybackCrashListener {
    void onPlayThreadCrash(Throwable error);
}
