package app.settings;

import com.galnotor.live.player.PcdnSession;
import com.galnotor.live.ui.PlayerActivity;

import model.Channel;

public final class PcdnUrlResult implements PcdnSession.Result {
    public final int kind;
    public final PlayerActivity activity;
    public final Channel channel;
    public final String url;

    public PcdnUrlResult(PlayerActivity playerActivity, int i, Channel channel2, String str) {
        this.kind = i;
        this.activity = playerActivity;
        this.channel = channel2;
        this.url = str;
    }

    /**
     * The URL goes through the activity's handler rather than being used here, so it is handled
     * on that handler's thread.
     */
    @Override // com.galnotor.live.player.PcdnSession.Result
    public final void onUrl(String result) {
        this.activity.handler.post(new UiTask(this, result, 10));
    }
}
