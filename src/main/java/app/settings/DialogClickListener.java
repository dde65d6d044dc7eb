/*
 * Handles clicks on dialog buttons: it closes the dialog, then opens the next screen chosen by the
 * action code given at construction. Code 0 reopens the settings dialog on its "settings" page;
 * any other code starts SetupActivity.
 */
package app.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.galnotor.live.ui.SetupActivity;

import app.util.AppHelper;

public final class DialogClickListener implements View.OnClickListener {
    public final int action;
    public final Dialog dialog;
    public final Activity activity;
    public DialogClickListener(Dialog dialog, Activity activity, int action) {
        this.action = action;
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0:
                dialog.dismiss();
                AppHelper.showSettingsDialog(activity, "settings");
                return;
            // Every code other than 0, including negative ones, lands here and opens
            // SetupActivity.
            default:
                dialog.dismiss();
                activity.startActivity(new Intent(activity, SetupActivity.class));
                return;
        }
    }
}
