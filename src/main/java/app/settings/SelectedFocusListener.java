/*
 * Mirrors focus into the view's selected state and refreshes its drawable, so selector backgrounds
 * follow focus.
 */
package app.settings;

import android.view.View;

public final class SelectedFocusListener implements View.OnFocusChangeListener {
    public final View view;

    public SelectedFocusListener(View view) {
        this.view = view;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        view.setSelected(hasFocus);
        view.refreshDrawableState();
    }
}
