package app.tasks;

import java.util.ArrayList;

/**
 * Plain holder for one playlist entry's attributes.
 */
public final class PlaylistMeta {
    public String title;
    public final ArrayList channels = new ArrayList();
    public String group;
    public String tvgId;
    public String tvgLogo;
    public String userAgent;
}
