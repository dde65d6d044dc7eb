/*
 * Applies the outcome that ActivationPollRunnable posts on the UI thread, and does nothing once
 * the panel is no longer active. Kind 0 marks the account refreshed, shows a success toast and
 * resets Activation. It then refreshes device info, hides the QR hint and notifies the host. Kind
 * 1 shows a timeout error and asks for a fresh activation QR.
 */
package app.settings;

import android.view.View;

import app.core.Activation;
import locale.Localizer;

public final class ActivationResultRunnable implements Runnable {
    public final ActivationPollRunnable poll;
    public final int kind;

    public ActivationResultRunnable(ActivationPollRunnable activationPollRunnable, int i) {
        this.kind = i;
        this.poll = activationPollRunnable;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (kind) {
            case 0:
                SettingsPanel dialogOwner = this.poll.owner;
                if (dialogOwner.isActive()) {
                    // Setting the flag stops a poll that is still looping, and it keeps a later
                    // timeout result from showing its error.
                    dialogOwner.accountRefreshPending = true;
                    dialogOwner.showToast(Localizer.getString("account.activateOk", "Activated", "激活成功"));
                    Activation.reset();
                    dialogOwner.refreshDeviceInfo();
                    View view = dialogOwner.qrHint;
                    if (view != null) {
                        view.setVisibility(8);
                    }
                    dialogOwner.host.onActivated();
                    // A level threshold of zero or less also closes the host after activation;
                    // otherwise the host stays open.
                    if (this.poll.levelThreshold <= 0) {
                        this.poll.owner.host.close();
                        return;
                    }
                    return;
                }
                return;
            default:
                SettingsPanel dialogOwner2 = this.poll.owner;
                if (dialogOwner2.isActive() && !this.poll.owner.accountRefreshPending) {
                    dialogOwner2.showError(Localizer.getString("account.qrActivateTimeout", "QR activate timed out — retry or type the code", "扫码激活超时，可重试或左侧输入"));
                    if (!this.poll.owner.accountRefreshPending) {
                        this.poll.owner.refreshActivationQr();
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
