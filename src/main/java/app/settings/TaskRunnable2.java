package app.settings;

import android.os.Handler;

import com.galnotor.live.App;

import app.core.Activation;
import app.tasks.ChannelSync;
import app.tasks.PlaylistLoader;

/**
 * Background job chosen by kind. Results go back to the owner's activity through runOnUiThread.
 */
public final class TaskRunnable2 implements Runnable {
    public final int kind;
    public final SettingsPanel owner;
    public final String target;

    public TaskRunnable2(SettingsPanel dialogOwner, String str, int i) {
        this.kind = i;
        this.owner = dialogOwner;
        this.target = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (kind) {
            case 0:
                SettingsPanel dialogOwner = this.owner;
                String str = this.target;
                // Stays -1 when there is no application instance or the sync throws, so the result
                // task gets -1 on any failure.
                int count = -1;
                try {
                    Handler handler = PlaylistLoader.mainHandler;
                    App application = App.instance;
                    if (application != null) {
                        count = ChannelSync.syncFromUrl(application, str);
                    }
                } catch (Throwable th) {
                }
                dialogOwner.activity.runOnUiThread(new ImportResultTask(this, count, 2));
                return;
            case 1:
                SettingsPanel dialogOwner2 = this.owner;
                String str2 = this.target;
                // The redeem result is handed to the UI thread as is, with no check here.
                String redeemCard = Activation.redeemCard(str2);
                dialogOwner2.activity.runOnUiThread(new UiTask(this, redeemCard, 23));
                return;
            case 2:
                SettingsPanel dialogOwner3 = this.owner;
                String str3 = this.target;
                // Input is dropped once the owner is no longer active. Kind 2 and the default
                // branch behave the same.
                if (dialogOwner3.isActive()) {
                    SettingsPanel.handleInput(dialogOwner3, str3);
                    return;
                }
                return;
            default:
                SettingsPanel dialogOwner4 = this.owner;
                String str4 = this.target;
                if (dialogOwner4.isActive()) {
                    SettingsPanel.handleInput(dialogOwner4, str4);
                    return;
                }
                return;
        }
    }
}
