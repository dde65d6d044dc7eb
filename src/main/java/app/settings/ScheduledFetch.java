package app.settings;

import app.epg.EpgCache;
import app.epg.EpgResult;

/**
 * 后台抓取节目数据，结果投递回主线程。
 */

public final class ScheduledFetch implements Runnable {

    public final CatchupPanel owner;
    /**
     * Compared with owner.loadSeq so that a superseded load is skipped. This check is made only
     * once, before the fetch starts.
     */
    public final int  generation;
    public final String baseUrl;
    public final String path;
    public final String query;
    public final long timeMillis;
    public final int  index;

    public ScheduledFetch(CatchupPanel owner, int generation, String baseUrl,
                           String path, String query, long timeMillis, int index) {
        this.owner      = owner;
        this.generation = generation;
        this.baseUrl    = baseUrl;
        this.path       = path;
        this.query      = query;
        this.timeMillis = timeMillis;
        this.index      = index;
    }

    @Override
    public void run() {
        // 早退：加载序号已变化
        if (generation != owner.loadSeq) return;
        // The fetch runs on the calling thread. The result goes back through mainHandler as UiTask
        // kind 3.
        EpgResult full = EpgCache.getChannelPrograms(baseUrl, path, query, timeMillis);
        owner.mainHandler.post(new UiTask(this, full, 3));
    }
}
