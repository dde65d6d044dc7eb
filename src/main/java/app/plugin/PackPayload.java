package app.plugin;

/**
 * The content of a downloaded pack: the payload bytes and whether they still need decrypting.
 */
public final class PackPayload {
    public byte[] data;
    public boolean encrypted;
}
