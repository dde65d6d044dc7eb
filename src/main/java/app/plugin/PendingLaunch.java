package app.plugin;

import android.app.Activity;

/** A launch step waiting for the crash notice: where it runs and what runs next. */
public final class PendingLaunch {
    public final Activity activity;
    public final Runnable next;

    public PendingLaunch(Activity activity, Runnable next) {
        this.activity = activity;
        this.next = next;
    }
}
