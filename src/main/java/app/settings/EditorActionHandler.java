package app.settings;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.galnotor.live.ui.SetupActivity;

/** 通用编辑框回车监听适配器。 */

public final class EditorActionHandler implements TextView.OnEditorActionListener {
    public final int kind;
    public final Object target;
    public EditorActionHandler(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Kind 0 treats DONE, GO and NEXT all as Enter.
        boolean enter = actionId == EditorInfo.IME_ACTION_DONE
                || actionId == EditorInfo.IME_ACTION_GO
                || actionId == EditorInfo.IME_ACTION_NEXT;
        switch (kind) {
            case 0: {
                if (enter) {
                    ((DrawerController) target).saveServer();
                    return true;
                }
                return false;
            }
            case 1: {
                // Kind 1 accepts only DONE or a hardware Enter key. The event is null for plain
                // IME actions, hence the check. The Enter key comes here on its down and its up;
                // only the down submits, the up is consumed.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    SetupActivity s = (SetupActivity) target;
                    if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) s.submitUrl();
                    return true;
                }
                return false;
            }

            // Any other kind runs target as a Runnable and consumes every action, whatever its
            // actionId.
            default:
                break;
        }
        ((Runnable) target).run(); return true;
    }
}
