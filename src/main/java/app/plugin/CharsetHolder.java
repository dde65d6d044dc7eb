package app.plugin;

import java.nio.charset.Charset;

/**
 * The one text encoding used for files, preferences and request bodies.
 */
public final class CharsetHolder {
    public static final Charset UTF_8 = Charset.forName("UTF-8");

    private CharsetHolder() {
    }
}
