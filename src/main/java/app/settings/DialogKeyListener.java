package app.settings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

/** Adapter dismissing a modal dialog on BACK. */
public final class DialogKeyListener implements DialogInterface.OnKeyListener {
    public final boolean dismissOnBack;
    public final Dialog dialog;
    public final VoidAction onBack;

    public DialogKeyListener(boolean dismissOnBack, Dialog dialog, VoidAction onBack) {
        this.dismissOnBack = dismissOnBack;
        this.dialog = dialog;
        this.onBack = onBack;
    }

    @Override
    public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
        // Only ACTION_DOWN is handled; up and other actions pass through.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }

        // BACK is always consumed, but it dismisses only when dismissOnBack is set. onBack runs
        // after the dismiss.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!dismissOnBack) {
                return true;
            }
            dialog.dismiss();
            if (onBack != null) {
                onBack.run();
            }
            return true;
        }

        return false;
    }
}
