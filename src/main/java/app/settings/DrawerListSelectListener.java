/*
 * Each selection is passed to DrawerController by kind: kinds 0 and 1 always rebind their rows,
 * while the settings list either opens a menu entry or only rebinds.
 */
package app.settings;

import android.view.View;
import android.widget.AdapterView;

/**
 * One listener for the drawer's three lists (categories, tabs, settings). Kind picks which
 * rows are rebound.
 */
public final class DrawerListSelectListener implements AdapterView.OnItemSelectedListener {
    public final int kind;
    public final DrawerController owner;

    public DrawerListSelectListener(DrawerController owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onItemSelected(AdapterView adapterView, View view, int position, long id) {
        switch (kind) {
            case 0:
                owner.bindCategoryRows();
                return;
            case 1:
                // A selection switches tab only while focus area 0 is active. Tab rows are
                // rebound either way.
                if (owner.focusArea == 0) {
                    owner.selectTab(position, false);
                }
                owner.bindTabRows();
                return;
            default:
                // Since && binds tighter than ||, rows are only rebound while focus is being
                // restored, while tab 1 is not active, or while focus area is not 1 and the
                // settings list lacks focus; otherwise the selected position opens that menu
                // entry.
                if (owner.restoringFocus || owner.activeTab != 1 || owner.focusArea != 1 && !owner.settingsList.hasFocus()) {
                    owner.bindSettingRows();
                    return;
                } else {
                    owner.selectMenu(position, false);
                    return;
                }
        }
    }

    @Override
    public final void onNothingSelected(AdapterView adapterView) {
        // Losing the selection only rebinds rows and never switches tab or menu.
        switch (kind) {
            case 0:
                owner.bindCategoryRows();
                return;
            case 1:
                owner.bindTabRows();
                return;
            default:
                owner.bindSettingRows();
                return;
        }
    }
}
