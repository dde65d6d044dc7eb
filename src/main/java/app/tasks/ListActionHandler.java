package app.tasks;

import android.app.Activity;
import android.os.SystemClock;
import android.text.TextUtils;

import app.util.AppHelper;
import app.plugin.CharsetHolder;
import app.plugin.FileHashes;
import app.plugin.ToastUtil;
import app.settings.Callback1;
import app.settings.Callback2;
import app.settings.CallbackAdapter;
import app.settings.DialogManager;
import app.settings.ImportCallback;
import app.settings.Task;
import locale.Localizer;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Field meaning depends on the constructor. The no-arg form is a parse result: host is read as the
 * channel list, items is passed on with it, and callback holds EPG URLs. The Task form holds the
 * expected hex digest, the Activity and the Task to run. The list form holds the files, the
 * Activity and the import callback.
 */
public final class ListActionHandler implements Callback2, Callback1 {
    public final Object items;
    public final Object host;
    public Object callback;

    public ListActionHandler() {
        this.items = new ArrayList();
        this.host = new ArrayList();
    }

    public ListActionHandler(Activity activity, Task task, String str) {
        this.items = str;
        this.host = activity;
        this.callback = task;
    }

    public ListActionHandler(ArrayList arrayList, Activity activity, ImportCallback importCallback) {
        this.callback = arrayList;
        this.items = activity;
        this.host = importCallback;
    }

    @Override
    public final void onTextEntered(String str) {
        // A null entry becomes empty and is rejected by the next check.
        String trim = str == null ? "" : str.trim();
        String str2 = (String) this.items;
        HashMap hashMap = ChannelPasswordCache.categoryPasswords;
        if (TextUtils.isEmpty(str2) || TextUtils.isEmpty(trim)) {
            ToastUtil.show((Activity) this.host, Localizer.getString("cmsLock.wrong", "Wrong password", "密码错误"), 0);
            return;
        }
        String str3 = "";
        try {
            // If hashing throws, str3 stays empty and cannot match, because the stored digest was
            // already checked non-empty.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(("cms-ch-lock-v1|" + trim.trim()).getBytes(CharsetHolder.UTF_8));
            str3 = FileHashes.toHex(digest);
        } catch (Throwable unused) {
        }
        if (!((String) this.items).equalsIgnoreCase(str3)) {
            ToastUtil.show((Activity) this.host, Localizer.getString("cmsLock.wrong", "Wrong password", "密码错误"), 0);
            return;
        }
        String str4 = (String) this.items;
        if (!TextUtils.isEmpty(str4)) {
            synchronized (ChannelPasswordCache.class) {
                HashMap hashMap2 = ChannelPasswordCache.unlockUntil;
                // The unlock lasts 1800000 ms (30 minutes) and is keyed by the stored digest. It
                // uses elapsedRealtime, so wall-clock changes do not shorten or extend it.
                hashMap2.put(str4, Long.valueOf(SystemClock.elapsedRealtime() + 1800000));
            }
        }
        Task task = (Task) this.callback;
        if (task != null) {
            task.perform();
        }
    }

    @Override
    public final void onItemSelected(int i) {
        // Out-of-range indexes are ignored.
        if (i < 0 || i >= ((ArrayList) this.callback).size()) {
            return;
        }
        File file = (File) ((ArrayList) this.callback).get(i);
        boolean isDirectory = file.isDirectory();
        Object obj = this.host;
        Object obj2 = this.items;
        // Directories are browsed into, while files ask for confirmation before import.
        if (isDirectory) {
            AppHelper.browseLocalPlaylists((Activity) obj2, file, (ImportCallback) obj);
        } else {
            DialogManager.showConfirmDialog((Activity) obj2, Localizer.getString("localimport.confirmTitle", "Import this list?", "导入此列表？"), file.getName(), Localizer.getString("localimport.import", "Import", "导入"), new CallbackAdapter((ImportCallback) obj, file, 3, 0), Localizer.getString("common.cancel", "Cancel", "取消"), null, true, false);
        }
    }
}
