/*
 * Once a drag has set exhausted and the scroll reaches the top, clears the flag and loads earlier
 * programs once.
 */
package app.settings;

import android.view.ViewTreeObserver;

public final class ScrollChangedListener implements ViewTreeObserver.OnScrollChangedListener {
    public final CatchupPanel panel;

    public ScrollChangedListener(CatchupPanel panel) {
        this.panel = panel;
    }

    @Override
    public final void onScrollChanged() {
        if (panel.exhausted && panel.scrollView.getScrollY() == 0) {
            panel.exhausted = false;
            panel.loadMoreEarlier();
        }
    }
}
