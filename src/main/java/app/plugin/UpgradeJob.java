package app.plugin;

import java.io.File;

/**
 * One running update download. The download thread writes it, the progress poller reads
 * baseBytes + file length against totalBytes while running is set.
 */
public final class UpgradeJob {
    public volatile boolean running = true;
    public volatile String url;
    /** Bytes of the current source already written. */
    public volatile long written;
    /** Last error text of the current source; null = none. */
    public volatile String message;
    /** Bytes already complete before the current file (a resumed part). */
    public volatile long baseBytes;
    /** The file being written now. */
    public volatile File file;
    /** Expected total; 0 or less = unknown. */
    public volatile long totalBytes;
    /** The mirror to retry from, or null. */
    public final UpdateSource mirror;

    public UpgradeJob(UpdateSource source, UpdateSource mirror) {
        this.url = source.url;
        this.totalBytes = source.size;
        this.mirror = mirror;
    }
}
