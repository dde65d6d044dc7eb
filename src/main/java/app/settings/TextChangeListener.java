/*
 * Watches a drawer text field and refreshes the activity list on every edit while the settings tab
 * is showing. All three kinds act the same. The before and after callbacks do nothing, so the
 * refresh happens in onTextChanged, once the new text is in place.
 */
package app.settings;

import android.text.Editable;
import android.text.TextWatcher;

public final class TextChangeListener implements TextWatcher {
    public final int kind;
    public final DrawerController owner;

    public TextChangeListener(DrawerController owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        switch (kind) {
            case 0:
                // Edits made while another tab is showing are ignored.
                if (owner.isSettingsTab()) {
                    owner.activity.refreshList();
                    return;
                }
                return;
            case 1:
                if (owner.isSettingsTab()) {
                    owner.activity.refreshList();
                    return;
                }
                return;
            default:
                if (owner.isSettingsTab()) {
                    owner.activity.refreshList();
                    return;
                }
                return;
        }
    }

    @Override
    public final void afterTextChanged(Editable s) {
    }
}
