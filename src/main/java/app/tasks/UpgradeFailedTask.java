package app.tasks;

import app.plugin.StorageUtil;

/**
 * Main-thread step after a download job (UiTask) ended. Kind 7: the download failed, so the
 * upgrade progress is hidden.
 */
public final class UpgradeFailedTask implements Runnable {
    public final UiTask task;
    public final int kind;

    public UpgradeFailedTask(UiTask task, int kind) {
        this.task = task;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 7:
                // Same rule as StartupTask 9: only a progress owned by the upgrade (level 30 or
                // below) is reset.
                if (StorageUtil.progressLevel <= 30) {
                    StorageUtil.hideProgress();
                }
                break;
            default:
                break;
        }
    }
}
