package app.tasks;

import android.content.Context;

import app.plugin.CrashReporter;
import app.plugin.PendingLaunch;

import java.io.File;

/**
 * Action of the previous-crash notice (StartupTask 5). Kind 5 deletes the crash records, so the
 * notice is not shown again for them.
 */
public final class ClearCrashRecordsTask implements Runnable {
    public final StartupTask task;
    public final int kind;

    public ClearCrashRecordsTask(StartupTask task, int kind) {
        this.task = task;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 5: {
                Context context = ((PendingLaunch) task.context).activity;
                File dir = new File(CrashReporter.crashDir(context));
                File[] files = dir.listFiles();
                for (int i = 0; files != null && i < files.length; i++) {
                    if (files[i].isFile()) files[i].delete();
                }
                break;
            }
            default:
                break;
        }
    }
}
