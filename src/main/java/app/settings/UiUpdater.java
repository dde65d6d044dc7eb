/*
 * Runnable with two uses picked by constructor. Mode 0 refreshes the drawer's LAN hint text, QR
 * image and settings list. Mode 1 forwards its five stored values to the registered
 * PlaybackTarget, which is cast to PlayerActivity.
 */
package app.settings;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.galnotor.live.ui.PlayerActivity;
import com.galnotor.live.user.AppHolder;
import com.galnotor.live.user.PlaybackTarget;
import locale.Localizer;

/** 0：刷新局域网地址提示与二维码；1：把请求转交给播放页。 */
public final class UiUpdater implements Runnable {
    public final int mode;
    public final Object source;
    public final String text;
    public final boolean flag;
    public final Object value;
    public final String extra;

    public UiUpdater(UiRefreshTask task, String url, boolean cached,
                     Bitmap qrBitmap, String qrKey) {
        this.mode = 0;
        this.source = task;
        this.text = url;
        this.flag = cached;
        this.value = qrBitmap;
        this.extra = qrKey;
    }

    /**
     * The mode 1 constructor stores value and source as strings, so run can cast them back.
     */
    public UiUpdater(String text, boolean flag, String extra, String value, String source) {
        this.mode = 1;
        this.text = text;
        this.flag = flag;
        this.extra = extra;
        this.value = value;
        this.source = source;
    }

    @Override
    public void run() {
        if (mode == 0) {
            UiRefreshTask task = (UiRefreshTask) source;
            // The refresh is dropped unless the drawer is still on the assistant page.
            if (!task.drawer.isAssistantPage()) return;

            if (task.drawer.lanWaitText != null) {
                if (!TextUtils.isEmpty(text)) {
                    task.drawer.lanWaitText.setText(Localizer.getString(
                            "settings.customQrHint", "Or open in a browser", "浏览器也可输入")
                            + "\n" + text);
                } else {
                    task.drawer.lanWaitText.setText(Localizer.getString("emptyHome.noLan", "Waiting for LAN address…",
                            "等待局域网地址…"));
                }
            }

            // When flag is true, the current QR image is kept. Otherwise the bitmap is set, and
            // qrSource records the key only when a bitmap was given, so a null bitmap clears it.
            if (task.drawer.lanQrImage != null && !flag) {
                task.drawer.lanQrImage.setImageBitmap((Bitmap) value);
                task.drawer.qrSource = value != null ? extra : null;
            }

            // The settings list is refreshed on every mode 0 run that passes the page check, even
            // when the image was kept.
            if (task.drawer.settingsAdapter != null) task.drawer.settingsAdapter.notifyDataSetChanged();
            return;
        }

        // Nothing happens when no playback target is registered.
        PlaybackTarget target = AppHolder.playbackTarget;
        if (target != null) {
            ((PlayerActivity) target).handleRemoteRequest(text, flag, extra, (String) value, (String) source);
        }
    }
}
