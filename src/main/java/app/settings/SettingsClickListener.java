/*
 * One click listener class serves the settings panel's buttons, each instance built with an action
 * code that picks the branch of onClick. Most branches call into the SettingsPanel host or the
 * dialog it sits in; activation, sign-in and URL import start a background thread or an input
 * dialog and report back through the panel.
 */
package app.settings;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.TextView;

import app.core.Activation;
import app.core.AppSession;
import app.util.AppHelper;
import com.galnotor.live.pcdn.Pcdn;
import com.galnotor.live.ui.AboutActivity;
import com.galnotor.live.ui.PlayerActivity;
import com.galnotor.live.ui.SetupActivity;
import com.tencent.wemeet.tv.R;
import locale.Localizer;

/** Single dispatcher for the settings panel's clicks; {@link #action} selects the handler. */
public final class SettingsClickListener implements View.OnClickListener {
    public final int action;
    public final SettingsPanel host;

    public SettingsClickListener(SettingsPanel host, int action) {
        this.action = action;
        this.host = host;
    }

    @Override
    public final void onClick(View view) {
        final Activity a;
        switch (action) {
            // Actions 0 to 3 set the aspect mode and 4 and 5 the alignment, each passing a fixed
            // key.
            case 0: SettingsPanel.setAspect(host, "16:9"); break;
            case 1: SettingsPanel.setAspect(host, "4:3"); break;
            case 2: SettingsPanel.setAspect(host, "orig"); break;
            case 3: SettingsPanel.setAspect(host, "fill"); break;
            case 4: SettingsPanel.setAlign(host, "left"); break;
            case 5: SettingsPanel.setAlign(host, "center"); break;
            case 6: host.cycleSourceAt(1); break;
            case 7: host.cycleSourceAt(0); break;
            // Closes the settings dialog first, then posts the UiTask to the decor view so it runs
            // on a later main-thread pass after this click returns.
            case 8: {
                a = ((PlayerActivity) host.activity);
                host.host.close();
                a.getWindow().getDecorView().post(new UiTask(this, a, 20));
                break;
            }
            case 9: {
                a = ((PlayerActivity) host.activity);
                host.host.close();
                a.getWindow().getDecorView().post(new UiTask(this, a, 21));
                break;
            }
            case 10: {
                // Device mode signs in with an activation code alone; otherwise both email and
                // password are required.
                if (Activation.isDeviceMode()) {
                    if (host.accountEmailInput != null) {
                        // The code is trimmed, stripped of inner whitespace and uppercased, so "ab
                        // 12 cd" becomes "AB12CD".
                        String code = host.accountEmailInput.getText().toString().trim().replaceAll("\\s+", "").toUpperCase();
                        if (code.isEmpty()) {
                            host.showToast(Localizer.getString("account.needCard", "Enter activation code", "请输入激活码"));
                        } else {
                            if (host.qrHint != null) host.qrHint.setVisibility(View.GONE);
                            TextView st = host.accountStatusView;
                            if (st != null) {
                                st.setVisibility(View.VISIBLE);
                                st.setTextColor(AppSession.getColorCompat(host.activity, R.color.text_dim));
                                st.setText(Localizer.getString("account.activating", "Activating…", "正在激活…"));
                            }
                            // The activation request runs on its own thread, while the status line
                            // set just above shows it is in progress.
                            new Thread(new SettingsImportTask(host, code, 1), "ms-activate-card").start();
                        }
                    }
                } else {
                    if (host.accountEmailInput != null && host.accountPwdInput != null) {
                        // The email is trimmed but the password is taken as typed, so leading or
                        // trailing spaces in it are kept.
                        String email = host.accountEmailInput.getText().toString().trim();
                        String pwd = host.accountPwdInput.getText().toString();
                        if (email.isEmpty() || pwd.isEmpty()) {
                            host.showToast(Localizer.getString("account.loginRequired", "Enter email and password", "Enter email and password"));
                        } else {
                            if (host.qrHint != null) host.qrHint.setVisibility(View.GONE);
                            host.accountStatusView.setVisibility(View.VISIBLE);
                            host.accountStatusView
                                    .setTextColor(AppSession.getColorCompat(host.activity, R.color.text_dim));
                            host.accountStatusView.setText(Localizer.getString("account.loginSaving",
                                    "Signing in…", "Signing in…"));
                            // Sign-in runs on a separate thread that gets the email, password and
                            // mode 6.
                            new Thread(new app.tasks.UiTask(host, email, pwd, 6), "ms-login").start();
                        }
                    }
                }
                break;
            }
            // Closes the settings dialog with no other change.
            case 11: host.host.close(); break;
            case 12: {
                // Flags are set before logout. onActivated runs before close so the change is
                // recorded when the dialog closes.
                host.accountRefreshPending = true;
                host.accountDismissed = false;
                Pcdn.cancelQrLogin();
                AppSession.logout();
                host.showToast(Localizer.getString("account.logoutOk", "Signed out", "Signed out"));
                // The panel is redrawn in its signed-out state before the dialog is flagged and
                // closed.
                host.refreshAccountState();
                host.refreshContent();
                host.host.onActivated();
                host.host.close();
                break;
            }
            case 13:
                // Passes 9 as the ActionCallback code; in CallbackAdapter.run any mode other than
                // 1 or 4 takes the default branch, which treats the owner as a
                // SettingsClickListener and toasts through its host.
                AppHelper.browseLocalPlaylists(host.activity, new ActionCallback(this, 9));
                break;
            case 14: {
                DialogManager.showInputDialog(host.activity,
                        Localizer.getString("urlimport.title", "Import from URL",
                                        "网络连接导入"),
                        Localizer.getString("urlimport.body",
                                        "Paste an http(s) link to a channel list (M3U / txt). A single stream link is not a list and won't import.",
                                        "粘贴频道列表的 http(s) 链接（M3U / txt）。单条播放流不是频道列表，不会被导入。"),
                        "https://", null, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI,
                        Localizer.getString("localimport.import", "Import", "导入"),
                        new ActionCallback(this, 10),
                        Localizer.getString("common.cancel", "Cancel", "取消"));
                break;
            }
            // Actions 15 and 16 open the setup and about screens from the panel's activity.
            case 15: host.activity.startActivity(new Intent(host.activity, SetupActivity.class)); break;
            case 16: host.activity.startActivity(new Intent(host.activity, AboutActivity.class)); break;
            // Any action outside 0 to 16 returns to page 0 and puts focus on the Profile
            // button.
            default: host.setPage(0); host.accountOpenButton.requestFocus(); break;
        }
    }
}
