/*
 * Runnable that dispatches on taskId to one of several unrelated jobs, using three untyped slots
 * whose meaning depends on that id. Each constructor maps its parameters to arg1, arg2 and arg3 in
 * a different order, so the constructor used must match what the case for that id casts. Jobs
 * include the startup splash and upgrade housekeeping, EPG lookup bookkeeping, LAN QR hint
 * updates, account login with the result posted to a UI thread, scrolling a settings view into
 * sight, text input dialogs, crash digest saving, bitmap delivery and downloading and verifying an
 * upgrade package.
 */
package app.tasks;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import app.core.Activation;
import app.core.AppSession;
import app.core.ConditionalRunnable;
import app.epg.BackgroundTask;
import app.epg.EpgCache;
import app.util.AppHelper;
import app.plugin.BitmapCache;
import app.plugin.DimenUtil;
import app.plugin.Drawables;
import app.plugin.StorageUtil;
import app.plugin.UpdateSource;
import app.plugin.UpgradeJob;
import app.settings.TextInputCallback;
import app.settings.DeferredLayoutTask;
import app.settings.DrawerController;
import app.settings.PlayerCallback;
import app.settings.SettingsPanel;
import app.settings.NoticeTask;
import com.galnotor.live.UiSettings;
import com.galnotor.live.pcdn.Pcdn;
import com.galnotor.live.ui.PlayerActivity;
import com.tencent.wemeet.tv.R;
import locale.Localizer;
import model.UpdateInfo;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashSet;

import org.json.JSONObject;

public final class UiTask implements Runnable {
    /**
     * Picks the switch case in run; it is fixed at construction, and the three-argument
     * constructor always sets 9.
     */
    public final int taskId;
    /**
     * Each case casts these slots to its own types, so a mismatched id and constructor fails with
     * ClassCastException when run.
     */
    public final Object arg1, arg2, arg3;

    /**
     * Crash-digest task (id 9): the slots follow the argument order of saveCrashDigest, which
     * takes arg2 as the context, arg1 as the name and arg3 as the content.
     */
    public UiTask(Context context, String name, String content) {
        this.taskId = 9;
        this.arg2 = context;
        this.arg1 = name;
        this.arg3 = content;
    }

