package com.galnotor.live.user;

/** The screen that LAN remote keys and settings act on; held in {@link RemoteControl#controlTarget}. */
public interface ControlTarget {
}
