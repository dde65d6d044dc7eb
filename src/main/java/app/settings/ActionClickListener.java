/*
 * Handles clicks on buttons whose behaviour is picked by an integer: finishing the about screen,
 * or opening a link in a viewer activity. For the link actions the target is a UiTask whose inner
 * task holds both the host to start from and the URL, so the click reaches them through chained
 * casts.
 */
package app.settings;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.galnotor.live.ui.AboutActivity;

/**
 * Simple click listener for action buttons
 */
public final class ActionClickListener implements View.OnClickListener {
    public final int action;
    public final Object target;

    public ActionClickListener(Object activity, int action) {
        this.action = action;
        this.target = activity;
    }

    @Override
    public void onClick(View v) {
        // The target's type depends on action: 0 expects an AboutActivity, 1 a UiTask wrapping a
        // BitmapLoaderTask, others a UiTask wrapping a HelperTask.
        switch (action) {
            case 0:
                ((AboutActivity) target).finish();
                break;
            // Starting the view intent can fail, for example when no app handles the link. The
            // Throwable is swallowed, so the click then does nothing.
            case 1:
                try {
                    ((AboutActivity) ((BitmapLoaderTask) ((UiTask) target).target).target).startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(((BitmapLoaderTask) ((UiTask) target).target).url)));
                } catch (Throwable ignored) {
                }
                break;
            default:
                try {
                    ((DrawerController) ((HelperTask) ((UiTask) target).target).target).activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((String) ((HelperTask) ((UiTask) target).target).source)));
                } catch (Throwable ignored) {
                }
                break;
        }
    }
}
