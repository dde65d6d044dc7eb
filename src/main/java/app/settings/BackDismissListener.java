/*
 * Closes the given dialog when Back or Menu is pressed and consumes that key. Every other key, and
 * every action other than a press, returns false so the dialog handles it as usual.
 */
package app.settings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

public final class BackDismissListener implements DialogInterface.OnKeyListener {
        public final int mode;
        public final Dialog dialog;

        public BackDismissListener(Dialog dialog, int mode) {
            this.mode = mode;
            this.dialog = dialog;
        }

        @Override
        public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
            // Only the press is matched, so the matching release of the same key is not consumed
            // here.
            if (event.getAction() == KeyEvent.ACTION_DOWN
                    && (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU)) {
                dialog.dismiss();
                return true;
            }
            return false;
        }
    }
