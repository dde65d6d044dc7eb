package com.galnotor.live.user;

import android.annotation.TargetApi;
import android.view.View;
import android.widget.TextView;

/** API 26 focus helpers for dialog options and buttons that draw their own focus state. */
@TargetApi(26)
public final class CompatUtils {
    private CompatUtils() {}

    /** The option's own selector shows focus, so the system highlight is turned off. */
    public static void prepareOption(TextView item) {
        item.setDefaultFocusHighlightEnabled(false);
    }

    public static void prepareButton(View button) {
        button.setDefaultFocusHighlightEnabled(false);
    }

    /** Makes the view take focus when its window first gets focus. */
    public static void setDefaultFocus(View view) {
        if (view != null) view.setFocusedByDefault(true);
    }
}
