/*
 * Holds one logo's path, name, base and quality, fixed at construction, plus a raw tag set that
 * starts empty.
 */
package app.tasks;

import java.util.HashSet;

public final class LogoEntry {

    public final String path;
    public final String name;
    public final String base;
    public final int quality;
    public final HashSet tags = new HashSet();

    public LogoEntry(int quality, String path, String name, String base) {
        this.path = path;
        this.name = name;
        this.base = base;
        this.quality = quality;
    }
}
