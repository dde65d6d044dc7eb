package app.settings;

import app.epg.EpgCache;

/**
 * Fetches a channel's programs and posts them to the panel's main handler.
 */
public final class FetchRunnable implements Runnable {
    public final CatchupPanel panel;
    public final int generation;
    public final String baseUrl;
    public final String path;
    public final String query;
    public final long timeMillis;

    public FetchRunnable(CatchupPanel catchupPanel, int i, String str, String str2, String str3, long j) {
        this.panel = catchupPanel;
        this.generation = i;
        this.baseUrl = str;
        this.path = str2;
        this.query = str3;
        this.timeMillis = j;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // A newer load has changed loadSeq, so this request is dropped. The check runs only before
        // the fetch.
        if (this.generation != this.panel.loadSeq) {
            return;
        }
        this.panel.mainHandler.post(new UiTask(this, EpgCache.getChannelPrograms(this.baseUrl, this.path, this.query, this.timeMillis), 2));
    }
}
