package app.plugin;

import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.galnotor.live.MainTask;

import java.lang.ref.Reference;

/**
 * The transient hint label shown while a stream is probed; hideTask hides it.
 */
public final class ProbeHint {
    public static final Handler handler = new Handler(Looper.getMainLooper());

    public static final Runnable hideTask = new MainTask(16);

    /** The label currently showing the hint, held weakly; null when none. */
    public static Reference<TextView> hintView;

    private ProbeHint() {
    }
}
