package app.settings;

import android.content.DialogInterface;

/** Cancelling the server notice acknowledges it like OK. */
public final class NoticeCancelListener implements DialogInterface.OnCancelListener {
    public final NoticeTask ack;

    public NoticeCancelListener(NoticeTask ack) {
        this.ack = ack;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        ack.run();
    }
}
