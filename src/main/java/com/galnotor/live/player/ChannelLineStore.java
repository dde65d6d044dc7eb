package com.galnotor.live.player;

import android.content.Context;

/** Remembers, per channel, the line (source index) that last reached ready. */
public final class ChannelLineStore {

    private static final String PREFS = "ms_cfg";
    private static final String KEY_PREFIX = "line_";

    private ChannelLineStore() {
    }

    /** Returns the stored line, 0 when none is stored. Range checks are left to the caller. */
    public static int getLine(Context context, long channelId) {
        if (context == null) return 0;
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getInt(KEY_PREFIX + channelId, 0);
    }

    /** Line 0 (the default) or a negative line removes the entry. */
    public static void setLine(Context context, long channelId, int line) {
        if (context == null) return;
        android.content.SharedPreferences.Editor ed = context
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        if (line <= 0) {
            ed.remove(KEY_PREFIX + channelId);
        } else {
            ed.putInt(KEY_PREFIX + channelId, line);
        }
        ed.apply();
    }
}
