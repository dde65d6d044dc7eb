package app.settings;

import android.view.View;

public final class ScrollRunnable implements Runnable {
    public final int kind;
    public final CatchupPanel panel;
    public final View view;

    public ScrollRunnable(CatchupPanel catchupPanel, View view2, int i) {
        this.kind = i;
        this.panel = catchupPanel;
        this.view = view2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (kind) {
            case 0:
                CatchupPanel catchupPanel = this.panel;
                View view2 = this.view;
                // Centres the view vertically. Example: top 500, viewport 400, view 100 gives
                // scroll 350. Items near the top clamp to 0.
                int target = view2.getTop() - ((catchupPanel.scrollView.getHeight() - view2.getHeight()) / 2);
                catchupPanel.scrollView.scrollTo(0, Math.max(0, target));
                return;
            default:
                CatchupPanel catchupPanel2 = this.panel;
                View view3 = this.view;
                int target2 = view3.getTop() - ((catchupPanel2.scrollView.getHeight() - view3.getHeight()) / 2);
                catchupPanel2.scrollView.scrollTo(0, Math.max(0, target2));
                return;
        }
    }
}
