/*
 * Routes settings-dialog keys in a fixed order: the choice overlay first, then a dialog in front,
 * then key-down events to the owner panel.
 */
package app.settings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * onKey：键盘/遥控按键时触发。返回 true 表示事件已消费，false 表示继续传递给底层窗口。
 */

public final class KeyHandler implements DialogInterface.OnKeyListener {
    public final SettingsPanel owner;
    public KeyHandler(SettingsPanel owner) { this.owner = owner; }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (DialogManager.onChoiceKey(event)) return true;
        // 前台叠加的对话框显示时，按键交给它处理
        Dialog front = DialogManager.currentDialog;
        // While another dialog is in front, every key is sent to it and consumed, even if
        // dispatching throws.
        if (front != null && front.isShowing() && event != null) {
            try { front.dispatchKeyEvent(event); } catch (Throwable ignored) {}
            return true;
        }
        // Non-down events return false and pass to the window below.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        return owner.handleKey(keyCode);
    }
}
