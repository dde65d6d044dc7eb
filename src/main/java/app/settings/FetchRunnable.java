/*
 * Loads one day of a channel's programs from EpgCache and posts them to the panel's main handler
 * as UiTask kind 2.
 */
package app.settings;

import app.epg.EpgCache;

public final class FetchRunnable implements Runnable {
    public final CatchupPanel panel;
    public final int generation;
    public final String tvgId;
    public final String channelName;
    public final String channelKey;
    public final long dayStart;

    public FetchRunnable(CatchupPanel panel, int generation, String tvgId, String channelName, String channelKey, long dayStart) {
        this.panel = panel;
        this.generation = generation;
        this.tvgId = tvgId;
        this.channelName = channelName;
        this.channelKey = channelKey;
        this.dayStart = dayStart;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // If loadSeq no longer equals the generation captured at creation, another load has
        // started, and this one is dropped without fetching.
        if (this.generation != this.panel.loadSeq) {
            return;
        }
        this.panel.mainHandler.post(new UiTask(this, EpgCache.getChannelPrograms(this.tvgId, this.channelName, this.channelKey, this.dayStart), 2));
    }
}
