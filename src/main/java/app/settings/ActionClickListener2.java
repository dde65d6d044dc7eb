package app.settings;

import android.view.View;

import app.util.AppHelper;
import locale.Localizer;

/**
 * Click handler for the list screen's account, server and import buttons. Kind picks the action.
 */
public final class ActionClickListener2 implements View.OnClickListener {
    public final DrawerController owner;
    public final int kind;

    public ActionClickListener2(DrawerController listScreen, int i) {
        this.kind = i;
        this.owner = listScreen;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                DrawerController listScreen = this.owner;
                listScreen.submitAccount();
                return;
            case 1:
                DrawerController listScreen2 = this.owner;
                listScreen2.saveServer();
                return;
            case 2:
                DrawerController listScreen3 = this.owner;
                // Each Localizer.getString call below takes a key, an English text and a Chinese
                // text.
                AppHelper.browseLocalPlaylists(listScreen3.activity, new ActionCallback(this, 4));
                return;
            default:
                DrawerController listScreen4 = this.owner;
                DialogManager.showInputDialog(listScreen4.activity, Localizer.getString("urlimport.title", "Import from URL", "网络连接导入"), Localizer.getString("urlimport.body", "Paste an http(s) link to a channel list (M3U / txt). A single stream link is not a list and won't import.", "粘贴频道列表的 http(s) 链接（M3U / txt）。单条播放流不是频道列表，不会被导入。"), "https://", null, 17, Localizer.getString("localimport.import", "Import", "导入"), new ActionCallback(this, 5), Localizer.getString("common.cancel", "Cancel", "取消"));
                return;
        }
    }
}
