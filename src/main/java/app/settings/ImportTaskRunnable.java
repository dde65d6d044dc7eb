/*
 * Whichever branch runs, the result goes back through runOnUiThread on the owner's activity: the
 * channel count in ImportResultTask kind 1, or the redeem reply string in UiTask kind 6.
 */
package app.settings;

import com.galnotor.live.App;

import app.core.Activation;
import app.tasks.ChannelSync;

/**
 * Same import and redeem work as SettingsImportTask, but reports to a DrawerController. Kind 0 imports a URL,
 * and any other kind redeems a card.
 */
public final class ImportTaskRunnable implements Runnable {
    public final DrawerController owner;
    public final String target;
    public final int kind;

    public ImportTaskRunnable(DrawerController owner, String target, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (kind) {
            case 0:
                // -1 is what gets reported when App.instance is null or syncFromUrl throws.
                int count = -1;
                try {
                    App application = App.instance;
                    if (application != null) {
                        count = ChannelSync.syncFromUrl(application, this.target);
                    }
                } catch (Throwable th) {
                }
                this.owner.activity.runOnUiThread(new ImportResultTask(this, count, 1));
                return;
            default:
                DrawerController listScreen2 = this.owner;
                String str2 = this.target;
                // Unlike the import branch, a throw from redeemCard is not caught here, and then
                // no UI task is posted.
                String redeemCard = Activation.redeemCard(str2);
                listScreen2.activity.runOnUiThread(new UiTask(this, redeemCard, 6));
                return;
        }
    }
}
