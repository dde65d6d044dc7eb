package app.tasks;

import com.galnotor.live.App;
import com.galnotor.live.MainTask;
import com.galnotor.live.player.TvbSession;

/**
 * Background step started from a MainTask. Kind 1 ("tvbus-attach" thread, after activation)
 * attaches the tvbus session; a failure only leaves tvbus unavailable.
 */
public final class TvbusAttachTask implements Runnable {
    public final MainTask owner;
    public final int kind;

    public TvbusAttachTask(MainTask owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1:
                try {
                    TvbSession.attach(App.instance);
                } catch (Throwable ignored) {
                }
                break;
            default:
                break;
        }
    }
}
