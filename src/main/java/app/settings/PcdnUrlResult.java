package app.settings;

import com.galnotor.live.player.PcdnSession;
import com.galnotor.live.ui.PlayerActivity;

import model.Channel;

public final class PcdnUrlResult implements PcdnSession.Result {
    public final int requestId;
    public final PlayerActivity activity;
    public final Channel channel;
    public final String url;

    public PcdnUrlResult(PlayerActivity activity, int requestId, Channel channel, String url) {
        this.requestId = requestId;
        this.activity = activity;
        this.channel = channel;
        this.url = url;
    }

    /**
     * The URL goes through the activity's handler rather than being used here, so it is handled
     * on that handler's thread.
     */
    @Override
    public final void onUrl(String result) {
        this.activity.handler.post(new UiTask(this, result, 10));
    }
}
