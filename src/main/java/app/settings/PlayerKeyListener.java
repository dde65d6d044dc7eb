/*
 * Forwards key-down events from a view to PlayerActivity.handleKeyDown and returns its result;
 * other key actions are neither forwarded nor consumed.
 */
package app.settings;

import android.view.KeyEvent;
import android.view.View;

import com.galnotor.live.ui.PlayerActivity;

/** 播放器按键监听 */
public final class PlayerKeyListener implements View.OnKeyListener {
    public final PlayerActivity activity;
    public PlayerKeyListener(PlayerActivity activity) { this.activity = activity; }
    @Override public final boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        return activity.handleKeyDown(keyCode);
    }
}
