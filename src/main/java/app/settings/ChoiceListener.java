/*
 * Receives either a program to replay or a request to go live.
 */
package app.settings;

import app.epg.Program;

/**
 * 节目选择回调。
 */

public interface ChoiceListener {
    void onSelect(Program replayProgram, boolean goLive);
}
