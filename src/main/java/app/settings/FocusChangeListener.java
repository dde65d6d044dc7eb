package app.settings;

import android.view.View;

/** Refreshes the drawable state of settings panel widgets on focus changes. */
public final class FocusChangeListener implements View.OnFocusChangeListener {
    public final int kind;
    public final SettingsPanel host;

    public FocusChangeListener(SettingsPanel host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        switch (kind) {
            case 0:
                view.refreshDrawableState();
                break;
            case 1:
                view.refreshDrawableState();
                // The picked language is applied only when the language button loses focus while
                // pickedLangIndex is set, meaning not negative.
                if (!hasFocus && view == host.langButton && host.pickedLangIndex >= 0)
                    host.applyPickedLanguage();
                break;
            default:
                view.refreshDrawableState();
                break;
        }
    }
}
