/*
 * Static helpers that turn off a SeekBar's split track and set a TextView's elevation to zero.
 */
package com.galnotor.live;

import android.widget.SeekBar;
import android.widget.TextView;

public abstract class ViewStyler {
    public static void disableSplitTrack(SeekBar progress) {
        progress.setSplitTrack(false);
    }

    public static void clearElevation(TextView view) {
        view.setElevation(0.0f);
    }
}
