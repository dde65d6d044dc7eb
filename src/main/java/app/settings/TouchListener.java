package app.settings;

import android.view.MotionEvent;
import android.view.View;

import com.galnotor.live.ui.PlayerActivity;

import java.util.concurrent.ExecutorService;

public final class TouchListener implements View.OnTouchListener {
    public final int kind;
    public final Object owner;

    public TouchListener(Object obj, int i) {
        this.kind = i;
        this.owner = obj;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        switch (kind) {
            case 0:
                CatchupPanel catchupPanel = (CatchupPanel) this.owner;
                // ACTION_MOVE marks the panel exhausted, and ScrollChangedListener then loads
                // earlier items at the top. Returning false lets scrolling still receive the
                // event.
                if (motionEvent.getAction() == 2) {
                    catchupPanel.exhausted = true;
                    return false;
                }
                return false;
            default:
                // Only ACTION_DOWN shows the controls, and only when no overlay is up. The touch
                // is never consumed.
                if (motionEvent.getAction() != 0) {
                    return false;
                }
                PlayerActivity playerActivity = (PlayerActivity) this.owner;
                ExecutorService executorService = PlayerActivity.EXECUTOR;
                if (playerActivity.isOverlayShowing()) {
                    return false;
                }
                playerActivity.showControls();
                return false;
        }
    }
}
