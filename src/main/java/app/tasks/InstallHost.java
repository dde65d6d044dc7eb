package app.tasks;

import android.app.Activity;

/**
 * The screen a downloaded package is installed from (StartupTask 9).
 */
public final class InstallHost {
    public final Activity activity;

    public InstallHost(Activity activity) {
        this.activity = activity;
    }
}
