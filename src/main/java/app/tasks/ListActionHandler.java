/*
 * Handles two kinds of user input, and the constructor chosen decides which: a typed password
 * checked against a stored SHA-256 digest, or a pick from a list of local files to import. Each
 * constructor reuses the three Object fields for different types, so each callback method assumes
 * the constructor that matches it was used. The no-argument constructor instead makes items and
 * host empty lists, and PlaylistLoader.parsePlaylist fills and returns them as its result holder.
 */
package app.tasks;

import android.app.Activity;
import android.os.SystemClock;
import android.text.TextUtils;

import app.util.AppHelper;
import app.plugin.CharsetHolder;
import app.plugin.FileHashes;
import app.plugin.ToastUtil;
import app.settings.ItemSelectCallback;
import app.settings.TextInputCallback;
import app.settings.CallbackAdapter;
import app.settings.DialogManager;
import app.settings.ImportCallback;
import app.settings.Task;
import locale.Localizer;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;

public final class ListActionHandler implements TextInputCallback, ItemSelectCallback {
    public final Object items;
    public final Object host;
    public Object callback;

    public ListActionHandler() {
        this.items = new ArrayList();
        this.host = new ArrayList();
    }

    /**
     * Password mode: items holds the expected hex digest, host the activity used for toasts, and
     * callback the task run after a correct entry.
     */
    public ListActionHandler(Activity activity, Task task, String passwordDigest) {
        this.items = passwordDigest;
        this.host = activity;
        this.callback = task;
    }

    /**
     * Import mode: callback holds the files offered in the list, items the activity, and host the
     * import callback.
     */
    public ListActionHandler(ArrayList files, Activity activity, ImportCallback importCallback) {
        this.callback = files;
        this.items = activity;
        this.host = importCallback;
    }

    @Override
    public final void onTextEntered(String text) {
        // A null entry is treated as empty, so it takes the wrong-password branch below.
        String entered = text == null ? "" : text.trim();
        String storedDigest = (String) this.items;
        if (TextUtils.isEmpty(storedDigest) || TextUtils.isEmpty(entered)) {
            ToastUtil.show((Activity) this.host, Localizer.getString("cmsLock.wrong", "Wrong password", "密码错误"), 0);
            return;
        }
        String enteredDigest = "";
        try {
            // If hashing throws, enteredDigest stays empty and cannot match, because the stored
            // digest was already checked non-empty.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(("cms-ch-lock-v1|" + entered.trim()).getBytes(CharsetHolder.UTF_8));
            enteredDigest = FileHashes.toHex(digest);
        } catch (Throwable unused) {
        }
        // The comparison ignores case, so a stored digest in upper- or lower-case hex matches.
        if (!storedDigest.equalsIgnoreCase(enteredDigest)) {
            ToastUtil.show((Activity) this.host, Localizer.getString("cmsLock.wrong", "Wrong password", "密码错误"), 0);
            return;
        }
        if (!TextUtils.isEmpty(storedDigest)) {
            synchronized (ChannelPasswordCache.class) {
                // Records an unlock for this digest that expires 1,800,000 ms (30 minutes) of
                // elapsed realtime from now; that clock keeps counting through deep sleep and
                // ignores wall-clock changes.
                ChannelPasswordCache.unlockUntil.put(storedDigest, Long.valueOf(SystemClock.elapsedRealtime() + 1800000));
            }
        }
        Task task = (Task) this.callback;
        if (task != null) {
            task.perform();
        }
    }

    @Override
    public final void onItemSelected(int index) {
        // A negative or out-of-range index is ignored rather than throwing.
        if (index < 0 || index >= ((ArrayList) this.callback).size()) {
            return;
        }
        File file = (File) ((ArrayList) this.callback).get(index);
        if (file.isDirectory()) {
            // A directory opens a further browse level with the same callback, so navigation
            // repeats until a plain file is picked.
            AppHelper.browseLocalPlaylists((Activity) this.items, file, (ImportCallback) this.host);
        } else {
            // A plain file needs confirmation first; the CallbackAdapter carries the import
            // callback and the chosen file for the confirm button.
            DialogManager.showConfirmDialog((Activity) this.items, Localizer.getString("localimport.confirmTitle", "Import this list?", "导入此列表？"), file.getName(), Localizer.getString("localimport.import", "Import", "导入"), new CallbackAdapter((ImportCallback) this.host, file, 3, 0), Localizer.getString("common.cancel", "Cancel", "取消"), null, true, false);
        }
    }
}
