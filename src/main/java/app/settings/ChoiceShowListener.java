package app.settings;

import android.content.DialogInterface;
import android.view.View;

/**
 * Puts focus on the selected row of a choice dialog once its window shows. Kind 0 is the
 * single-choice dialog and kind 1 the multi-choice one; both set up focus the same way.
 */
public final class ChoiceShowListener implements DialogInterface.OnShowListener {
    public final int kind;
    public final View root;
    public final View selectedView;
    public final View fallbackView;

    public ChoiceShowListener(View root, View selectedView, View fallbackView, int kind) {
        this.kind = kind;
        this.root = root;
        this.selectedView = selectedView;
        this.fallbackView = fallbackView;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        DialogManager.setupChoiceFocus(root, selectedView, fallbackView);
    }
}
