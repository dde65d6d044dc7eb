package app.plugin;

import android.app.Activity;
import android.app.Dialog;

import java.lang.ref.WeakReference;

/** The crash notice shown before the launch goes on, and the launch step after it. */
public final class LaunchHelper {
    /** The crash notice on screen, or null. */
    public static Dialog crashDialog;
    /** The activity the crash notice was shown over. */
    public static WeakReference<Activity> dialogActivity;

    private LaunchHelper() {}

    /** Closes a crash notice still open over this activity. */
    public static synchronized void dismissDialog(Activity activity) {
        Dialog d = crashDialog;
        Activity owner = dialogActivity == null ? null : dialogActivity.get();
        if (d == null || (owner != null && owner != activity)) return;
        crashDialog = null;
        dialogActivity = null;
        try {
            if (d.isShowing()) d.dismiss();
        } catch (Throwable ignored) {
        }
    }

    /** Goes on with the launch on the activity's main thread, unless it is finishing. */
    public static void proceed(Activity activity, Runnable next) {
        if (activity == null || next == null || activity.isFinishing()) return;
        activity.runOnUiThread(next);
    }
}
