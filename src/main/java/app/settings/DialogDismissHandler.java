/*
 * Cleans up when a settings dialog closes. It clears the choice overlay, drops the dialog from
 * AppHelper only if it is still the registered one, and stops QR login on the owner panel. When
 * the host is the player activity, it then restores playback and refreshes the overlay and info
 * bar.
 */
package app.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import app.util.AppHelper;
import com.galnotor.live.ui.PlayerActivity;

/** 对话框关闭后清理状态并通知播放页。 */

public final class DialogDismissHandler implements DialogInterface.OnDismissListener {
    public final Dialog dialog;
    public final SettingsPanel owner;
    public final Activity activity;
    /**
     * Element 0 is read at dismiss time, so a value set after construction still counts; when
     * true, the video is released first.
     */
    public final boolean[] reopenFlag;
    public DialogDismissHandler(Dialog dialog, SettingsPanel owner, Activity activity, boolean[] reopenFlag) {
        this.dialog = dialog;
        this.owner = owner;
        this.activity = activity;
        this.reopenFlag = reopenFlag;
    }

    @Override
    public void onDismiss(DialogInterface d) {
        DialogManager.clearChoiceOverlay();
        if (AppHelper.settingsDialog == dialog) { AppHelper.settingsDialog = null; AppHelper.settingsController = null; }
        owner.stopQrLogin();
        Activity a = activity;
        if (a instanceof PlayerActivity) {
            PlayerActivity p = (PlayerActivity) a;
            if (reopenFlag[0]) p.releaseVideo();
            // The previous channel is reopened only when neither the overlay nor a settings dialog
            // is showing.
            if (!p.isOverlayShowing() && !AppHelper.isSettingsShowing() && p.previousChannel != null) {
                p.reopenChannel(p.previousChannel);
            }
            p.refreshOverlay();
            p.updateInfoBar();
            p.resumeAfterDialog();
        }
    }
}
