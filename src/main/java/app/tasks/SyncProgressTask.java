package app.tasks;

import android.app.Activity;

import app.plugin.StorageUtil;
import com.galnotor.live.App;
import locale.Localizer;

/**
 * Main-thread step of a background job. Kind 1 shows the channel sync progress (percent in value)
 * over the resumed activity at progress level 10; MainTask 9 hides it when the sync ends.
 */
public final class SyncProgressTask implements Runnable {
    public final int value;
    public final int kind;

    public SyncProgressTask(int value, int kind) {
        this.value = value;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1: {
                Activity top = App.resumedActivity;
                if (top != null && !top.isFinishing()) {
                    StorageUtil.showDownloadProgress(top, Localizer.getString("sync.progress", "Syncing channels", "正在同步频道"), value, 10);
                }
                break;
            }
            default:
                break;
        }
    }
}
