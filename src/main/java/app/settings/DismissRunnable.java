/*
 * Runnable that dismisses the dialog it was built with, for use wherever a Runnable is expected.
 */
package app.settings;

import android.app.Dialog;

public final class DismissRunnable implements Runnable {
        public final int mode;
        public final Dialog dialog;

        public DismissRunnable(Dialog dialog, int mode) {
            this.mode = mode;
            this.dialog = dialog;
        }

        @Override
        public void run() {
            dialog.dismiss();
        }
    }
