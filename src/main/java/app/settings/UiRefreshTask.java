/*
 * Runs one refresh job on a DrawerController, chosen by kind. Kind 0 rebinds setting rows on tab
 * 1, kind 1 measures the list and kind 2 rebuilds items and notifies both adapters. Any other kind
 * builds the LAN-server QR bitmap and hands it to UiUpdater on the UI thread.
 */
package app.settings;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.BaseAdapter;

import app.plugin.QrCodeBitmap;
import app.plugin.DimenUtil;
import com.galnotor.live.user.LanServerState;

/** 设置面板的列表刷新与二维码生成任务。 */
public final class UiRefreshTask implements Runnable {
    public final DrawerController drawer;
    public final int kind;
    public UiRefreshTask(DrawerController drawer, int kind) {
        this.kind = kind;
        this.drawer = drawer;
    }
    @Override
    public void run() {
        switch (kind) {
            case 0: {
                DrawerController p = drawer;
                if (p.activeTab == 1) {
                    p.bindSettingRows();
                    // Option items are rebuilt only while item 21 is selected on that tab.
                    if (p.selectedItem == 21) {
                        p.rebuildItems();
                        BaseAdapter oa = p.optionAdapter;
                        if (oa != null) oa.notifyDataSetChanged();
                    }
                }
                return;
            }
            case 1: drawer.measureList(); return;
            case 2: {
                DrawerController p = drawer;
                p.rebuildItems();
                BaseAdapter oa = p.optionAdapter;
                if (oa != null) oa.notifyDataSetChanged();
                BaseAdapter sa = p.settingsAdapter;
                if (sa != null) sa.notifyDataSetChanged();
                return;
            }

            default: break;
        }
        // 后台生成二维码位图，结果切回界面线程
        LanServerState.refresh();
        final String url = LanServerState.getQrUrl();
        final int sz = DimenUtil.dpToPx(drawer.activity, 280);
        final String key = url + "|" + sz;
        // key pairs the url with the pixel size, so a size change forces a new bitmap. If dpToPx
        // gives 560 for url u, key is "u|560", and a match with qrSource skips generation.
        final boolean cached = !TextUtils.isEmpty(url) && key.equals(drawer.qrSource);
        // An empty url gives a null bitmap with cached false.
        final Bitmap bitmap = cached || TextUtils.isEmpty(url) ? null : QrCodeBitmap.load(sz, url);
        drawer.activity.runOnUiThread(new UiUpdater(this, url, cached, bitmap, key));
    }
}
