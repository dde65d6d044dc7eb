/*
 * Builds a full-screen, untitled Dialog that shows a CatchupPanel centred over a translucent black
 * backdrop. The Activity constructor picks the panel's background from the UI skin, sizes the
 * panel to 760 by 560 dp, and attaches key and dismiss listeners. The no-arg constructor instead
 * puts an empty string in every field.
 */
package app.settings;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.tencent.wemeet.tv.R;

import com.galnotor.live.UiSettings;

import app.plugin.DimenUtil;
import app.plugin.FileHashes;

public final class ModalDialog {
    public Object dialog;
    public Object handler;
    public Object panel;
    public Object hideRunnable;

    public ModalDialog() {
        this.dialog = "";
        this.handler = "";
        this.panel = "";
        this.hideRunnable = "";
    }

    /**
     * Any failure from dismiss is swallowed, including when the dialog field holds a String.
     */
    public final void dismiss() {
        try {
            ((Dialog) dialog).dismiss();
        } catch (Throwable th) {
        }
    }

    public final boolean hasContent() {
        // Reads hideRunnable, handler and panel as strings: the result is true only when
        // hideRunnable passes FileHashes.isValidMd5 and at least one of the other two is
        // non-empty.
        return FileHashes.isValidMd5(((String) hideRunnable))
                && (((String) handler).length() > 0 || ((String) panel).length() > 0);
    }

    public ModalDialog(Activity activity, CallbackAdapter appState) {
        // The handler is tied to the main looper, so anything posted to it runs on the UI thread.
        handler = new Handler(Looper.getMainLooper());
        hideRunnable = new DeferredAction(this, 1);
        CatchupPanel panel = new CatchupPanel(activity, false, new CallbackAdapter(this, appState, 0));
        this.panel = panel;
        // Only the skin named drawer gets the drawer-style background.
        panel.root.setBackgroundResource("drawer".equals(UiSettings.getUiSkin(activity))
                ? R.drawable.bg_modal_panel_drawer : R.drawable.bg_modal_panel);
        FrameLayout layout = new FrameLayout(activity);
        layout.setBackgroundColor(0x66000000);
        layout.addView(((CatchupPanel) this.panel).root,
                new FrameLayout.LayoutParams(DimenUtil.scaleDp(activity, 760), DimenUtil.scaleDp(activity, 560), Gravity.CENTER));
        Dialog dialog = new Dialog(activity, R.style.ModalTheme);
        this.dialog = dialog;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ((Dialog) this.dialog).setContentView(layout);
        Window window = ((Dialog) this.dialog).getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        ((Dialog) this.dialog).setOnKeyListener(new CatchupDialogKeyListener(this));
        ((Dialog) this.dialog).setOnDismissListener(new DismissListener(this, 0));
    }
}
