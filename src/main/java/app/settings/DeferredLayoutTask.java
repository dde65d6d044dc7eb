package app.settings;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.galnotor.live.user.LanServerState;

import app.plugin.QrCodeBitmap;
import app.plugin.DimenUtil;
import app.tasks.UiTask;

/**
 * Phone-assistant QR of the settings panel. Kind 3 re-lays out the panel once the QR bitmap is
 * set; every other kind looks up the LAN address and renders its QR off the UI thread, then hands
 * both to the UI thread (app.tasks.UiTask kind 5).
 */
public final class DeferredLayoutTask implements Runnable {
    public final SettingsPanel panel;
    public final int kind;

    public DeferredLayoutTask(SettingsPanel panel, int kind) {
        this.panel = panel;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 3) {
            if (panel.isAlive()) panel.refreshLayout();
            return;
        }
        LanServerState.refresh();
        String url = LanServerState.getQrUrl();
        Bitmap bitmap = TextUtils.isEmpty(url) ? null
                : QrCodeBitmap.load(DimenUtil.scaleDp(panel.activity, 160), url);
        panel.activity.runOnUiThread(new UiTask(url, bitmap, this, 5, 0));
    }
}
