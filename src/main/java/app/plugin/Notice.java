package app.plugin;

/**
 * An update offer from the server config (see NoticeTask): the offered versionCode, the APK URL,
 * the mirror APK URL, the APK's SHA-256 in lower case and the APK size in bytes (0 = unknown).
 */
public final class Notice {
    public String title;
    public String message;
    public String sha256;
    public String mirrorUrl;
    public String apkUrl;
    public long versionCode;
    public long apkSize;
}
