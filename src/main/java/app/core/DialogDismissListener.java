/*
 * Acts on a dialog's dismissal in one of two ways, chosen by the constructor used. The dialog form
 * clears AppSession.gateDialog if it still points at that dialog and then re-runs the player task.
 * The runnable form clears LaunchHelper's crash-dialog fields and passes the callback to
 * LaunchHelper.proceed.
 */
package app.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import app.plugin.LaunchHelper;

import com.galnotor.live.ui.PlayerActivity;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Object target;
    public final Activity activity;

    public DialogDismissListener(Activity activity, Dialog dialog) {
        this.kind = 0;
        this.target = dialog;
        this.activity = activity;
    }

    public DialogDismissListener(Activity activity, Runnable callback) {
        this.kind = 1;
        this.activity = activity;
        this.target = callback;
    }

    @Override
    public final void onDismiss(DialogInterface dlg) {
        switch (this.kind) {
            case 0:

                Dialog self = (Dialog) this.target;
                // Cleared only if it is still this dialog, so a newer gate dialog shown meanwhile
                // is not dropped.
                if (AppSession.gateDialog == self) {
                    AppSession.gateDialog = null;
                }
                Activity owner = this.activity;
                if (owner instanceof PlayerActivity) {
                    PlayerActivity player = (PlayerActivity) owner;
                    if (player.handler != null) {
                        // Removing the task before posting it leaves exactly one pending run;
                        // without a handler, the task runs at once.
                        player.handler.removeCallbacks(player.playerTask);
                        player.handler.post(player.playerTask);
                    } else {
                        player.runPlayerTask();
                    }
                }
                return;
            default:

                // Checked under the LaunchHelper.class lock against the dismissed dialog, so the
                // fields are cleared only when this dialog is the current crash dialog.
                synchronized (LaunchHelper.class) {
                    if (LaunchHelper.crashDialog == dlg) {
                        LaunchHelper.crashDialog = null;
                        LaunchHelper.dialogActivity = null;
                    }
                }
                LaunchHelper.proceed(this.activity, (Runnable) this.target);
                return;
        }
    }
}
