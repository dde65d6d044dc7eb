package app.settings;

import android.content.DialogInterface;

import app.core.AppSession;

/** Frees the notice slot when the server notice closes, so a newer notice can show. */
public final class NoticeDismissListener implements DialogInterface.OnDismissListener {
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (AppSession.noticeDialog == dialog) AppSession.noticeDialog = null;
    }
}
