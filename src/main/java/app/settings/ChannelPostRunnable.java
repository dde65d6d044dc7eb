package app.settings;

import com.galnotor.live.ui.PlayerActivity;

import app.tasks.ChannelCache;
import app.tasks.RequestDispatcher;

/**
 * Loads the channels of the normalized group, then posts the result through uiHandler so it is
 * used on that handler's thread.
 */
public final class ChannelPostRunnable implements Runnable {
    public final PlayerActivity activity;
    public final long channelId;
    public final int index;
    public final int kind;

    public ChannelPostRunnable(PlayerActivity activity, long channelId, int index, int kind) {
        this.activity = activity;
        this.channelId = channelId;
        this.index = index;
        this.kind = kind;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The normalized id, not the raw channelId, keys both the load and the dispatcher.
        long normalizeGroup = ChannelCache.normalizeGroup(this.channelId);
        RequestDispatcher request = new RequestDispatcher(normalizeGroup, ChannelCache.loadChannels(normalizeGroup));
        this.activity.handler.post(new UiTask(this, request, 9));
    }
}
