package app.util;

/**
 * Plain mutable flag holder; lastSource starts as an empty string, not null.
 */
public final class StreamFlags {
    public String lastSource = "";

    public boolean autoScan;
    public boolean hdEnabled;
    public boolean cableEnabled;
    public boolean satelliteEnabled;
    public boolean terrestrialEnabled;

    public boolean scanning;
}
