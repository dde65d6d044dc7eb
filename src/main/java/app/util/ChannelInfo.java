/*
 * Plain mutable holder for a channel id, name and URL.
 */
package app.util;

public final class ChannelInfo {
    public int channelId;
    public String name = "";
    public String url = "";
}
