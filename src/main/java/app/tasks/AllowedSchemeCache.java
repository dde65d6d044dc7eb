package app.tasks;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the URL scheme set that ChannelFilter last built its matched channel set with.
 */
public abstract class AllowedSchemeCache {
    public static volatile Set lastSchemes = new HashSet();

    public static void remember(Set schemes) {
        lastSchemes = schemes == null ? new HashSet() : new HashSet(schemes);
    }
}
