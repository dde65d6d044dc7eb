/*
 * Adapts a Runnable into a dialog show listener, running it each time the dialog is shown; the
 * dialog argument is not used.
 */
package app.settings;

import android.content.DialogInterface;

public final class RunOnShow implements DialogInterface.OnShowListener {
    public final Runnable action;
    public RunOnShow(Runnable action) { this.action = action; }
    @Override
    public final void onShow(DialogInterface dialog) { action.run(); }
}
