/*
 * Holds one playlist entry's group title, stream URL list, name, tvg-id, area and logo.
 */
package app.tasks;

import java.util.ArrayList;

public final class PlaylistMeta {
    public String categoryTitle;
    public final ArrayList urls = new ArrayList();
    public String channelName;
    public String tvgId;
    public String area;
    public String logo;
}
