/*
 * Packs many small deferred actions into one Runnable: the kind code picks a branch, and target is
 * cast to the type that branch expects, so each kind must be built with the matching target. Kind
 * 0 keeps re-posting itself on its view while the bars animate. Kind 4 refreshes channel flags and
 * then posts a kind 3 action to the player's handler, with itself as the target. Kind 9 parses a
 * login result and hands it to the UI thread through runOnUiThread.
 */
package app.settings;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;

import com.galnotor.live.UiSettings;
import com.galnotor.live.pcdn.Pcdn;
import com.galnotor.live.ui.AudioBarsView;
import com.galnotor.live.ui.PlayerActivity;
import com.galnotor.live.ui.SetupActivity;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

import app.core.AppSession;
import app.tasks.ChannelCache;
import app.tasks.ChannelFilter;
import app.tasks.ChannelFlagCache;
import app.tasks.UiTask;
import model.Channel;

/** Runnable that performs one of several deferred UI actions, chosen by its kind code. */
public final class DeferredAction implements Runnable {
    public final int kind;
    /**
     * Expected target per kind: 0 AudioBarsView, 1 ModalDialog, 2 ActionCallback whose owner is a
     * DvbScanPanel, 3 a DeferredAction wrapping a PlayerTask, 4 to 6 PlayerTask, 7 PlayerCallback,
     * 8 UserAgentClickListener, 9 WeakReference to a SettingsPanel, 10 DvbScanPresenter, 11
     * EditText, 12 View, any other kind LayoutRunnable. A mismatched target throws
     * ClassCastException when run.
     */
    public final Object target;

    public DeferredAction(Object self, int kind) { this.kind = kind; this.target = self; }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                final AudioBarsView bars = (AudioBarsView) target;
                // The same instance is re-posted every 50 ms, so there is one redraw loop per
                // start, and it ends the first time animating is false.
                if (bars.animating) { bars.invalidate(); bars.postDelayed(this, 50); }
                break;
            case 1:
                ((ModalDialog) target).dismiss();
                break;
            case 2:
                final ActionCallback callback = (ActionCallback) target;
                DvbScanPanel panel = (DvbScanPanel) callback.owner;
                // Acts only if the panel is still on the scanning step, so a panel that has
                // already moved on, for example to done, is left alone.
                if (panel.step == DvbScanPanel.STEP_SCANNING) {
                    panel.showStep(DvbScanPanel.STEP_ENTRY);
                    if (panel.btnAuto != null) {
                        panel.btnAuto.requestFocus();
                    }
                }
                break;
            case 3:
                // Kind 4 posts this kind with itself as target, so the PlayerTask is reached one
                // level down, through that action's target.
                PlayerTask task = (PlayerTask) ((DeferredAction) target).target;
                if (!task.activity.isFinishing()) {
                    if (ChannelFilter.hasAllowedHosts()) {
                        task.activity.applyHostFilter();
                    }
                    task.activity.onChannelFlagsRefreshed();
                    if (task.activity.isChannelListVisible()) {
                        task.activity.rebuildChannelList();
                    }
                }
                break;
            case 4:
                SQLiteDatabase database;
                String sourceTag;
                // Database and tag are read together under the lock as a consistent pair. The flag
                // refresh then runs outside the lock, and the lock is taken again only while each
                // cached channel gets its flags.
                synchronized (ChannelCache.lock) {
                    database = ChannelCache.database;
                    sourceTag = ChannelCache.sourceTag;
                }
                ChannelFlagCache.refreshFlags(database, sourceTag);
                synchronized (ChannelCache.lock) { for (int i = 0; i < ChannelCache.channels.size(); i++) ChannelFlagCache.applyFlags((Channel) ChannelCache.channels.get(i)); }
                ((PlayerTask) target).activity.handler.post(new DeferredAction(this, 3));
                break;
            case 5:
                task = (PlayerTask) target;
                if (!task.activity.isFinishing()) {
                    if (UiSettings.isPrivacyAccepted(task.activity)) task.activity.onPrivacyAccepted();
                    else PlayerActivity.requestPrivacyConsent(task.activity);
                } break;
            case 6:
                task = (PlayerTask) target;
                if (!task.activity.isFinishing()) PlayerActivity.handleDeferredStart(task.activity);
                break;
            case 7:
                final PlayerCallback playerCallback = (PlayerCallback) target;
                if (!playerCallback.activity.isFinishing()) playerCallback.activity.startActivity(new Intent(playerCallback.activity, SetupActivity.class));
                break;
            case 8:
                ((UserAgentClickListener) target).settings.uaValue.setText(DialogManager.getUserAgentSummary());
                break;
            case 9:
                // Pcdn.awaitQrLogin(180) returns before the panel is looked up. The weak reference
                // lets the panel be collected meanwhile, and if it has been, the parsed data is
                // dropped.
                JSONObject data = AppSession.parseAuthResponse(Pcdn.awaitQrLogin(180));
                SettingsPanel settingsPanel = (SettingsPanel) ((WeakReference) target).get();
                if (settingsPanel != null) {
                    settingsPanel.accountDismissed = false;
                    settingsPanel.activity.runOnUiThread(new UiTask(this, settingsPanel, data, 7, 0));
                }
                break;
            case 10:
                final DvbScanPresenter scaler = (DvbScanPresenter) target;
                if (scaler.settingsPanel.isShowing()) scaler.settingsPanel.refreshLayout();
                break;
            case 11:
                try { ((EditText) target).requestFocus(); } catch (Throwable ignored) {}
                break;
            case 12:
                try { ((View) target).requestFocus(); } catch (Throwable ignored) {}
                break;
            default:
                final LayoutRunnable layoutCallback = (LayoutRunnable) target;
                // Skipped while firstBelow has no window token. If the modal root is attached,
                // focus returns to the option at DialogManager.selectedIndex; otherwise focus is
                // set up across the two views and the footer.
                if (layoutCallback.firstBelow.getWindowToken() != null) {
                    View modalRoot = DialogManager.modalRoot;
                    if (modalRoot != null && modalRoot.getParent() != null) DialogManager.focusOption(DialogManager.selectedIndex);
                    else DialogManager.setupChoiceFocus(layoutCallback.firstBelow, layoutCallback.secondBelow, layoutCallback.footer);
                }
        }
    }
}
