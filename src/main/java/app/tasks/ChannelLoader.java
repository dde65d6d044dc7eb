package app.tasks;

import android.os.Handler;
import android.os.Looper;

import com.galnotor.live.MainTask;

/**
 * Refreshes what the visible channel list shows (logos, EPG lines) after new data arrived. The
 * screen sets pendingTask; scheduleRefresh runs it once on the main thread, coalescing calls that
 * come within 200 ms.
 */
public abstract class ChannelLoader {
    public static volatile Runnable pendingTask;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final MainTask refreshTask = new MainTask(7);

    public static void scheduleRefresh() {
        mainHandler.removeCallbacks(refreshTask);
        mainHandler.postDelayed(refreshTask, 200L);
    }
}
