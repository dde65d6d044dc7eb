/*
 * Reacts to focus changes on drawer views, with kind choosing the reaction. Kinds 0 to 5 record
 * focus area 2 when they gain focus. Kinds 0 to 2 then swap a view's background between the
 * focused card and the selected pill. Kinds 3 to 5 refresh the activity list while the settings
 * tab is current.
 */
package app.settings;

import android.view.View;
import android.widget.TextView;

import com.tencent.wemeet.tv.R;

import app.core.AppSession;

public final class FocusStyleListener implements View.OnFocusChangeListener {
    public final int kind;
    public final DrawerController owner;

    public FocusStyleListener(DrawerController owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override // android.view.View.OnFocusChangeListener
    public final void onFocusChange(View view, boolean hasFocus) {
        switch (kind) {
            case 0:
                // Losing focus leaves focusArea unchanged; only gaining focus claims area 2.
                if (hasFocus) {
                    owner.focusArea = 2;
                }
                // The text colour is set the same on gain and loss, so only the background marks
                // focus.
                owner.signButton.setBackgroundResource(hasFocus ? R.drawable.bg_ch_card_focused_drawer : R.drawable.bg_l1_pill_selected);
                owner.signButton.setTextColor(AppSession.getColorCompat(owner.activity, R.color.text));
                return;
            case 1:
                if (hasFocus) {
                    owner.focusArea = 2;
                }
                owner.saveButton.setBackgroundResource(hasFocus ? R.drawable.bg_ch_card_focused_drawer : R.drawable.bg_l1_pill_selected);
                owner.saveButton.setTextColor(AppSession.getColorCompat(owner.activity, R.color.text));
                return;
            case 2:
                if (hasFocus) {
                    owner.focusArea = 2;
                }
                // Kind 2 styles whichever view fired, so one listener can serve many TextView
                // rows; other view types get no styling.
                if (view instanceof TextView) {
                    view.setBackgroundResource(hasFocus ? R.drawable.bg_ch_card_focused_drawer : R.drawable.bg_l1_pill_selected);
                    ((TextView) view).setTextColor(AppSession.getColorCompat(owner.activity, R.color.text));
                    return;
                }
                return;
            case 3:
                if (hasFocus) {
                    owner.focusArea = 2;
                }
                // The list refreshes when focus is lost as well as when it is gained.
                if (owner.isSettingsTab()) {
                    owner.activity.refreshList();
                    return;
                }
                return;
            case 4:
                if (hasFocus) {
                    owner.focusArea = 2;
                }
                if (owner.isSettingsTab()) {
                    owner.activity.refreshList();
                    return;
                }
                return;
            case 5:
                if (hasFocus) {
                    owner.focusArea = 2;
                }
                if (owner.isSettingsTab()) {
                    owner.activity.refreshList();
                    return;
                }
                return;
            case 6:
                if (hasFocus) {
                    // Kinds 6, 7 and the default claim areas 0, 1 and 2. They rebind tab,
                    // setting and category rows whichever way focus moved.
                    owner.focusArea = 0;
                }
                owner.bindTabRows();
                return;
            case 7:
                if (hasFocus) {
                    owner.focusArea = 1;
                }
                owner.bindSettingRows();
                return;
            default:
                // Any kind above 7 ends up here.
                if (hasFocus) {
                    owner.focusArea = 2;
                }
                owner.bindCategoryRows();
                return;
        }
    }
}
