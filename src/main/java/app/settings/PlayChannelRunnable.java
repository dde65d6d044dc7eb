/*
 * Starts playback of a channel only if the activity's current channel id and index still match the
 * ones captured at creation, so a later switch makes this task do nothing.
 */
package app.settings;

import com.galnotor.live.ui.PlayerActivity;

import model.Channel;

public final class PlayChannelRunnable implements Runnable {
    public final PlayerActivity activity;
    public final boolean autoPlay;
    public final long channelId;
    public final int index;

    public PlayChannelRunnable(PlayerActivity activity, long channelId, int index, boolean autoPlay) {
        this.activity = activity;
        this.channelId = channelId;
        this.index = index;
        this.autoPlay = autoPlay;
    }

    @Override
    public final void run() {
        PlayerActivity playerActivity = this.activity;
        Channel ch = playerActivity.currentChannel;
        if (ch != null && ch.channelId == this.channelId && this.index == playerActivity.currentIndex) {
            playerActivity.pendingPlay = null;
            playerActivity.engine.playChannel(ch, this.autoPlay);
        }
    }
}
