/*
 * Click handler for SetupActivity: mode 0 calls submitUrl, and any other mode starts AboutActivity
 * from the setup screen.
 */
package app.settings;

import android.content.Intent;
import android.view.View;

import com.galnotor.live.ui.AboutActivity;
import com.galnotor.live.ui.SetupActivity;

public final class SetupClickListener implements View.OnClickListener {
    public final SetupActivity activity;
    public final int mode;
    public SetupClickListener(SetupActivity activity, int mode) { this.mode = mode; this.activity = activity; }

    @Override public final void onClick(View v) {
        switch (mode) {
            case 0: { activity.submitUrl(); break; }
            default: activity.startActivity(new Intent(activity, AboutActivity.class));
        }
    }
}
