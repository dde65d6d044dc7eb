package app.settings;

import com.galnotor.live.ui.PlayerActivity;

import app.tasks.ChannelCache;
import app.tasks.RequestDispatcher;

/**
 * Loads the channels of the normalized group, then posts the result through the activity's
 * handler so it is used on that handler's thread. index is the group's list row and loadId the
 * activity's groupLoadId when the load started.
 */
public final class ChannelPostRunnable implements Runnable {
    public final PlayerActivity activity;
    public final long categoryId;
    public final int index;
    public final int loadId;

    public ChannelPostRunnable(PlayerActivity activity, long categoryId, int index, int loadId) {
        this.activity = activity;
        this.categoryId = categoryId;
        this.index = index;
        this.loadId = loadId;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The normalized id, not the raw categoryId, keys both the load and the dispatcher.
        long groupId = ChannelCache.normalizeGroup(this.categoryId);
        RequestDispatcher request = new RequestDispatcher(groupId, ChannelCache.loadChannels(groupId));
        this.activity.handler.post(new UiTask(this, request, 9));
    }
}
