/*
 * Draws one bitmap frame on the player activity, carrying the request token it was created with
 * plus the target rectangle and size.
 */
package app.settings;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.galnotor.live.ui.PlayerActivity;

/**
 * 位图帧任务
 */
public final class BitmapFrameTask implements Runnable {
    public final PlayerActivity activity;
    public final Bitmap bitmap;
    public final int token;
    public final Rect rect;
    public final int width;
    public final int height;

    public BitmapFrameTask(PlayerActivity activity, Bitmap bitmap, int token, Rect rect, int width, int height) {
        this.activity = activity;
        this.bitmap = bitmap;
        this.token = token;
        this.rect = rect;
        this.width = width;
        this.height = height;
    }

    @Override
    public void run() {
        // Nothing is drawn when the frame view is gone or the bitmap has already been recycled,
        // since Android throws when a recycled bitmap is drawn.
        if (activity.frameView != null) {
            if (!bitmap.isRecycled()) {
                // Skip frames that belong to an outdated request
                if (token != activity.frameToken) return;
                activity.drawFrame(bitmap, rect, width, height);
            }
        }
    }
}
