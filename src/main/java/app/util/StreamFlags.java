package app.util;

/**
 * The DVB receiver card: whether one is present, its source name and the delivery standards it
 * can scan. lastSource starts as an empty string, not null.
 */
public final class StreamFlags {
    public String lastSource = "";

    public boolean supportsT;
    public boolean supportsT2;
    public boolean supportsCA;
    public boolean supportsCB;
    public boolean supportsCC;

    public boolean receiverPresent;
}
