package app.epg;

import java.util.List;

/**
 * A channel's programmes for one day window, with whether the source offers catch-up for them.
 * programs is never null; it is empty when nothing was found.
 */
public final class EpgResult {

    public final boolean catchupSupported;
    public final List programs;

    public EpgResult(boolean catchupSupported, List programs) {
        this.catchupSupported = catchupSupported;
        this.programs = programs;
    }
}
