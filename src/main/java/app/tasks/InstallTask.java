package app.tasks;

import android.app.Activity;

/**
 * The screen a downloaded package is installed from (StartupTask 9).
 */
public final class InstallTask {
    public final Activity activity;

    public InstallTask(Activity activity) {
        this.activity = activity;
    }
}
