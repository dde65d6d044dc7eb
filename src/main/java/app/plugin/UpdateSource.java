package app.plugin;

/** Where an update APK is downloaded from, and what it must be. */
public final class UpdateSource {
    public final String url;
    /** True for the mirror, which is not retried from another source. */
    public final boolean isMirror;
    public final long versionCode;
    /** Expected SHA-256 in lower-case hex; "" = not checked. */
    public final String sha256;
    /** Expected size in bytes; 0 = unknown. */
    public final long size;

    public UpdateSource(String url, boolean isMirror, long versionCode, String sha256, long size) {
        this.url = url == null ? "" : url.trim();
        this.isMirror = isMirror;
        this.versionCode = versionCode;
        this.sha256 = sha256 == null ? "" : sha256;
        this.size = size;
    }
}
