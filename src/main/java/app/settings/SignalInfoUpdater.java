/*
 * Runnable built from one scan sample. It writes the progress and a line with frequency, SNR and
 * lock state into the DvbScanPanel held by the listener's owner.
 */
package app.settings;

import java.util.Locale;

/** 更新扫描进度与信号信息（频率 / SNR / 锁定）。 */
public final class SignalInfoUpdater implements Runnable {
    public final ActionCallback listener;
    public final int percent;
    public final boolean lock;
    public final int freqMhz;
    public final float snrRatio;

    public SignalInfoUpdater(ActionCallback listener, int percent, boolean lock, int freqMhz, float snrRatio) {
        this.listener = listener;
        this.percent = percent;
        this.lock = lock;
        this.freqMhz = freqMhz;
        this.snrRatio = snrRatio;
    }

    @Override
    public void run() {
        DvbScanPanel page = (DvbScanPanel) listener.owner;
        // Only step 3 of the panel is updated, so samples that arrive after the panel has left
        // that step are dropped.
        if (page.step != 3) return;
        if (page.scanBar != null) page.scanBar.setProgress(percent);
        if (page.scanDetail != null) {
            // SNR prints with one decimal in Locale.US: 12.34 shows as 12.3, with a dot separator.
            String lockText = lock ? "LOCK" : "—";
            page.scanDetail.setText(String.format(Locale.US,
                    "频率 %d MHz · SNR %.1f · %s",
                    freqMhz, snrRatio, lockText));
        }
    }
}
