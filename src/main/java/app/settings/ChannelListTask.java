/*
 * Runnable that carries out one of several player-screen actions, chosen by type: showing the
 * announcement dialog, snapping or sliding the channel list panel into view, importing playlists,
 * restoring the list after it gave way, or resolving a typed channel number. Type 2 chains into
 * type 1 as the end action of its slide animation, so the final position, focus and hide timer are
 * set once the animation finishes. The number path reads and clears the activity's numberInput
 * buffer and, on a miss, reloads the channel cache with group 0 before giving up. The notice path
 * checks and sets AppSession.noticeDialog, so a second notice is not opened while one is showing.
 */
package app.settings;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import app.core.AppSession;
import app.plugin.DimenUtil;
import app.tasks.ChannelCache;
import app.tasks.PlaylistLoader;
import com.galnotor.live.App;
import com.galnotor.live.ui.PlayerActivity;
import com.tencent.wemeet.tv.R;
import locale.Localizer;
import model.UpdateInfo;

public final class ChannelListTask implements Runnable {
    public final int type;
    public final PlayerActivity activity;

    public ChannelListTask(PlayerActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (type) {
            case 0:
                showNotice(activity);
                break;
            // Type 1 puts the panel at its resting position without animation, gives focus to the
            // list and restarts the auto-hide timer.
            case 1:
                if (activity.listPanel != null) {
                    activity.listPanel.setTranslationX(0f);
                    activity.listPanel.setAlpha(1f);
                    activity.listPanel.requestLayout();
                }
                if (activity.listFocusView != null) activity.listFocusView.requestFocus();
                activity.resetHideTimer();
                break;
            // Type 2 first places the panel one panel-width off to the left, then slides it in
            // over 340 ms. A hardware layer is used only when there is no render surface.
            case 2:
                if (activity.listPanel != null) {
                    activity.listPanel.setTranslationX(-activity.listPanelWidth());
                    ViewPropertyAnimator a = activity.listPanel.animate();
                    if (activity.renderSurface == null) a.withLayer();
                    a.translationX(0f)
                            .alpha(1f)
                            .setDuration(340)
                            .setInterpolator(new DecelerateInterpolator(1.8f))
                            .withEndAction(new ChannelListTask(activity, 1))
                            .start();
                }
                break;
            case 3:
                // Any failure from the import is swallowed, so it cannot escape run.
                try { PlaylistLoader.scanAndImport(App.instance); } catch (Throwable ignored) {}
                break;
            case 4: {
                View list = activity.listPanel;
                // Nothing is restored when the panel is missing or GONE, or when the activity
                // reports the list as suppressed.
                if (list == null || list.getVisibility() == View.GONE) return;
                if (activity.isListSuppressed()) return;
                // 撤销让位动画，恢复列表显示与焦点
                list.removeCallbacks(activity.listRevealTask);
                // Cancelling the running animation first keeps it from overwriting the translation
                // and alpha set below.
                list.animate().cancel();
                list.setTranslationX(0f);
                list.setAlpha(1f);
                list.setVisibility(View.VISIBLE);
                list.requestLayout();
                if (activity.listFocusView != null) activity.listFocusView.requestFocus();
                activity.resetHideTimer();
                break;
            }
            // Any other type resolves the digits typed so far into a channel. The number overlay
            // is hidden even when the buffer is empty.
            default: {
                String code = activity.numberInput.toString();
                if (activity.numberOverlay != null) activity.numberOverlay.setVisibility(View.GONE);
                if (code.isEmpty()) break;
                // Any text that Long.parseLong rejects, such as more than 19 digits, leaves -1. A
                // negative parsed value is handled the same way below.
                long channelCode = -1;
                try {
                    channelCode = Long.parseLong(code);
                } catch (NumberFormatException ignored) {
                }
                // The buffer is cleared before the lookup, so the next key press starts a new
                // number whatever the result.
                activity.numberInput.setLength(0);
                if (channelCode < 0) {
                    activity.onInvalidNumber();
                    break;
                }
                boolean found = ChannelCache.seekByChannelCode(channelCode);
                // On a miss while a group other than 0 is loaded, the cache is reloaded with group
                // 0 and searched again. If that finds the channel, the category selection resets
                // to 0 and both adapters refresh.
                if (!found && ChannelCache.getGroupId() != 0L) {
                    ChannelCache.reload(0L);
                    found = ChannelCache.seekByChannelCode(channelCode);
                    if (found) {
                        activity.selectedCategory = 0;
                        if (activity.channelAdapter != null) activity.channelAdapter.notifyDataSetChanged();
                        if (activity.categoryAdapter != null) activity.categoryAdapter.notifyDataSetChanged();
                    }
                }
                if (found) {
                    // After a successful seek, the cache's position becomes the current index, so
                    // playCurrent plays the matched channel.
                    activity.currentIndex = ChannelCache.getPosition();
                    activity.playCurrent(true);
                } else {
                    // Outside fullscreen, with the info bar visible and a current channel
                    // other than the VOD channel, the current number is shown again instead
                    // of a not-found message.
                    if (!activity.isFullscreenMode()
                            && activity.infoBar != null && activity.infoBar.getVisibility() == View.VISIBLE
                            && activity.currentChannel != null && activity.currentChannel.channelId != PlayerActivity.VOD_CHANNEL_ID) {
                        activity.showNumberHint(PlayerActivity.formatChannelNumber(activity.currentChannel.channelCode));
                    } else {
                        activity.showChannelNotFound();
                    }
                    activity.resetHideTimer();
                }
                break;
            }
        }
    }