    @Override
    public void run() {
        switch (taskId) {
            // Startup step: shows the splash from the UpdateInfo in arg3, or the default splash
            // when there is none or its URL is empty, clears leftover upgrade files, may start the
            // daily upgrade check, then schedules a package download when a URL and a 64-character
            // digest are present.
            case 0:  {
                if (AppState.stopped) break;
                PlayerCallback callback = (PlayerCallback) arg2;
                UpdateInfo st = (UpdateInfo) arg3;
                PlayerActivity activity = callback.activity;
                if (activity.isFinishing()) break;
                if (!activity.isFinishing() && activity.splashView != null) {
                    if (st != null) {
                        String splashUrl = st.splashUrl;
                        if (splashUrl == null) splashUrl = "";
                        if (!splashUrl.isEmpty()) {
                            // A splash URL equal to the portrait URL is saved under its own key,
                            // so the portrait and landscape choices are kept apart.
                            boolean portrait = splashUrl.equals(st.splashUrlPortrait);
                            String trimmed = splashUrl.trim();
                            SharedPreferences.Editor editor = activity.getSharedPreferences("ms_cfg", 0).edit();
                            editor.putString(portrait ? "splash_url_port" : "splash_url", trimmed);
                            editor.apply();
                            ImageView view = activity.splashView;
                            String fallbackUrl = st.splashFallbackUrl;
                            if (view != null) {
                                // When isLocal accepts the URL it is tagged and applied from the
                                // cache directly, with no background loader queued.
                                if (BitmapCache.isLocal(splashUrl)) {
                                    view.setTag(splashUrl);
                                    BitmapCache.applyCached(view, splashUrl);
                                } else {
                                    // splashUrl is non-empty in this branch, so primaryUrl always
                                    // comes from it; the fallback URL only serves as the secondary
                                    // one.
                                    String primaryUrl = AppHelper.resolveUrl(TextUtils.isEmpty(splashUrl) ? fallbackUrl : splashUrl);
                                    String secondaryUrl = !TextUtils.isEmpty(fallbackUrl) ? AppHelper.resolveUrl(fallbackUrl) : "";
                                    // Load in the background only when neither URL is already cached.
                                    if ((!TextUtils.isEmpty(primaryUrl) || !TextUtils.isEmpty(secondaryUrl))
                                            && !BitmapCache.applyCached(view, primaryUrl)
                                            && (TextUtils.isEmpty(secondaryUrl) || secondaryUrl.equals(primaryUrl)
                                                || !BitmapCache.applyCached(view, secondaryUrl))) {
                                        // The tag records the URL being loaded, the same tag case
                                        // 10 compares before it sets a bitmap.
                                        view.setTag(primaryUrl);
                                        Context appContext = view.getContext().getApplicationContext();
                                        // The weak reference lets the view be collected if the
                                        // activity goes away while the load is still running.
                                        WeakReference<ImageView> reference = new WeakReference<>(view);
                                        LogoTask loader = new LogoTask(appContext, primaryUrl, secondaryUrl, reference, 3);
                                        BitmapCache.executor.execute(loader);
                                    }
                                }
                            }
                        } else {
                            activity.splashView.setImageResource(Drawables.defaultSplash(activity));
                        }
                    } else {
                        activity.splashView.setImageResource(Drawables.defaultSplash(activity));
                    }
                }
                if (!activity.isFinishing()) {
                    Context appContext = activity.getApplicationContext();
                    File dir = StorageUtil.upgradeDir(appContext);
                    if (dir != null) {
                        // lan.apk and tmp.apk are deleted on every start, while an existing
                        // update.apk is passed to a background task rather than deleted here.
                        new File(dir, "lan.apk").delete();
                        new File(dir, "tmp.apk").delete();
                        File update = new File(dir, "update.apk");
                        if (update.isFile()) {
                            new Thread(new BackgroundTask(appContext, update, 2L, 2), "ms-upgrade-clean").start();
                        }
                    }
                    // At most one upgrade check per day.
                    if (!UiSettings.todayDateString()
                            .equals(activity.getSharedPreferences("ms_cfg", 0).getString("upgrade_check_day", ""))) {
                        new Thread(new NoticeTask(activity), "ms-upgrade-check").start();
                    }
                }
                if (st != null) {
                    String packageUrl = st.packageUrl;
                    if (packageUrl != null && !packageUrl.isEmpty()) {
                        String sha256 = st.packageSha256;
                        // The download is scheduled only with a 64-character digest, the length of
                        // a SHA-256 value written in hex; any other length skips it.
                        if (sha256 != null && sha256.length() == 64) {
                            Context appContext = activity.getApplicationContext();
                            Activation.removePending((Runnable) activity.pendingDownload);
                            LogoTask download = (LogoTask) (activity.pendingDownload =
                                    new LogoTask(callback, appContext, st.packageUrl, st.packageSha256));
                            Activation.mainHandler.post(new ConditionalRunnable(0, download));
                        }
                    }
                }
                break;
            }
            // Runs one EPG lookup with arg1 and arg2, then removes the key in arg3 from the
            // pending set even if the lookup threw.
            case 1:  {
                boolean found = false;
                try {
                    found = EpgCache.getCurrentProgram((String) arg1, (String) arg2) != null;
                } finally {
                    boolean drained;
                    synchronized (EpgCache.lock) {
                        HashSet pending = EpgCache.pendingKeys;
                        pending.remove((String) arg3);
                        if (found) EpgCache.labelsFound = true;
                        drained = pending.isEmpty() && EpgCache.labelsFound;
                        // The flag is reset under the same lock, so the next batch must find a
                        // label of its own before the callback can fire again.
                        if (drained) EpgCache.labelsFound = false;
                    }
                    Runnable fire = EpgCache.idleCallback;
                    // The idle callback fires only when this removal emptied the set and a lookup
                    // since the last one found a label (one that found none is asked again on the
                    // refresh, which would then never end). It is read outside the lock and
                    // posted to the handler.
                    if (drained && fire != null) EpgCache.mainHandler.post(fire);
                }
                break;
            }
            // Updates the empty-home dialog: arg1 is the LAN URL, arg2 the QR bitmap and arg3 a
            // holder whose second slot is the dialog, third the hint text and fourth the image
            // view.
            case 2:  {
                // Cast once; avoids re-casting on every field read.
                LogoTask holder = (LogoTask) arg3;
                Dialog currentDialog = AppHelper.emptyHomeDialog;
                // A holder for a dialog that is no longer the current one is ignored, so a late
                // result cannot change a replaced dialog.
                if (currentDialog != holder.second) break;
                if (!currentDialog.isShowing()) break;
                TextView hint = (TextView) holder.third;
                if (hint != null) {
                    String url = (String) arg1;
                    if (url != null && url.length() > 0) {
                        hint.setText(Localizer.getString("emptyHome.browserHint", "Open in browser ", "浏览器输入 ") + url);
                    } else {
                        hint.setText(Localizer.getString("emptyHome.noLan", "Waiting for LAN address…", "等待局域网地址…"));
                    }
                }
                ImageView iv = (ImageView) holder.fourth;
                if (iv == null) break;
                Bitmap bmp = (Bitmap) arg2;
                if (bmp != null) {
                    iv.setImageBitmap(bmp);
                    iv.setVisibility(View.VISIBLE);
                } else {
                    iv.setImageBitmap(null);
                    iv.setVisibility(View.INVISIBLE);
                }
                break;
            }
            // Logs in with the credentials in arg1 and arg2 and an empty third argument on the
            // calling thread, then hands the parsed response to the drawer's activity on its UI
            // thread.
            case 3:  {
                final JSONObject response = AppSession.parseAuthResponse(Pcdn.accountLogin((String) arg1, (String) arg2, ""));
                ((DrawerController) arg3).activity.runOnUiThread(new app.settings.UiTask(this, response, 5));
                break;
            }
            case 4:  { // scroll the target view into the visible area
                SettingsPanel panel = (SettingsPanel) arg1;
                ScrollView sv = (ScrollView) arg2;
                View v = (View) arg3;
                // A panel that is no longer alive nulls the binding, which skips the whole
                // adjustment.
                View binding = panel.isAlive() ? v : null;
                if (binding != null && sv != null && v.getHeight() > 0) {
                    // Offsets are summed up to the ScrollView's direct child.
                    View scrollRoot = sv.getChildAt(0);
                    if (scrollRoot == null) break;
                    View ancestor = v;
                    int targetTop = 0;
                    // Sums getTop along the parent chain to get the target's top within the scroll
                    // content; a view at top 40 inside a child at top 300 gives 340.
                    while (ancestor != null && ancestor != scrollRoot && ancestor != sv) {
                        targetTop += ancestor.getTop();
                        // Guard against ancestor.getParent() not being a View
                        // (ViewRootImpl shows up if ScrollView is top-level).
                        if (!(ancestor.getParent() instanceof View)) break;
                        ancestor = (View) ancestor.getParent();
                    }
                    // The 12dp margin keeps some space between the target and the edges of the
                    // viewport.
                    int margin = DimenUtil.dpToPx(panel.activity, 12);
                    int targetBottom = targetTop + v.getHeight();
                    int viewportHeight = sv.getHeight();
                    if (viewportHeight <= 0) break;
                    int maxScroll = Math.max(0, scrollRoot.getHeight() - viewportHeight);
                    int scrollY = sv.getScrollY();
                    int desired = scrollY;
                    // Example: with scrollY 500, viewport 800 and margin 30, a target spanning 340
                    // to 400 scrolls to 310, one spanning 1250 to 1300 scrolls to 1300 + 30 - 800
                    // = 530, and one already fully visible leaves scrollY unchanged.
                    if (targetTop - margin < scrollY) {
                        desired = targetTop - margin;
                    } else if (targetBottom + margin > scrollY + viewportHeight) {
                        desired = targetBottom + margin - viewportHeight;
                    }
                    // Clamped to the range 0 to maxScroll, where maxScroll is the content height
                    // minus the viewport and never below 0.
                    if (desired < 0) desired = 0;
                    if (desired > maxScroll) desired = maxScroll;
                    if (desired != scrollY)
                        sv.scrollTo(0, desired);
                }
                break;
            }
            // Updates the settings panel's LAN hint and QR image from arg1 (URL) and arg2
            // (bitmap); arg3 carries the panel and nothing happens once the panel is no longer
            // alive.
            case 5:  {
                final DeferredLayoutTask task = (DeferredLayoutTask) arg3;
                if (!task.panel.isAlive()) break;
                SettingsPanel panel = task.panel;
                String url = (String) arg1;
                Bitmap bmp = (Bitmap) arg2;
                if (panel.lanHint != null) {
                    if (url != null && url.length() > 0) {
                        panel.lanHint.setText(Localizer.getString("settings.customQrHint", "Or open in a browser",
                                "浏览器也可输入") + " " + url);
                    } else {
                        panel.lanHint.setText(Localizer.getString("emptyHome.noLan", "Waiting for LAN address…", "等待局域网地址…"));
                    }
                }
                ImageView qr = panel.lanQr;
                if (qr != null) {
                    if (bmp == null) {
                        qr.setImageBitmap(null);
                    } else {
                        qr.setImageBitmap(bmp);
                        View frame = panel.rootView.findViewById(R.id.lan_qr_frame);
                        if (frame != null) {
                            // The frame task is posted, so it runs after the new bitmap is set; it
                            // is queued only when a bitmap was supplied, not when the image is
                            // cleared.
                            frame.post(new DeferredLayoutTask(panel, 3));
                        }
                    }
                }
                break;
            }
            // Same login as case 3, but the response goes to the settings panel's activity with
            // follow-up id 22 instead of 5.
            case 6:  {
                final JSONObject response = AppSession.parseAuthResponse(Pcdn.accountLogin((String) arg1, (String) arg2, ""));
                ((SettingsPanel) arg3).activity.runOnUiThread(new app.settings.UiTask(this, response, 22));
                break;
            }
            // Ends a QR login wait unless a refresh is pending: when signed in it reports success,
            // refreshes the account views, activates and closes the host, otherwise it shows a
            // timeout and starts a new QR login.
            case 7:  {
                SettingsPanel panel = (SettingsPanel) arg2;
                if (!panel.isAlive() || panel.accountRefreshPending) break;
                if (AppSession.isLoggedIn()) {
                    panel.showMessage(Localizer.getString("account.loginOk", "Signed in", "Signed in"));
                    panel.updateAccountViews();
                    panel.host.onActivated();
                    panel.host.close();
                } else {
                    panel.showError(Localizer.getString("account.qrTimeout", "QR timed out", "QR timed out"));
                    if (!panel.accountRefreshPending) panel.startQrLogin();
                }
                break;
            }
            // Reads the trimmed text from the EditText in arg2, empty when the field or its text
            // is null, and dismisses the dialog in arg3 before passing the text to the callback in
            // arg1.
            case 8:  {
                EditText input = (EditText) arg2;
                String urlVal = "";
                if (input != null && input.getText() != null)
                    urlVal = input.getText().toString().trim();
                ((Dialog) arg3).dismiss();
                TextInputCallback callback = (TextInputCallback) arg1;
                if (callback != null) callback.onTextEntered(urlVal);
                break;
            }
            // Any Throwable from saving the digest is swallowed, so a failure there never escapes
            // run.
            case 9:  {
                try {
                    AppHelper.saveCrashDigest((Context) arg2, (String) arg1, (String) arg3);
                } catch (Throwable ignored) {}
                break;
            }
            // Delivers the bitmap in arg2 for the URL in arg1 to the image view held weakly by the
            // loader in arg3; a collected view is skipped.
            case 10: {
                final LogoTask loader = (LogoTask) arg3;
                ImageView iv = (ImageView) ((WeakReference<?>) loader.fourth).get();
                if (iv == null) break;
                Object tag = iv.getTag();
                // The bitmap is set only when the view is untagged or still tagged with this URL,
                // so a view retagged for another URL keeps its newer image.
                if (tag == null || ((String) arg1).equals(tag))
                    iv.setImageBitmap((Bitmap) arg2);
                break;
            }
            // Upgrade download: arg1 is the UpgradeJob, arg2 the UpdateSource and arg3 the
            // activity; status[0] collects the error recorded by the download, the verify step or
            // the catch block.
            default: {
                File result = null;
                ExtensionInstaller[] status = new ExtensionInstaller[1];
                UpdateSource source = (UpdateSource) arg2;
                try {
                    File downloaded = StorageUtil.download((Activity) arg3, source, status);
                    // Retry once from the fallback source when the primary download failed.
                    if (downloaded == null && !source.isMirror && !StorageUtil.fallbackDisabled()) {
                        UpdateSource fallback = StorageUtil.fallbackSource();
                        if (StorageUtil.accepts(fallback, 2L)) {
                            // The first attempt's error and the job's progress fields are cleared
                            // so the retry reports only its own state and URL.
                            status[0] = null;
                            ((UpgradeJob) arg1).written = 0L;
                            ((UpgradeJob) arg1).message = null;
                            ((UpgradeJob) arg1).url = fallback.url;
                            downloaded = StorageUtil.download((Activity) arg3, fallback, status);
                            // Switching source makes the verify step below check the file against
                            // the fallback source.
                            source = fallback;
                        }
                    }
                    if (downloaded != null) {
                        String error = StorageUtil.verify((Activity) arg3, source, downloaded);
                        // A failed verification records a "ver" error and deletes update.apk and
                        // the upgrade-parts directory, so the rejected file is not found there
                        // later.
                        if (error != null) {
                            StorageUtil.setError(status, "ver", error);
                            File cache = StorageUtil.upgradeDir((Activity) arg3);
                            if (cache != null) {
                                new File(cache, "update.apk").delete();
                                AppHelper.deleteRecursive(new File(cache, "upgrade-parts"));
                            }
                            downloaded = null;
                        }
                    }
                    result = downloaded;
                } catch (Throwable e) {
                    // Any exception becomes a "net" error naming only the exception's class.
                    StorageUtil.setError(status, "net", "exception:".concat(e.getClass().getSimpleName()));
                } finally {
                    ((UpgradeJob) arg1).running = false;
                    // running was set false just above whether the download succeeded, failed or
                    // threw; currentJob is cleared only if it still points at this job, leaving
                    // any newer job in place.
                    if (StorageUtil.currentJob == (UpgradeJob) arg1) StorageUtil.currentJob = null;
                }
                Handler handler = StorageUtil.handler;
                // Failure posts an UpgradeFailedTask and shows the recorded status; success posts
                // the file in a FileResultTask on the same handler.
                if (result == null) {
                    handler.post(new UpgradeFailedTask(this, 7));
                    StorageUtil.showFailure((Activity) arg3, status[0]);
                } else {
                    handler.post(new FileResultTask(this, result, 9));
                }
                break;
            }
        }
    }

    /**
     * Maps first to arg2, second to arg3 and third to arg1.
     */
    public UiTask(Object first, Object second, Object third, int taskId) {
        this.taskId = taskId;
        this.arg2 = first;
        this.arg3 = second;
        this.arg1 = third;
    }

    /**
     * Maps first, second and third straight to arg1, arg2 and arg3; marker is not stored.
     */
    public UiTask(Object first, Object second, Object third, int taskId, int marker) {
        this.taskId = taskId;
        this.arg1 = first;
        this.arg2 = second;
        this.arg3 = third;
    }

    /**
     * Maps first to arg3, text to arg1 and second to arg2.
     */
    public UiTask(Object first, String text, Object second, int taskId) {
        this.taskId = taskId;
        this.arg3 = first;
        this.arg1 = text;
        this.arg2 = second;
    }
}
