package com.galnotor.live.player;

/**
 * One audio or subtitle stream of the playing media. {@code index} is the engine's stream index
 * (the value passed back to select), {@code type} is ChannelPlayerView.TRACK_AUDIO or TRACK_TEXT,
 * {@code info} the codec/MIME text.
 */
public final class PlayerTrack {
    public final int index;
    public final int type;
    /** Never null; "" when the stream names no language. */
    public final String language;
    public final String info;

    public PlayerTrack(int index, int type, String language, String info) {
        this.index = index;
        this.type = type;
        this.language = language == null ? "" : language;
        this.info = info == null ? "" : info;
    }
}
