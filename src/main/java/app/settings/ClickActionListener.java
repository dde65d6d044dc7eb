/*
 * Handles clicks whose meaning depends on action: opening a link from the about screen or the
 * drawer, setting the DVB scan standard, or asking for one numeric scan parameter. context and
 * payload change type with action, so each branch casts them to what it needs. The numeric branch
 * shows an input dialog and hands the parameter key to a CallbackAdapter.
 */
package app.settings;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.view.View;

import app.util.DeliveryStandard;
import com.galnotor.live.ui.AboutActivity;
import locale.Localizer;

/**
 * Click listener for various actions
 */
public final class ClickActionListener implements View.OnClickListener {
    public final int action;
    public final Object context;
    public final Object payload;

    public ClickActionListener(Object context, Object payload, int action) {
        this.action = action;
        this.context = context;
        this.payload = payload;
    }

    @Override
    public void onClick(View v) {
        switch (action) {
            case 0: // open URL
                try {
                    ((AboutActivity) context).startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((String) payload)));
                } catch (Throwable ignored) {
                }
                break;
            case 1: { // standard picker
                DvbScanPanel panel = (DvbScanPanel) context;
                // The standard is written into the panel's tuning object before refreshValues
                // runs, so that refresh sees the new value.
                panel.tuning.standard = (DeliveryStandard) payload;
                panel.refreshValues();
                break;
            }
            // TYPE_CLASS_NUMBER without sign or decimal flags brings up a digits keyboard for
            // whole numbers.
            case 2: { // numeric input dialog
                DvbScanPanel panel = (DvbScanPanel) context;
                String paramKey = (String) payload;
                Activity activity = panel.activity;
                String title;
                String current;
                // Keys f0, f1 and step pick the start, end and step frequency. Any other key falls
                // through to the symbol-rate prompt.
                if ("f0".equals(paramKey)) {
                    title = Localizer.getString("dvb.f0", "Start (MHz)", "起始频率 (MHz)");
                    current = String.valueOf(panel.tuning.startMhz);
                } else if ("f1".equals(paramKey)) {
                    title = Localizer.getString("dvb.f1", "End (MHz)", "结束频率 (MHz)");
                    current = String.valueOf(panel.tuning.endMhz);
                } else if ("step".equals(paramKey)) {
                    title = Localizer.getString("dvb.step", "Step (MHz)", "步进 (MHz)");
                    current = String.valueOf(panel.tuning.stepMhz);
                } else {
                    title = Localizer.getString("dvb.sr", "Symbol rate (kS/s)", "符号率 (kS/s)");
                    current = String.valueOf(panel.tuning.symbolRate);
                }
                // The current value seeds the input, and CallbackAdapter gets the same key.
                DialogManager.showInputDialog(activity,
                        title, null, null, current, InputType.TYPE_CLASS_NUMBER,
                        Localizer.getString("common.ok", "OK", "确定"),
                        new CallbackAdapter(panel, paramKey, 2),
                        Localizer.getString("common.cancel", "Cancel", "取消"));
                break;
            }
            // Any action other than 0 to 2 expects a DrawerController context and opens the
            // payload link from its activity. If the link cannot be opened, the Throwable is
            // swallowed.
            default: // open URL from the drawer
                try {
                    ((DrawerController) context).activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((String) payload)));
                } catch (Throwable ignored) {
                }
                break;
        }
    }
}
