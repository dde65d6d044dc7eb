/*
 * Click handler that dismisses its dialog and then, when one was given, runs the onChanged action.
 * The dialog is always closed before the action runs.
 */
package app.settings;

import android.app.Dialog;
import android.view.View;

public final class DismissClickListener implements View.OnClickListener {
        public final int mode;
        public final Dialog dialog;
        public final VoidAction onChanged;

        public DismissClickListener(Dialog dialog, VoidAction onChanged, int mode) {
            this.mode = mode;
            this.dialog = dialog;
            this.onChanged = onChanged;
        }

        @Override
        public void onClick(View v) {
            dialog.dismiss();
            if (onChanged != null) onChanged.run();
        }
    }
