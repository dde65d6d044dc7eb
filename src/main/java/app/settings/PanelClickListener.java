/*
 * Dispatches clicks on the DVB scan panel's buttons: dismissing the panel, starting a scan with
 * either flag value, moving between steps with focus placed on a suitable control, and raising a
 * cancel flag. Scanning and step display are DvbScanPanel calls; this class only picks which one
 * to make.
 */
package app.settings;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.plugin.ToastUtil;
import app.util.AppHelper;
import locale.Localizer;

/**
 * Click listener of the DVB scan panel's buttons; action picks the button.
 */
public final class PanelClickListener implements View.OnClickListener {
    public final int action;
    public final DvbScanPanel panel;

    public PanelClickListener(DvbScanPanel panel, int action) {
        this.action = action;
        this.panel = panel;
    }

    @Override
    public void onClick(View v) {
        switch (action) {
            case 0:
                // The panel is dismissed only when at least one stored channel is counted.
                // Otherwise a short toast is shown and the panel stays open.
                int stored = AppHelper.countLocalCardChannels();
                if (stored <= 0) {
                    ToastUtil.show(panel.activity,
                            Localizer.getString("dvb.noStored", "No stored channels",
                                    "\u8fd8\u6ca1\u6709\u641c\u5230\u7684\u9891\u9053"), Toast.LENGTH_SHORT);
                } else {
                    panel.presenter.dismiss();
                }
                break;
            case 1:
                panel.presenter.dismiss();
                break;
            case 2:
                DvbScanPanel.startScan(panel, false);
                break;
            case 3:
                // Options are rebuilt before values and selection are refreshed, so the refresh
                // works on the current option views.
                panel.showStep(2);
                panel.buildOptions();
                panel.refreshValues();
                panel.refreshSelection();
                // Focus the first option, else the start button
                if (!panel.optionViews.isEmpty()) {
                    ((TextView) panel.optionViews.get(0)).requestFocus();
                } else if (panel.btnStart != null) {
                    panel.btnStart.requestFocus();
                }
                break;
            case 4:
                DvbScanPanel.startScan(panel, true);
                break;
            case 5:
                panel.showStep(1);
                if (panel.btnManual != null) {
                    panel.btnManual.requestFocus();
                }
                break;
            case 6:
                // The click only sets AppHelper.dvbScanCancelled; nothing here stops a scan
                // directly.
                AppHelper.dvbScanCancelled = true;
                break;
            default:
                // The default action and action 5 both return to step 1, but they focus different
                // buttons.
                panel.showStep(1);
                if (panel.btnAuto != null) {
                    panel.btnAuto.requestFocus();
                }
                break;
        }
    }
}
