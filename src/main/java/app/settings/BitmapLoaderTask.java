/*
 * Loads a bitmap through QrCodeBitmap.load using maxSize and url, then posts the result back with
 * runOnUiThread, wrapped in a UiTask.
 */
package app.settings;

import android.graphics.Bitmap;

import app.plugin.QrCodeBitmap;
import com.galnotor.live.ui.AboutActivity;

/**
 * 位图加载任务
 */
public final class BitmapLoaderTask implements Runnable {
    public final int mode;
    public final Object target;
    public final String url;
    public final int maxSize;
    public final Object anchor;

    public BitmapLoaderTask(Object target, String url, int maxSize, Object anchor, int mode) {
        this.mode = mode;
        this.target = target;
        this.url = url;
        this.maxSize = maxSize;
        this.anchor = anchor;
    }

    @Override
    public void run() {
        // Mode 0 delivers to an AboutActivity with UiTask code 1, and any other mode delivers to a
        // DrawerController's activity with code 8. The UiTask keeps this task, so the UI side can
        // read url and target from it, as ActionClickListener does.
        switch (mode) {
            case 0: {
                Bitmap bm = QrCodeBitmap.load(this.maxSize, this.url);
                final AboutActivity activity = (AboutActivity) target;
                activity.runOnUiThread(new UiTask(this, bm, 1));
                break;
            }
            default: {
                Bitmap bm = QrCodeBitmap.load(this.maxSize, this.url);
                final DrawerController screen = (DrawerController) target;
                screen.activity.runOnUiThread(new UiTask(this, bm, 8));
                break;
            }
        }
    }

}
