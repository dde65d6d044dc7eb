/*
 * Receives a resolved play URL from a PcdnSession and posts it to the activity's handler as UiTask
 * kind 12. The task also carries this object, with its channel, backup list, replay program and
 * localFirst flag.
 */
package app.settings;

import com.galnotor.live.player.PcdnSession;
import com.galnotor.live.ui.PlayerActivity;

import app.epg.Program;
import model.Channel;

import java.util.ArrayList;
import java.util.List;

/**
 * 播放地址解析结果回调，切回主线程处理。
 */

public final class UrlResultHandler implements PcdnSession.Result {
    public final PlayerActivity activity;
    /**
     * The play request this result answers (the activity's playRequestId when it was made).
     */
    public final int requestId;
    public final Channel ch;
    /**
     * Declared as List but set from the ArrayList passed to the constructor.
     */
    public final List<String> bak;
    public final Program replayProgram;
    public final boolean localFirst;
    public UrlResultHandler(PlayerActivity activity, int requestId, Channel ch,
                             ArrayList<String> bak, Program replayProgram, boolean localFirst) {
        this.activity = activity; this.requestId = requestId; this.ch = ch;
        this.bak = bak; this.replayProgram = replayProgram; this.localFirst = localFirst;
    }

    @Override
    public void onUrl(final String url) {
        // onUrl touches no views itself; all handling happens in the posted task.
        activity.handler.post(new UiTask(this, url, 12));
    }
}
