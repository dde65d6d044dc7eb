/*
 * Posted with a finished import result or a download progress value, which kind routes to the
 * matching display; task holds the object that owns that display.
 */
package app.settings;

import android.app.Activity;

import app.plugin.StorageUtil;
import app.plugin.UpgradeJob;
import app.tasks.StartupTask;
import app.util.AppHelper;
import com.galnotor.live.App;
import locale.Localizer;

/** Shows import results and APK download progress. */
public final class ImportResultTask implements Runnable {
    public final int kind;
    public final Runnable task;
    /**
     * For kinds 0 to 2, 1 means imported, 0 means the data was not a channel list and any other
     * value means the download failed; kinds 3 and above pass it on as the progress value.
     */
    public final int result;

    public ImportResultTask(Runnable task, int result, int kind) {
        this.kind = kind;
        this.task = task;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                // Kind 0 toasts on the Activity held by a UiTask; kinds 1 and 2 toast through
                // their task's owner, with longer failure texts.
                AppHelper.showToast((Activity) ((UiTask) task).target, result == 1
                        ? Localizer.getString("localimport.ok", "Imported", "已导入自定义频道")
                        : result == 0
                        ? Localizer.getString("urlimport.notlist", "Not a channel list (M3U / txt only)", "不是频道列表（仅支持 M3U / txt）")
                        : Localizer.getString("urlimport.fail", "Download failed", "下载失败"));
                break;
            }
            case 1: {
                ((ImportTaskRunnable) task).owner.showToast(result == 1
                        ? Localizer.getString("localimport.ok", "Imported", "已导入自定义频道")
                        : result == 0
                        ? Localizer.getString("urlimport.notlist", "Not a channel list (M3U / txt only)", "不是频道列表（仅支持 M3U / txt 列表）")
                        : Localizer.getString("urlimport.neterr", "Download failed", "下载失败，检查链接或网络"));
                break;
            }
            case 2: {
                ((SettingsImportTask) task).owner.showToast(result == 1
                        ? Localizer.getString("localimport.ok", "Imported", "已导入自定义频道")
                        : result == 0
                        ? Localizer.getString("urlimport.notlist", "Not a channel list (M3U / txt only)", "不是频道列表（仅支持 M3U / txt 列表）")
                        : Localizer.getString("urlimport.neterr", "Download failed", "下载失败，检查链接或网络"));
                break;
            }
            case 3: {
                // Progress is shown only on the resumed activity, and skipped when none is resumed
                // or it is finishing.
                Activity top = App.resumedActivity;
                if (top != null && !top.isFinishing()) {
                    StorageUtil.showDownloadProgress(top, Localizer.getString("lan.apkDl", "Downloading APK", "正在下载安装包"), result, 25);
                }
                break;
            }
            default:
                // Updates progress only while the upgrade job is still running and its activity is
                // not finishing, so a post arriving after either does nothing.
                if (((UpgradeJob) ((StartupTask) task).payload).running && !((Activity) ((StartupTask) task).context).isFinishing()) {
                    StorageUtil.updateDownloadProgress((Activity) ((StartupTask) task).context, result);
                }
                break;
        }
    }
}
