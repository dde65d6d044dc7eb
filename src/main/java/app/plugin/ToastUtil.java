package app.plugin;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Toasts that may be requested from any thread; off the main thread they are posted to it.
 */
public final class ToastUtil {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ToastUtil() {
    }

    /**
     * duration is Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1). Nothing is shown for a missing
     * context or text, or for a finishing activity.
     */
    public static void show(final Context context, final CharSequence text, final int duration) {
        if (context == null || text == null || text.length() == 0) return;
        if (context instanceof Activity && ((Activity) context).isFinishing()) return;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    show(context, text, duration);
                }
            });
            return;
        }
        try {
            Toast.makeText(context, text, duration == Toast.LENGTH_LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
        } catch (Throwable ignored) {
        }
    }

    /**
     * A long toast with a centred, padded text view, for messages of several lines. Returns false
     * when nothing could be shown (no text, or the toast failed), true once shown or posted.
     */
    public static boolean showCustom(final Context context, final CharSequence text) {
        if (context == null || text == null || text.length() == 0) return false;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    showCustom(context, text);
                }
            });
        }
        try {
            Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            TextView view = new TextView(app);
            view.setText(text);
            view.setTextColor(0xFFFFFFFF);
            view.setBackgroundColor(0xE0222222);
            view.setGravity(Gravity.CENTER);
            int pad = DimenUtil.dpToPx(app, 16);
            view.setPadding(pad, pad / 2, pad, pad / 2);
            DimenUtil.setTextSp(view, 15);
            Toast toast = new Toast(app);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(view);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
