/*
 * Dispatches clicks on the drawer's buttons by kind. Kind 0 submits the account and kind 1 saves
 * the server, both on the owning DrawerController. Kind 2 browses local playlists, and any other
 * kind opens an input dialog for importing by URL. The last two hand over an ActionCallback built
 * on this listener.
 */
package app.settings;

import android.text.InputType;
import android.view.View;

import app.util.AppHelper;
import locale.Localizer;

/**
 * Click handler for the drawer's account, server and import buttons. Kind picks the action.
 */
public final class DrawerPageClickListener implements View.OnClickListener {
    public final DrawerController owner;
    public final int kind;

    public DrawerPageClickListener(DrawerController owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                this.owner.submitAccount();
                return;
            case 1:
                this.owner.saveServer();
                return;
            case 2:
                // Codes 4 here and 5 below tell the callback which of the two actions finished.
                AppHelper.browseLocalPlaylists(this.owner.activity, new ActionCallback(this, 4));
                return;
            default:
                // Each Localizer.getString call below takes a key, an English text and a Chinese
                // text.
                DialogManager.showInputDialog(this.owner.activity, Localizer.getString("urlimport.title", "Import from URL", "网络连接导入"), Localizer.getString("urlimport.body", "Paste an http(s) link to a channel list (M3U / txt). A single stream link is not a list and won't import.", "粘贴频道列表的 http(s) 链接（M3U / txt）。单条播放流不是频道列表，不会被导入。"), "https://", null, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, Localizer.getString("localimport.import", "Import", "导入"), new ActionCallback(this, 5), Localizer.getString("common.cancel", "Cancel", "取消"));
                return;
        }
    }
}
