package app.tasks;

import app.settings.PlayerCallback;
import com.galnotor.live.ui.PlayerActivity;

/**
 * Shows a boot progress text on the splash screen, on the main thread.
 */
public final class SplashMessageTask implements Runnable {
    public final BootTarget target;
    public final String message;

    public SplashMessageTask(BootTarget target, String message) {
        this.target = target;
        this.message = message;
    }

    @Override
    public void run() {
        PlayerActivity activity = ((PlayerCallback) target).activity;
        if (activity != null && !activity.isFinishing()) {
            activity.setSplashMessage(message);
        }
    }
}
