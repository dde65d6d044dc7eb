/*
 * Holds two display texts, each passed through Localizer.toTraditional when built, along with an
 * integer progress kept unchanged.
 */
package app.epg;

import locale.Localizer;

public final class LabelEntry {

    public final String primaryText;
    public final String secondaryText;
    public final int progress;

    public LabelEntry(int progress, String text, String secondText) {
        primaryText = Localizer.toTraditional(text);
        secondaryText = Localizer.toTraditional(secondText);
        this.progress = progress;
    }
}
