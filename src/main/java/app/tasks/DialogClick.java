package app.tasks;

import app.settings.VoidAction;

/**
 * A dialog button that runs a ClearCrashRecordsTask.
 */
public final class DialogClick implements VoidAction {
    public final ClearCrashRecordsTask callback;

    public DialogClick(ClearCrashRecordsTask callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.run();
    }
}
