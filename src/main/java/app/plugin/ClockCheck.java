package app.plugin;

import android.content.Context;

import com.galnotor.live.App;

/**
 * Holds the time (epoch seconds) at which the device clock was last confirmed correct, as stored
 * in ms_cfg "clock_ok_sec"; 0 until it has been confirmed once.
 */
public final class ClockCheck {
    public static volatile long clockOkSec;

    private ClockCheck() {
    }

    /** Loads the stored value at startup. */
    public static void init(App app) {
        if (app == null) return;
        clockOkSec = app.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE).getLong("clock_ok_sec", 0L);
    }

    /** Called right after a newer value has been stored. */
    public static void onClockSynced(App app) {
        init(app);
    }
}
