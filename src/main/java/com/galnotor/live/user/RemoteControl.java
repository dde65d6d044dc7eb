package com.galnotor.live.user;

import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.galnotor.live.App;
import com.galnotor.live.ui.PlayerActivity;

/**
 * One remote key from the helper page, run on the main thread: channel up/down and back go to
 * the player as key presses, volume goes to the music stream.
 */
public final class RemoteControl implements Runnable {
    public static volatile ControlTarget controlTarget;

    public final String key;

    public RemoteControl(String key) {
        this.key = key;
    }

    /** The keys the helper page sends. */
    static boolean isKey(String key) {
        return "ch_up".equals(key) || "ch_down".equals(key) || "back".equals(key)
                || "vol_up".equals(key) || "vol_down".equals(key);
    }

    @Override
    public void run() {
        if ("vol_up".equals(key) || "vol_down".equals(key)) {
            App app = App.instance;
            if (app == null) return;
            AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                am.adjustStreamVolume(AudioManager.STREAM_MUSIC, "vol_up".equals(key)
                        ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            }
            return;
        }
        ControlTarget target = controlTarget;
        // Without a player on screen the key is dropped.
        if (target == null) return;
        int keyCode = "ch_up".equals(key) ? KeyEvent.KEYCODE_CHANNEL_UP
                : "ch_down".equals(key) ? KeyEvent.KEYCODE_CHANNEL_DOWN : KeyEvent.KEYCODE_BACK;
        ((PlayerActivity) target).handleKeyDown(keyCode);
    }
}
