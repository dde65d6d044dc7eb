package app.settings;

import android.content.DialogInterface;
import android.os.Handler;
import android.view.KeyEvent;

/**
 * Key listener of ModalDialog's catch-up dialog: resets its idle timeout on key presses, hands D-pad
 * keys to its CatchupPanel and swallows the key-up of keys it handled.
 */
public final class CatchupDialogKeyListener implements DialogInterface.OnKeyListener {
    public final ModalDialog modalDialog;
	/**
	 * Holds the key code whose key-down this listener consumed; 0 means none.
	 */
	public int lastKey;

    public CatchupDialogKeyListener(ModalDialog modalDialog) {
        this.modalDialog = modalDialog;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		// A key-up is consumed only when its key-down was consumed, so keys passed on at key-down
		// also pass on at key-up.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			if (keyCode == lastKey) {
				lastKey = 0;
				return true;
			}
			return false;
		}
		if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
		ModalDialog dlg = modalDialog;
		((Handler) dlg.handler).removeCallbacks((Runnable) dlg.hideRunnable);
		// Every key-down, including back and menu, restarts the 15-second idle hide.
		((Handler) dlg.handler).postDelayed((Runnable) dlg.hideRunnable, 15_000);
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
			lastKey = keyCode;
			dlg.dismiss();
			return true;
		}
		CatchupPanel panel = (CatchupPanel) dlg.panel;
		if (panel.onDpadKey(keyCode)) {
			lastKey = keyCode;
			return true;
		}
		return false;
    }
}