    /** 显示公告对话框；已读过的公告版本不再弹出。 */
    private static void showNotice(PlayerActivity activity) {
        // Returns early while the activity is finishing, while a notice is already showing, or
        // when there is no settings object or the announcement text is blank.
        if (activity.isFinishing()) return;
        Dialog shown = AppSession.noticeDialog;
        if (shown != null && shown.isShowing()) return;
        App app = App.instance;
        if (app == null || app.settings == null) return;
        UpdateInfo info = app.settings;
        String body = info.announcement;
        if (body == null || body.trim().isEmpty()) return;
        long version = info.noticeVersion;
        // A version of 0 is replaced by the body's hash taken as an unsigned 32-bit value, so
        // changed text counts as a new notice. For example, a hash of -1 becomes 4294967295.
        if (version == 0L) {
            version = body.hashCode() & 0xffffffffL;
        }
        // The notice is skipped when its version is at or below the notice_ver stored in
        // preferences. A derived version of 0 is never skipped.
        if (version > 0L
                && version <= activity.getSharedPreferences("ms_cfg", 0).getLong("notice_ver", 0L)) {
            return;
        }
        String title = info.noticeTitle;
        if (title == null || title.trim().isEmpty()) {
            title = Localizer.getString("common.noticeTitle", "Notice", "公告");
        }

        Dialog dialog = new Dialog(activity, R.style.ModalTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_notice);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        // The window fills the screen, and clearing the not-focusable flags lets the dialog take
        // key focus. Errors while clearing the flags are ignored.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            try {
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            } catch (Throwable ignored) {
            }
        }
        DialogManager.syncDisplayMode(activity);
        DimenUtil.scaleView(dialog.findViewById(android.R.id.content));
        DialogManager.sizeDialogPanel(activity, dialog, R.id.notice_panel);
        TextView titleView = (TextView) dialog.findViewById(R.id.notice_title);
        TextView bodyView = (TextView) dialog.findViewById(R.id.notice_body);
        TextView okView = (TextView) dialog.findViewById(R.id.notice_ok);
        View scroll = dialog.findViewById(R.id.notice_scroll);
        View footer = dialog.findViewById(R.id.notice_footer);
        if (titleView != null && titleView.getParent() instanceof View) {
            DimenUtil.setPaddingDp((View) titleView.getParent(), 20, 14, 20, 14);
        }
        DimenUtil.setTextSp(titleView, 16);
        DimenUtil.setTextSp(bodyView, 15);
        if (scroll != null) DimenUtil.setPaddingDp(scroll, 20, 16, 20, 8);
        if (footer != null) DimenUtil.setPaddingDp(footer, 20, 12, 20, 16);
        DialogManager.styleButton(activity, okView, 20);
        if (titleView != null) titleView.setText(title);
        if (bodyView != null) bodyView.setText(body);
        if (okView != null) okView.setText(Localizer.getString("common.ok", "OK", "确定"));

        // One NoticeTask, built with this version, is shared by the OK click, cancel and key
        // listeners.
        NoticeTask ack = new NoticeTask(activity, version);
        if (okView != null) okView.setOnClickListener(new RunnableClickListener(0, ack));
        dialog.setOnCancelListener(new NoticeCancelListener(ack));
        dialog.setOnDismissListener(new NoticeDismissListener());
        dialog.setOnKeyListener(new NoticeKeyListener(ack, 0));
        // The dialog is stored in AppSession before show, so the early-return check above can see
        // it. It is cleared again if show or the steps after it throw.
        AppSession.noticeDialog = dialog;
        try {
            dialog.show();
            DialogManager.scheduleScrollFade(dialog, R.id.notice_scroll, R.id.notice_footer);
            if (okView != null) okView.requestFocus();
        } catch (Throwable e) {
            AppSession.noticeDialog = null;
        }
    }

}
