/*
 * Holds the empty-home dialog, its host activity and nine of its views, and when run hands them
 * unchanged to AppHelper.layoutEmptyHomeViews, which does the actual layout.
 */
package app.settings;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.AppHelper;

/**
 * Re-runs the empty-home layout once the dialog's views have their real size; does nothing after
 * the dialog was closed.
 */
public final class EmptyHomeLayoutTask implements Runnable {
    public final Dialog dialog;
    public final Activity host;
    public final TextView titleView;
    public final TextView urlView;
    public final TextView hintView;
    public final View panel;
    public final ImageView qrView;
    public final TextView localBtn;
    public final TextView urlBtn;
    public final TextView settingsBtn;
    public final TextView setHostBtn;

    public EmptyHomeLayoutTask(Dialog dialog, Activity host, TextView titleView, TextView urlView, TextView hintView,
            View panel, ImageView qrView, TextView localBtn, TextView urlBtn, TextView settingsBtn, TextView setHostBtn) {
        this.dialog = dialog;
        this.host = host;
        this.titleView = titleView;
        this.urlView = urlView;
        this.hintView = hintView;
        this.panel = panel;
        this.qrView = qrView;
        this.localBtn = localBtn;
        this.urlBtn = urlBtn;
        this.settingsBtn = settingsBtn;
        this.setHostBtn = setHostBtn;
    }

    @Override
    public void run() {
        // A null dialog or host, a dialog no longer showing, or a host that has begun finishing
        // each end the run before any view is touched. This lets the task be posted and fire late
        // without touching views of a window that has gone.
        if (dialog == null || !dialog.isShowing() || host == null || host.isFinishing()) return;
        AppHelper.layoutEmptyHomeViews(host, titleView, urlView, hintView, panel, qrView,
                localBtn, urlBtn, settingsBtn, setHostBtn);
    }
}
