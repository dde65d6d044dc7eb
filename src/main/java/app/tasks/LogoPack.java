/*
 * Manifest data for one logo pack: chunks, total size, md5.
 */
package app.tasks;

import java.util.ArrayList;

public final class LogoPack {
    public long packSize;

    public final ArrayList chunks = new ArrayList();

    public String packMd5 = "";
}
