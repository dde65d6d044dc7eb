/*
 * Runnable that restores the settings-list selection and redraws the DrawerController settings
 * panel. It acts only while activeTab is 1 and settingsList exists; otherwise it just clears
 * restoringFocus. On the main path it sets the selection first, then rebuilds the items, notifies
 * both adapters, refills the page currently shown and rebinds the rows. restoringFocus is cleared
 * last, so it stays set through the whole rebuild.
 */
package app.settings;

import android.widget.BaseAdapter;

public final class ListRefresher implements Runnable {

    public final DrawerController owner;
    public final int selectIndex;       // 外层捕获的 idx（刷新后要聚焦的项）
    public final int selectPosition;    // 外层捕获的 position（setSelection 目标）

    public ListRefresher(DrawerController owner, int selectIndex, int selectPosition) {
        this.owner = owner;
        this.selectIndex = selectIndex;
        this.selectPosition = selectPosition;
    }

    @Override public final void run() {
        DrawerController ctx = owner;
        if (!(ctx.activeTab == 1 &&
              ctx.settingsList != null)) { ctx.restoringFocus = false; return; }
        ctx.selectedItem = selectIndex;
        ctx.settingsList.setSelection(selectPosition);
        ctx.rebuildItems();
        ctx.updatePanelVisibility();
        BaseAdapter oa = ctx.optionAdapter;
        if (oa != null) oa.notifyDataSetChanged();
        BaseAdapter sa2 = ctx.settingsAdapter;
        if (sa2 != null) sa2.notifyDataSetChanged();
        if (ctx.isAccountPage()) ctx.fillAccount();
        // 同步刷新服务器页
        if (ctx.isServerPage()) ctx.fillServer();
        // 同步刷新助手页
        if (ctx.isAssistantPage()) ctx.fillAssistant();
        // 同步刷新关于页
        if (ctx.isAboutPage()) ctx.fillAbout();
        ctx.bindSettingRows();
        ctx.bindCategoryRows();
        ctx.restoringFocus = false;
    }
}
