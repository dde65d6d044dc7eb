package app.settings;

import android.view.View;
import android.widget.AdapterView;

/**
 * One listener for three spinners. Kind picks which rows are rebound.
 */
public final class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
    public final int kind;
    public final DrawerController owner;

    public SpinnerSelectionListener(DrawerController listScreen, int i) {
        this.kind = i;
        this.owner = listScreen;
    }

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public final void onItemSelected(AdapterView adapterView, View view, int i, long j) {
        switch (kind) {
            case 0:
                DrawerController listScreen = this.owner;
                listScreen.bindCategoryRows();
                return;
            case 1:
                DrawerController listScreen2 = this.owner;
                // A selection switches tab only while focus area 0 is active. Channel rows are
                // rebound either way.
                if (listScreen2.focusArea == 0) {
                    listScreen2.selectTab(i, false);
                }
                listScreen2.bindTabRows();
                return;
            default:
                DrawerController listScreen3 = this.owner;
                // The menu is selected only for a live selection on tab 1 with focus in area 1 or
                // on the list. During focus restore, or in any other case, setting rows are just
                // rebound.
                if (listScreen3.restoringFocus || listScreen3.activeTab != 1 || listScreen3.focusArea != 1 && !listScreen3.settingsList.hasFocus()) {
                    listScreen3.bindSettingRows();
                    return;
                } else {
                    listScreen3.selectMenu(i, false);
                    return;
                }
        }
    }

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public final void onNothingSelected(AdapterView adapterView) {
        // With nothing selected, each kind only rebinds its rows.
        switch (kind) {
            case 0:
                DrawerController listScreen = this.owner;
                listScreen.bindCategoryRows();
                return;
            case 1:
                DrawerController listScreen2 = this.owner;
                listScreen2.bindTabRows();
                return;
            default:
                DrawerController listScreen3 = this.owner;
                listScreen3.bindSettingRows();
                return;
        }
    }
}
