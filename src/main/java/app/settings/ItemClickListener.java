/*
 * Handles clicks in CatchupPanel: kind 0 loads earlier programs, and any other kind plays the
 * clicked program card.
 */
package app.settings;

import android.view.View;

public final class ItemClickListener implements View.OnClickListener {
    public final int kind;
    public final CatchupPanel panel;

    public ItemClickListener(CatchupPanel panel, int kind) {
        this.kind = kind;
        this.panel = panel;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                this.panel.loadMoreEarlier();
                return;
            default:
                // The card's position in programCards is the program index; the compact layout
                // focuses the card, and otherwise focus is moved to it.
                int index = this.panel.programCards.indexOf(view);
                if (this.panel.compact) {
                    this.panel.focusCard(index);
                } else {
                    this.panel.moveFocus(index);
                }
                this.panel.playProgram(index);
                return;
        }
    }
}
