package app.settings;

import android.app.Activity;
import android.text.InputType;
import android.view.View;

import app.util.AppHelper;
import locale.Localizer;

/** Click listener for the local and URL playlist import entries. */
public final class ClickHandler implements View.OnClickListener {
    public final int kind;
    public final Activity activity;

    public ClickHandler(Activity activity, int kind) { this.kind = kind; this.activity = activity; }

    @Override
    public final void onClick(View view) {
        // Kind 0 opens the local playlist browser, and any other kind opens the URL import dialog.
        // Each passes an ActionCallback whose mode, 1 or 2, selects what it does with the result.
        switch (kind) {
            case 0:
                AppHelper.browseLocalPlaylists(activity, new ActionCallback(this, 1));
                break;
            default:
                DialogManager.showInputDialog(activity, Localizer.getString("urlimport.title", "Import from URL", "网络连接导入"), Localizer.getString("urlimport.body", "Paste an http(s) link to a channel list (M3U / txt). A single stream link is not a list and won't import.", "粘贴频道列表的 http(s) 链接（M3U / txt）。单条播放流不是频道列表，不会被导入。"), "https://", null, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, Localizer.getString("localimport.import", "Import", "导入"), new ActionCallback(this, 2), Localizer.getString("common.cancel", "Cancel", "取消"));
                break;
        }
    }
}
