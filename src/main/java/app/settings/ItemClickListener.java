package app.settings;

import android.view.View;

public final class ItemClickListener implements View.OnClickListener {
    public final int kind;
    public final CatchupPanel panel;

    public ItemClickListener(CatchupPanel catchupPanel, int i) {
        this.kind = i;
        this.panel = catchupPanel;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                this.panel.loadMoreEarlier();
                return;
            default:
                CatchupPanel catchupPanel = this.panel;
                // indexOf returns -1 when the view is not in programCards, and that -1 is passed
                // on unchanged. Compact mode focuses the card, otherwise focus is moved, and both
                // happen before playback.
                int indexOf = catchupPanel.programCards.indexOf(view);
                if (catchupPanel.compact) {
                    catchupPanel.focusCard(indexOf);
                } else {
                    catchupPanel.moveFocus(indexOf);
                }
                catchupPanel.playProgram(indexOf);
                return;
        }
    }
}
