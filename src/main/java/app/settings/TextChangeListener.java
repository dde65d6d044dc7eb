package app.settings;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Every kind does the same thing: it refreshes the list on each text change while the settings tab
 * is shown.
 */
public final class TextChangeListener implements TextWatcher {
    public final int kind;
    public final DrawerController owner;

    public TextChangeListener(DrawerController listScreen, int i) {
        this.kind = i;
        this.owner = listScreen;
    }

    /**
     * Only onTextChanged acts. The other two callbacks are left empty.
     */
    @Override // android.text.TextWatcher
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override // android.text.TextWatcher
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        switch (kind) {
            case 0:
                DrawerController owner2 = this.owner;
                if (owner2.isSettingsTab()) {
                    owner2.activity.refreshList();
                    return;
                }
                return;
            case 1:
                DrawerController owner3 = this.owner;
                if (owner3.isSettingsTab()) {
                    owner3.activity.refreshList();
                    return;
                }
                return;
            default:
                DrawerController owner4 = this.owner;
                if (owner4.isSettingsTab()) {
                    owner4.activity.refreshList();
                    return;
                }
                return;
        }
    }

    @Override // android.text.TextWatcher
    public final void afterTextChanged(Editable editable) {
    }
}
