/*
 * Runs one of two notice jobs, chosen by which constructor built it. Mode 0 records the given
 * version as read under "notice_ver" in the private "ms_cfg" preferences and dismisses the notice
 * dialog held in AppSession. Mode 1 builds a Notice from the loaded app settings and cleans its
 * title and message, filtering them when StorageUtil reports restriction. It falls back to
 * StorageUtil.fallbackNotice when the result is not showable, unless restricted. It then posts a
 * StartupTask of kind 8 to StorageUtil's handler.
 */
package app.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import com.galnotor.live.App;
import com.galnotor.live.ui.PlayerActivity;

import app.core.AppSession;
import app.plugin.Notice;
import app.plugin.StorageUtil;
import app.tasks.StartupTask;
import model.UpdateInfo;

import java.util.Locale;

public final class NoticeTask implements Runnable {
    public final int mode;
    public final long noticeVersion;
    public final Activity activity;
    /**
     * Mode 1 always uses the fixed version 2 for both isShowable checks in run.
     */
    public NoticeTask(PlayerActivity activity) {
        this.mode = 1;
        this.noticeVersion = 2;
        this.activity = activity;
    }
    public NoticeTask(PlayerActivity activity, long noticeVersion) {
        this.mode = 0;
        this.activity = activity;
        this.noticeVersion = noticeVersion;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // 记下已读的公告版本并关闭正在显示的公告对话框
                activity.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE)
                        .edit().putLong("notice_ver", noticeVersion).apply();
                // The shared field is cleared before the dismiss, so it never keeps pointing at
                // this dialog even if isShowing or dismiss throws.
                Dialog d = AppSession.noticeDialog;
                AppSession.noticeDialog = null;
                if (d != null) {
                    try {
                        if (d.isShowing()) d.dismiss();
                    } catch (Throwable ignored) {
                    }
                }
                return;
        }
        // 由已加载的配置构造公告
        Notice local = null;
        App app = App.instance;
        if (app != null && app.settings != null) {
            UpdateInfo us = app.settings;
            // Blank, "null" and "undefined" titles, compared case-insensitively, all count as no
            // title; for example " Null " trims to "Null" and becomes "".
            String title = us.noticeTitle == null ? "" : us.noticeTitle.trim();
            if (title.length() == 0 || "null".equalsIgnoreCase(title)
                    || "undefined".equalsIgnoreCase(title)) {
                title = "";
            }
            String msg = us.noticeBody == null ? "" : us.noticeBody.trim();
            // Under restriction, blocked text is dropped, and a missing title is replaced by the
            // message. For example, a blocked title with message "hi" ends with title "hi" and
            // message "".
            if (StorageUtil.isRestricted()) {
                if (StorageUtil.isBlocked(title)) title = "";
                if (StorageUtil.isBlocked(msg)) msg = "";
                if (title.length() == 0) {
                    title = msg;
                    msg = "";
                }
            }
            // A notice is built only with a positive expireTime and a non-empty title. expireTime
            // becomes its versionCode, which is later compared with lastOfferedVersion.
            if (us.expireTime > 0 && title.length() != 0) {
                local = new Notice();
                local.versionCode = us.expireTime;
                local.apkUrl = us.forceMessage;
                local.mirrorUrl = us.cancelText;
                local.title = title;
                local.message = msg;
                // Locale.US keeps the lowercase mapping independent of the device language.
                local.sha256 = us.buttonText == null ? "" : us.buttonText.trim().toLowerCase(Locale.US);
                local.apkSize = us.startTime;
            }
        }
        if (!StorageUtil.isShowable(local, noticeVersion)) {
            // In restricted mode no fallback is substituted, so nothing is posted.
            if (StorageUtil.isRestricted()) {
                return;
            }
            // The fallback is checked again below, because it can also fail isShowable.
            local = StorageUtil.fallbackNotice();
        }
        // Posted only when its version differs from the last offered one, so the same notice is
        // not posted twice.
        if (StorageUtil.isShowable(local, noticeVersion) && StorageUtil.lastOfferedVersion != local.versionCode) {
            StorageUtil.handler.post(new StartupTask(this, local, 8));
        }
    }
}
