/*
 * Handles the back key for a dialog in one of two modes fixed by the constructor. Mode 0 keeps the
 * owning activity: on back it closes the PlayerActivity overlay after dismissing the empty-home
 * dialog, or dismisses this dialog for any other activity. The other mode dismisses the dialog and
 * then runs the target as a BackAction when it is not null. Only back-key down events are
 * consumed; every other key event returns false.
 */
package app.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import app.util.AppHelper;
import com.galnotor.live.ui.PlayerActivity;

public final class BackKeyListener implements DialogInterface.OnKeyListener {
    /**
     * Set to 0 by the activity constructor and to 1 by the dialog-only one; onKey treats any value
     * other than 0 like 1.
     */
    public final int mode;
    public final Dialog dialog;
    public final Object target;

    public BackKeyListener(Activity activity, Dialog dialog) {
        this.mode = 0;
        this.target = activity;
        this.dialog = dialog;
    }

    public BackKeyListener(Dialog dialog) {
        this.mode = 1;
        this.dialog = dialog;
        this.target = null;
    }

    @Override
    public boolean onKey(DialogInterface iface, int keyCode, KeyEvent event) {
        switch (mode) {
            case 0:
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_BACK) {
                    Activity a = (Activity) target;
                    if (a instanceof PlayerActivity) {
                        AppHelper.dismissEmptyHomeDialog();
                        ((PlayerActivity) a).closeOverlay();
                    } else {
                        dialog.dismiss();
                    }
                    // Returning true consumes the down event, so the dialog's own back handling
                    // does not also run for it.
                    return true;
                }
                return false;
            default:
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    BackAction back = (BackAction) target;
                    if (back != null) back.run();
                    return true;
                }
                return false;
        }
    }
}
