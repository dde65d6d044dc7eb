package app.plugin;

import android.app.Activity;
import android.content.res.Configuration;

import com.tencent.wemeet.tv.R;

/**
 * Built-in pictures used when the server provides none.
 */
public final class Drawables {
    private Drawables() {
    }

    /** The bundled splash for the activity's current orientation. */
    public static int defaultSplash(Activity activity) {
        boolean portrait = activity != null
                && activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        return portrait ? R.drawable.splash_default_port : R.drawable.splash_default;
    }
}
