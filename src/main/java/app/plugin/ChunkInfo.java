package app.plugin;

/**
 * One part of a chunked download: its file name in the parts directory, size, MD5 (lower-case
 * hex), and main and backup URLs.
 */
public final class ChunkInfo {
    public String name = "";
    public long size;
    public String md5 = "";
    public String url = "";
    public String backupUrl = "";
}
