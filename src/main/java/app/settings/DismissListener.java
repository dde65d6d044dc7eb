/*
 * Undoes state a dialog set up once it is dismissed, with kind deciding what the owner object is.
 */
package app.settings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;

import com.galnotor.live.ui.PlayerActivity;

/** Releases dialog/activity state when it hides. */
public final class DismissListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Object owner;

    public DismissListener(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch (kind) {
            // Stops the pending auto-hide, increments loadSeq and clears loading on the catch-up
            // panel.
            case 0: {
                ModalDialog slot = (ModalDialog) owner;
                ((Handler) slot.handler).removeCallbacks((Runnable) slot.hideRunnable);
                CatchupPanel panel = (CatchupPanel) slot.panel;
                panel.loadSeq++;
                panel.loading = false;
                break;
            }
            case 1: {
                PlayerActivity a = (PlayerActivity) owner;
                a.activeDialog = null;
                a.onDialogDismissed();
                break;
            }
            // Clears DialogManager.currentDialog only while it still points at this dialog, so a
            // dialog registered later is left in place.
            default: {
                Dialog slot = (Dialog) owner;
                if (DialogManager.currentDialog == slot) DialogManager.currentDialog = null;
                break;
            }
        }
    }
}
