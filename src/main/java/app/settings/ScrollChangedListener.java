package app.settings;

import android.view.ViewTreeObserver;

public final class ScrollChangedListener implements ViewTreeObserver.OnScrollChangedListener {
    public final CatchupPanel panel;

    public ScrollChangedListener(CatchupPanel catchupPanel) {
        this.panel = catchupPanel;
    }

    @Override // android.view.ViewTreeObserver.OnScrollChangedListener
    public final void onScrollChanged() {
        CatchupPanel catchupPanel = this.panel;
        // Loads earlier items only after a drag set exhausted and the view is at the top.
        // Resetting the flag first makes this fire once per drag.
        if (catchupPanel.exhausted && catchupPanel.scrollView.getScrollY() == 0) {
            catchupPanel.exhausted = false;
            catchupPanel.loadMoreEarlier();
        }
    }
}
