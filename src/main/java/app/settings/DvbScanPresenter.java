package app.settings;

import android.app.Dialog;

/**
 * Presenter of a panel shown in its own dialog over the settings panel (the DVB scan panel): it
 * scales the panel's sizes through the settings panel and closes the dialog, after which the
 * settings panel is laid out again (DeferredAction kind 10).
 */
public final class DvbScanPresenter {
    public final SettingsPanel settingsPanel;
    public final Dialog dialog;

    public DvbScanPresenter(SettingsPanel settingsPanel, Dialog dialog) {
        this.settingsPanel = settingsPanel;
        this.dialog = dialog;
    }

    public final void dismiss() {
        try {
            dialog.dismiss();
        } catch (Throwable ignored) {
        }
        settingsPanel.rootView.post(new DeferredAction(this, 10));
    }
}
