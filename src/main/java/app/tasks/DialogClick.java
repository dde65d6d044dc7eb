package app.tasks;

import app.settings.VoidAction;

/**
 * A dialog button that runs a TaskCallback.
 */
public final class DialogClick implements VoidAction {
    public final TaskCallback callback;

    public DialogClick(TaskCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.run();
    }
}
