package model;

/** An extension: installed ones come from the plugin folder, new ones carry a download URL. */
public final class PluginEntry {
    public final String id;
    public final String label;
    /** Download URL; "" for an installed one. */
    public final String url;
    /** Expected SHA-256 of the download in hex; "" = not checked. */
    public final String sha256;

    public PluginEntry(String id, String label, String url, String sha256) {
        this.id = id == null ? "" : id;
        this.label = label == null ? "" : label;
        this.url = url == null ? "" : url;
        this.sha256 = sha256 == null ? "" : sha256;
    }
}
