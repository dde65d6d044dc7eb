/*
 * Runs one SettingsPanel job chosen by kind. Kind 0 syncs channels from the target URL and reports
 * the count through ImportResultTask kind 2 on the UI thread. Kind 1 redeems the target as a card
 * and posts the reply as UiTask kind 23 on the UI thread. Any other kind passes the text to
 * SettingsPanel.handleInput while the panel is active.
 */
package app.settings;

import com.galnotor.live.App;

import app.core.Activation;
import app.tasks.ChannelSync;

public final class SettingsImportTask implements Runnable {
    public final int kind;
    public final SettingsPanel owner;
    public final String target;

    public SettingsImportTask(SettingsPanel owner, String target, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // -1 is reported when App.instance is null or syncFromUrl throws.
                int count = -1;
                try {
                    App application = App.instance;
                    if (application != null) {
                        count = ChannelSync.syncFromUrl(application, this.target);
                    }
                } catch (Throwable th) {
                }
                this.owner.activity.runOnUiThread(new ImportResultTask(this, count, 2));
                return;
            case 1:
                SettingsPanel dialogOwner2 = this.owner;
                String str2 = this.target;
                String redeemCard = Activation.redeemCard(str2);
                dialogOwner2.activity.runOnUiThread(new UiTask(this, redeemCard, 23));
                return;
            case 2:
                SettingsPanel panel = this.owner;
                String text = this.target;
                // Kinds 2 and above behave identically and skip a panel that is no longer active.
                if (panel.isActive()) {
                    SettingsPanel.handleInput(panel, text);
                    return;
                }
                return;
            default:
                SettingsPanel panel2 = this.owner;
                String text2 = this.target;
                if (panel2.isActive()) {
                    SettingsPanel.handleInput(panel2, text2);
                    return;
                }
                return;
        }
    }
}
