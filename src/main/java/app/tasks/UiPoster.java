/*
 * Posts startup UI work to the main thread. notifyListener posts a splash message only when both
 * the listener and the text are non-empty. postOnce runs just the first runnable handed to it;
 * under the class lock it also clears the pending listener and removes any queued fallbackTask.
 */
package app.tasks;

import android.os.Handler;
import android.os.Looper;

import com.galnotor.live.MainTask;

public abstract class UiPoster {
    public static volatile boolean loading;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static volatile BootTarget pendingListener;
    public static volatile boolean scheduled;
    public static final MainTask fallbackTask = new MainTask(5);

    public static void notifyListener(BootTarget bootTarget, String message) {
        if (bootTarget == null || message == null || message.length() == 0) {
            return;
        }
        mainHandler.post(new SplashMessageTask(bootTarget, message));
    }

    public static void postOnce(Runnable runnable) {
        Handler handler;
        synchronized (UiPoster.class) {
            if (scheduled) {
                return;
            }
            // Once scheduled is set, any later call returns without posting.
            scheduled = true;
            pendingListener = null;
            handler = mainHandler;
            handler.removeCallbacks(fallbackTask);
        }
        handler.post(runnable);
    }
}
