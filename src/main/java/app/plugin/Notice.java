package app.plugin;

/**
 * An update offer from the server config (see NoticeTask): expireTime is the offered versionCode,
 * forceMessage the APK URL, cancelText the mirror APK URL, buttonText the APK's SHA-256 in lower
 * case and startTime the APK size in bytes (0 = unknown).
 */
public final class Notice {
    public String title;
    public String message;
    public String buttonText;
    public String cancelText;
    public String forceMessage;
    public long expireTime;
    public long startTime;
}
