package app.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import app.util.AppHelper;

import com.galnotor.live.ui.PlayerActivity;

/**
 * Dismiss listener of the empty-home dialog: forgets the dialog, gives back the orientation it
 * forced, and lets the player resume.
 */
public final class DismissRestoreListener implements DialogInterface.OnDismissListener {
    public final Dialog dialog;
    public final boolean restoreOrientation;
    public final Activity activity;
    public final int savedOrientation;

    public DismissRestoreListener(Dialog dialog, boolean restoreOrientation, Activity activity, int savedOrientation) {
        this.dialog = dialog;
        this.restoreOrientation = restoreOrientation;
        this.activity = activity;
        this.savedOrientation = savedOrientation;
    }

    @Override
    public void onDismiss(DialogInterface d) {
        // Cleared only while it still points at this dialog, so a newer one stays registered.
        if (AppHelper.emptyHomeDialog == dialog) {
            AppHelper.emptyHomeDialog = null;
        }
        Activity a = activity;
        if (a == null || a.isFinishing()) return;
        if (restoreOrientation) {
            try {
                a.setRequestedOrientation(savedOrientation);
            } catch (Throwable ignored) {
            }
        }
        if (a instanceof PlayerActivity) {
            ((PlayerActivity) a).resumeAfterDialog();
        }
    }
}
