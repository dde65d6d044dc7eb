package app.tasks;

import android.app.Activity;

import java.io.File;

/**
 * Main-thread result of a finished download job (UiTask). Kind 9: install the downloaded package
 * from the job's activity.
 */
public final class FileResultTask implements Runnable {
    public final UiTask task;
    public final File file;
    public final int kind;

    public FileResultTask(UiTask task, File file, int kind) {
        this.task = task;
        this.file = file;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 9:
                new StartupTask(file, new InstallHost((Activity) task.arg3), 9).run();
                break;
            default:
                break;
        }
    }
}
