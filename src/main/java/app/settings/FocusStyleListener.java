package app.settings;

import android.view.View;
import android.widget.TextView;

import com.tencent.wemeet.tv.R;

import app.core.AppSession;

/**
 * Focus handler for list-screen widgets. Kind picks the widget restyled and the focus area
 * claimed. Losing focus never changes focusArea.
 */
public final class FocusStyleListener implements View.OnFocusChangeListener {
    public final int kind;
    public final DrawerController owner;

    public FocusStyleListener(DrawerController listScreen, int i) {
        this.kind = i;
        this.owner = listScreen;
    }

    @Override // android.view.View.OnFocusChangeListener
    public final void onFocusChange(View view, boolean z) {
        switch (kind) {
            case 0:
                DrawerController owner2 = this.owner;
                if (z) {
                    owner2.focusArea = 2;
                }
                // Focused and unfocused states use different backgrounds but the same text colour.
                owner2.signButton.setBackgroundResource(z ? R.drawable.bg_ch_card_focused_drawer : R.drawable.bg_l1_pill_selected);
                owner2.signButton.setTextColor(AppSession.getColorCompat(owner2.activity, R.color.text));
                return;
            case 1:
                DrawerController owner3 = this.owner;
                if (z) {
                    owner3.focusArea = 2;
                }
                owner3.saveButton.setBackgroundResource(z ? R.drawable.bg_ch_card_focused_drawer : R.drawable.bg_l1_pill_selected);
                owner3.saveButton.setTextColor(AppSession.getColorCompat(owner3.activity, R.color.text));
                return;
            case 2:
                DrawerController listScreen = this.owner;
                if (z) {
                    listScreen.focusArea = 2;
                }
                // Generic form: only TextViews are restyled, and other views just claim area 2.
                if (view instanceof TextView) {
                    view.setBackgroundResource(z ? R.drawable.bg_ch_card_focused_drawer : R.drawable.bg_l1_pill_selected);
                    ((TextView) view).setTextColor(AppSession.getColorCompat(listScreen.activity, R.color.text));
                    return;
                }
                return;
            case 3:
                DrawerController owner4 = this.owner;
                if (z) {
                    owner4.focusArea = 2;
                }
                // Kinds 3 to 5 refresh the activity list on both focus gain and loss, but only on
                // the settings tab.
                if (owner4.isSettingsTab()) {
                    owner4.activity.refreshList();
                    return;
                }
                return;
            case 4:
                DrawerController owner5 = this.owner;
                if (z) {
                    owner5.focusArea = 2;
                }
                if (owner5.isSettingsTab()) {
                    owner5.activity.refreshList();
                    return;
                }
                return;
            case 5:
                DrawerController owner6 = this.owner;
                if (z) {
                    owner6.focusArea = 2;
                }
                if (owner6.isSettingsTab()) {
                    owner6.activity.refreshList();
                    return;
                }
                return;
            case 6:
                DrawerController owner7 = this.owner;
                if (z) {
                    // Kinds 6, 7 and the default claim areas 0, 1 and 2. They rebind channel,
                    // setting and category rows whichever way focus moved.
                    owner7.focusArea = 0;
                }
                owner7.bindChannelRows();
                return;
            case 7:
                DrawerController owner8 = this.owner;
                if (z) {
                    owner8.focusArea = 1;
                }
                owner8.bindSettingRows();
                return;
            default:
                DrawerController owner9 = this.owner;
                if (z) {
                    owner9.focusArea = 2;
                }
                owner9.bindCategoryRows();
                return;
        }
    }
}
