/*
 * Runs one of three jobs picked by mode, and the meaning of primary, secondary and value changes
 * with the mode. Mode 0 loads data through EpgCache.loadEpgDatabase and then runs the cache's
 * pending callbacks if loading reported success. Mode 1 starts playback for a channel only while
 * the player still shows that channel, either at once or through the activity's pendingPlayback
 * slot and the main handler. Any other mode reads a downloaded APK's version code and removes the
 * upgrade files when that version is not above a limit.
 */
package app.epg;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import app.core.Activation;
import app.core.ConditionalRunnable;
import app.plugin.StorageUtil;
import app.settings.PlayChannelRunnable;
import app.tasks.StreamUrls;
import app.util.AppHelper;

import com.galnotor.live.ui.PlayerActivity;

import model.Channel;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public final class BackgroundTask implements Runnable {

    /**
     * Picks the branch in run. The second constructor always sets 1, while the first takes
     * whatever mode the caller passes.
     */
    public final int mode;
    public final Object primary;
    public final Object secondary;
    public final long value;

    /**
     * Used for mode 0, where secondary is the String given to the cache loader, and for the
     * file-cleanup mode, where secondary is the APK File and value the highest version to discard.
     */
    public BackgroundTask(Context ctx, Object secondary, long value, int mode) {
        this.mode = mode;
        primary = ctx;
        this.secondary = secondary;
        this.value = value;
    }

    /**
     * primary holds the playback callback, and value is the channel id that must still be current
     * when run executes.
     */
    public BackgroundTask(PlayerActivity activity, long channelId, PlayChannelRunnable cb) {
        mode = 1;
        secondary = activity;
        value = channelId;
        primary = cb;
    }

    @Override
    public final void run() {

        switch (mode) {
            case 0: {

                try {
                    boolean loaded = EpgCache.loadEpgDatabase((Context) primary,
                            (String) secondary, value);

                    if (loaded)
                        EpgCache.runPendingCallbacks();

                } catch (Throwable e) {
                    return;
                }
                return;
            }
            case 1: {

                PlayerActivity activity = (PlayerActivity) secondary;

                // Nothing happens once the activity is finishing, or when its current channel is
                // null or carries an id other than value.
                if (!activity.isFinishing()) {

                    Channel channel = activity.currentChannel;

                    if ((channel == null) || (channel.channelId != value)) {
                        return;
                    } else {
                        ArrayList urls = channel.urls;
                        if (urls != null) {
                            Iterator iterator = urls.iterator();
                            boolean found = false;

                            // The loop stops at the first URL that StreamUrls.isMshdUrl accepts,
                            // leaving found true.
                            while (!found
                                    && iterator.hasNext()) {
                                String url = (String) iterator.next();
                                if (StreamUrls.isMshdUrl(url)) {
                                    found = true;
                                } else {
                                    found = false;
                                }
                            }

                            // No matching stream URL: play right away.
                            if (!found) {
                                ((Runnable) primary).run();
                                return;
                            }
                        }

                        // Reached when a matching URL exists or when the channel has no URL list
                        // at all.
                        activity.prepareForPlayback();
                        Runnable runnable = (Runnable) primary;
                        // The previous pending playback is passed to Activation.removePending
                        // before this callback takes its place in the activity field.
                        Activation.removePending(activity.pendingPlayback);
                        activity.pendingPlayback = runnable;
                        if (runnable != null) {
                            // The callback is not run here. It is posted to Activation.mainHandler
                            // wrapped in a ConditionalRunnable built with 0.
                            Activation.mainHandler.post(new ConditionalRunnable(
                                    0, runnable));
                        }
                    }
                }
                return;
            }
            default: {

                Context context;
                context = (Context) primary;
                File apkFile = (File) secondary;
                long maxVersion = this.value;

                // readable becomes true only for a non-null context and an apkFile that exists as
                // a regular file.
                boolean readable = false;
                android.content.pm.PackageInfo info = null;
                if ((context != null) && (apkFile != null)) {
                    if (!apkFile.isFile()) {
                        readable = false;
                    } else {
                        readable = true;
                    }
                }


                if (readable) {
                    // Parse errors are ignored, so info stays null and the version stays -1.
                    try {
                        info = context.getPackageManager()
                                .getPackageArchiveInfo(
                                        apkFile.getAbsolutePath(), 0);
                    } catch (Throwable e) {/* empty catch */}
                }
                long apkVersion = -1L;
                if (info != null) {
                    // getLongVersionCode exists from API 28; older releases read the int
                    // versionCode field.
                    if (Build.VERSION.SDK_INT >= 28)
                        apkVersion = info.getLongVersionCode();
                    else {
                        apkVersion = info.versionCode;
                    }
                }

                // Remove downloaded upgrade files that are not newer.
                if (apkVersion > 0L
                        && apkVersion <= maxVersion) {
                    File upgradeDir = StorageUtil.upgradeDir(context);
                    // A null upgrade directory skips deletion entirely.
                    if (upgradeDir != null) {

                        File updateApk = new File(upgradeDir, "update.apk");
                        File upgradeParts = new File(upgradeDir, "upgrade-parts");
                        updateApk.delete();
                        AppHelper.deleteRecursive(upgradeParts);
                    }
                }
                return;
            }
        }

    }
}
