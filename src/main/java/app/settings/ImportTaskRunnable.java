package app.settings;

import android.os.Handler;

import com.galnotor.live.App;

import app.core.Activation;
import app.tasks.ChannelSync;
import app.tasks.PlaylistLoader;

/**
 * Same import and redeem work as SettingsImportTask, but reports to a DrawerController. Kind 0 imports a URL,
 * and any other kind redeems a card.
 */
public final class ImportTaskRunnable implements Runnable {
    public final DrawerController owner;
    public final String target;
    public final int kind;

    public ImportTaskRunnable(DrawerController listScreen, String str, int i) {
        this.kind = i;
        this.owner = listScreen;
        this.target = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (kind) {
            case 0:
                DrawerController listScreen = this.owner;
                String str = this.target;
                // -1 reaches the result task when there is no application instance or the sync
                // throws.
                int count = -1;
                try {
                    Handler handler = PlaylistLoader.mainHandler;
                    App application = App.instance;
                    if (application != null) {
                        count = ChannelSync.syncFromUrl(application, str);
                    }
                } catch (Throwable th) {
                }
                listScreen.activity.runOnUiThread(new ImportResultTask(this, count, 1));
                return;
            default:
                DrawerController listScreen2 = this.owner;
                String str2 = this.target;
                // The redeem result is handed to the UI thread with no check here.
                String redeemCard = Activation.redeemCard(str2);
                listScreen2.activity.runOnUiThread(new UiTask(this, redeemCard, 6));
                return;
        }
    }
}
