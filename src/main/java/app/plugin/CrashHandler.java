package app.plugin;

import android.content.Context;

import app.util.AppHelper;
import util.PlaybackCrashListener;

/**
 * Default uncaught-exception handler: writes a crash log, tells the player when one of its threads
 * died, then hands the error to the handler that was installed before it (which ends the process).
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    /** Start of the current error window of the main-looper guard (uptime ms). */
    public static long errorWindowStart;

    /** Errors caught by the main-looper guard within the current window. */
    public static int errorCount;

    private final Thread.UncaughtExceptionHandler previous;
    private final Context appContext;

    public CrashHandler(Thread.UncaughtExceptionHandler previous, Context appContext) {
        this.previous = previous;
        this.appContext = appContext;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        handleCrash(appContext, thread, error, "uncaught");
        if (previous != null) {
            previous.uncaughtException(thread, error);
        } else {
            // No earlier handler: printed the way the VM does when none is installed.
            System.err.print("Exception in thread \"" + thread.getName() + "\" ");
            error.printStackTrace(System.err);
        }
    }

    /**
     * Records one caught error without ending the process. Errors on the player's worker threads
     * (the P2P session threads "ms-pcdn-*" and URL resolvers "ms-urlPar-*") are passed to the
     * playback crash listener.
     */
    public static void handleCrash(Context context, Thread thread, Throwable error, String where) {
        String name = thread != null ? thread.getName() : "?";
        if (context != null) {
            try {
                CrashReporter.writeCrashLog(context, where + " [" + name + "]", error);
            } catch (Throwable ignored) {
            }
        }
        PlaybackCrashListener listener = AppHelper.playbackCrashListener;
        if (listener != null && thread != null && (name.startsWith("ms-pcdn") || name.startsWith("ms-urlPar"))) {
            try {
                listener.onPlayThreadCrash(error);
            } catch (Throwable ignored) {
            }
        }
    }
}
