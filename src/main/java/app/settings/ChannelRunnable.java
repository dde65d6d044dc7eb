package app.settings;

import com.galnotor.live.ui.PlayerActivity;

/**
 * Plays the channel at index. Both kinds do the same thing, so kind does not change behaviour.
 */
public final class ChannelRunnable implements Runnable {
    public final int kind;
    public final PlayerActivity activity;
    public final int index;

    public ChannelRunnable(PlayerActivity playerActivity, int i, int i2) {
        this.kind = i2;
        this.activity = playerActivity;
        this.index = i;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (kind) {
            case 0:
                PlayerActivity playerActivity = this.activity;
                int i = this.index;
                playerActivity.playChannelAt(i);
                return;
            default:
                PlayerActivity playerActivity2 = this.activity;
                int i2 = this.index;
                playerActivity2.playChannelAt(i2);
                return;
        }
    }
}
