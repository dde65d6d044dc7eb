/*
 * Calls PlayerActivity.playEpisodeAt with the stored index; kind 0 and every other kind do exactly
 * the same, so kind does not change the outcome.
 */
package app.settings;

import com.galnotor.live.ui.PlayerActivity;

public final class ChannelRunnable implements Runnable {
    public final int kind;
    public final PlayerActivity activity;
    public final int index;

    public ChannelRunnable(PlayerActivity activity, int index, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.index = index;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (kind) {
            case 0:
                this.activity.playEpisodeAt(this.index);
                return;
            default:
                this.activity.playEpisodeAt(this.index);
                return;
        }
    }
}
