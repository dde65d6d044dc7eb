/*
 * Runs one program fetch for a channel unless the owner's load sequence has moved past the
 * generation it was built with, then hands the result to the owner's main handler as UiTask kind
 * 3.
 */
package app.settings;

import app.epg.EpgCache;
import app.epg.EpgResult;

/**
 * 后台抓取节目数据，结果投递回主线程。
 */

public final class PastDayFetch implements Runnable {

    public final CatchupPanel owner;
    public final int  generation;
    public final String tvgId;
    public final String channelName;
    public final String channelKey;
    public final long dayStart;
    public final int  pastDayCount;

    public PastDayFetch(CatchupPanel owner, int generation, String tvgId,
                        String channelName, String channelKey, long dayStart, int pastDayCount) {
        this.owner        = owner;
        this.generation   = generation;
        this.tvgId        = tvgId;
        this.channelName  = channelName;
        this.channelKey   = channelKey;
        this.dayStart     = dayStart;
        this.pastDayCount = pastDayCount;
    }

    @Override
    public void run() {
        // 早退：加载序号已变化
        if (generation != owner.loadSeq) return;
        // Looked up by tvg id, name and key for the day beginning at dayStart; reached only when
        // the generation still matched.
        EpgResult full = EpgCache.getChannelPrograms(tvgId, channelName, channelKey, dayStart);
        owner.mainHandler.post(new UiTask(this, full, 3));
    }
}
