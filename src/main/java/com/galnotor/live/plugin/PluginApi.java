/*
 * Defines four int action codes, 0 through 3, for live, catch-up, VOD and time-shift; the class
 * cannot be instantiated.
 */
package com.galnotor.live.plugin;

/**
 * Action codes of the plugin API.
 */
public final class PluginApi {
    public static final int ACTION_LIVE      = 0;
    public static final int ACTION_CATCHUP   = 1;
    public static final int ACTION_VOD       = 2;
    public static final int ACTION_TIMESHIFT = 3;

    private PluginApi() {}
}
