package app.tasks;

import java.util.HashSet;

public final class LogoEntry {

    public final String title;
    public final String url;
    public final String token;
    public final int kind;
    /**
     * Raw, initially empty set owned by this instance alone; the other fields are fixed at
     * construction.
     */
    public final HashSet tags = new HashSet();

    public LogoEntry(int kind, String title, String url, String token) {
        this.title = title;
        this.url = url;
        this.token = token;
        this.kind = kind;
    }
}
