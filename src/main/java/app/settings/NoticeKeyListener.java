package app.settings;

import android.content.DialogInterface;
import android.view.KeyEvent;

/** BACK on the server notice acknowledges it like OK; other keys pass through. */
public final class NoticeKeyListener implements DialogInterface.OnKeyListener {
    public final NoticeTask ack;
    public final int mode;

    public NoticeKeyListener(NoticeTask ack, int mode) {
        this.ack = ack;
        this.mode = mode;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) return false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) ack.run();
        return true;
    }
}
