/*
 * Handles touches for one of two owners, picked by kind, and every branch returns false so the
 * touch still reaches the view's own handling. Kind 0 sets the CatchupPanel's exhausted flag
 * during a drag, which ScrollChangedListener reads to load earlier programs at the top.
 */
package app.settings;

import android.view.MotionEvent;
import android.view.View;

import com.galnotor.live.ui.PlayerActivity;

public final class TouchListener implements View.OnTouchListener {
    public final int kind;
    public final Object owner;

    public TouchListener(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        switch (kind) {
            case 0:
                CatchupPanel catchupPanel = (CatchupPanel) this.owner;
                if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    catchupPanel.exhausted = true;
                    return false;
                }
                return false;
            default:
                if (motionEvent.getAction() != MotionEvent.ACTION_DOWN) {
                    return false;
                }
                PlayerActivity playerActivity = (PlayerActivity) this.owner;
                // A press while an overlay is showing leaves the controls alone.
                if (playerActivity.isOverlayShowing()) {
                    return false;
                }
                playerActivity.showControls();
                return false;
        }
    }
}
