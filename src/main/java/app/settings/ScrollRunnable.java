/*
 * Scrolls the panel so the view is vertically centred; both kinds do the same.
 */
package app.settings;

import android.view.View;

public final class ScrollRunnable implements Runnable {
    public final int kind;
    public final CatchupPanel panel;
    public final View view;

    public ScrollRunnable(CatchupPanel panel, View view, int kind) {
        this.kind = kind;
        this.panel = panel;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // For top 500, scroll height 400 and view height 100: 500 - (400 - 100) / 2 = 350.
                // A negative target is clamped to 0.
                int target = view.getTop() - ((panel.scrollView.getHeight() - view.getHeight()) / 2);
                panel.scrollView.scrollTo(0, Math.max(0, target));
                return;
            default:
                int target2 = view.getTop() - ((panel.scrollView.getHeight() - view.getHeight()) / 2);
                panel.scrollView.scrollTo(0, Math.max(0, target2));
                return;
        }
    }
}
