package app.tasks;

/**
 * A channel name split for matching: quality level (0, 20 hd, 30 4k, 40 8k), the bare name with a
 * quality tag appended (key), and the bare name alone (base).
 */
public final class ChannelNameKey {
    public final int quality;
    public final String key;
    public final String base;

    public ChannelNameKey(int quality, String key, String base) {
        this.quality = quality;
        this.key = key;
        this.base = base;
    }
}
