/*
 * Polls the device's activation state every 3 seconds for up to 180 seconds. Each round calls
 * Pcdn.deviceActivate, then compares play level and VIP and SVIP expiry against the thresholds
 * given at construction. A rise in any of them posts ActivationResultRunnable kind 0 to the UI
 * thread. A timeout or interrupt posts kind 1 instead, unless the owner's accountRefreshPending
 * flag is set, which also ends the loop early.
 */
package app.settings;

import com.galnotor.live.pcdn.Pcdn;

public final class ActivationPollRunnable implements Runnable {
    public final SettingsPanel owner;
    public final int levelThreshold;
    public final long vipThreshold;
    public final long svipThreshold;

    public ActivationPollRunnable(SettingsPanel dialogOwner, int i, long j, long j2) {
        this.owner = dialogOwner;
        this.levelThreshold = i;
        this.vipThreshold = j;
        this.svipThreshold = j2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int elapsed = 0;
        while (true) {
            // That gives at most 60 rounds of 3 seconds before elapsed reaches 180.
            if (owner.accountRefreshPending || elapsed >= 180) {
                break;
            }
            try {
                Thread.sleep(3000);
            } catch (InterruptedException unused) {
                break;
            }
            elapsed += 3;
            if (owner.accountRefreshPending) {
                break;
            }
            try {
                // Failures are ignored, so an error just waits for the next round.
                Pcdn.deviceActivate();
            } catch (Throwable th) {
            }
            int play = Pcdn.devicePlayLevel();
            long deviceVipExpire = Pcdn.deviceVipExpire();
            long deviceSvipExpire = Pcdn.deviceSvipExpire();
            if (play > levelThreshold || deviceVipExpire > vipThreshold || deviceSvipExpire > svipThreshold) {
                owner.accountDismissed = false;
                owner.activity.runOnUiThread(new ActivationResultRunnable(this, 0));
                return;
            }
        }
        owner.accountDismissed = false;
        if (owner.accountRefreshPending) {
            return;
        }
        owner.activity.runOnUiThread(new ActivationResultRunnable(this, 1));
    }
}
