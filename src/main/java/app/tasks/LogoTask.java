/*
 * Runs one of several background jobs chosen by mode, with its inputs in four untyped fields whose
 * meaning depends on the mode. Mode 0 is the chunk worker queued by LogoManager.downloadPack,
 * which shares an AtomicBoolean failure flag and a CountDownLatch with it. Mode 1 refreshes
 * LanServerState and posts a bitmap built from its text to an Activity's UI thread. Mode 2, set by
 * the four-argument constructor, starts a low-priority thread. Any other mode loads a bitmap into
 * BitmapCache and posts a UiTask.
 */
package app.tasks;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import app.settings.PlayerCallback;

import app.plugin.BitmapCache;
import app.plugin.QrCodeBitmap;
import app.plugin.ChunkInfo;
import app.plugin.FileHashes;

import com.galnotor.live.user.LanServerState;

import net.Http;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runnable whose work is chosen by {@link #mode}; what the four arguments hold depends on the mode.
 */
public final class LogoTask implements Runnable {
    /**
     * Selects the work in run(): 0 fetches one pack chunk, 1 renders LanServerState text, 2 starts the
     * upload thread, and any other value loads an image.
     */
    public final int mode;

    /**
     * Holds the failure flag in mode 0, the Activity in mode 1, and a Context in mode 2 and the
     * image modes.
     */
    public final Object first;

    /**
     * Holds the parts directory in mode 0, the key in mode 2 and the image source in the image
     * modes.
     */
    public final Object second;

    /**
     * Holds the ChunkInfo in mode 0, the digest in mode 2 and the fallback image source in the
     * image modes.
     */
    public final Object third;

    /**
     * Holds the latch in mode 0; run reads it in no other mode.
     */
    public final Object fourth;

    /**
     * Builds a mode 2 task; run starts the thread only when context and key are present and the
     * digest is exactly 64 characters.
     */
    public LogoTask(PlayerCallback callback, Context context, String key, String digest) {
        this.mode = 2;
        this.fourth = callback;
        this.first = context;
        this.second = key;
        this.third = digest;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                // Fetches one chunk (main URL, then backup) unless a valid copy exists, then checks size and hash.
                AtomicBoolean ok = (AtomicBoolean) this.first;
                CountDownLatch countDownLatch = (CountDownLatch) this.fourth;
                ChunkInfo chunkInfo = (ChunkInfo) this.third;
                try {
                    if (ok.get()) {
                        File partsDir = (File) this.second;
                        File file = new File(partsDir, chunkInfo.name);
                        // A chunk name that resolves outside partsDir, such as "../x", fails the
                        // whole pack rather than only this chunk.
                        if (!file.getCanonicalPath().startsWith(partsDir.getCanonicalPath() + File.separator)) {
                            ok.set(false);
                            return;
                        }
                        // An existing file with the right size and md5 is kept, so a rerun skips
                        // chunks that are already done.
                        if (!file.isFile() || file.length() != chunkInfo.size || !chunkInfo.md5.equalsIgnoreCase(FileHashes.computeMd5(file))) {
                            String url = LogoManager.normalizeUrl(chunkInfo.url);
                            String backupUrl = LogoManager.normalizeUrl(chunkInfo.backupUrl);
                            // The backup is tried only when the main URL is empty, lacks a scheme
                            // or fails, and only when it differs from the main URL.
                            if ((TextUtils.isEmpty(url) || !url.contains("://") || !Http.downloadSucceeded(url, file.getAbsolutePath())) && (TextUtils.isEmpty(backupUrl) || !backupUrl.contains("://") || backupUrl.equals(url) || !Http.downloadSucceeded(backupUrl, file.getAbsolutePath()))) {
                                ok.set(false);
                                return;
                            } else if (file.length() != chunkInfo.size || !chunkInfo.md5.equalsIgnoreCase(FileHashes.computeMd5(file))) {
                                ok.set(false);
                                return;
                            } else {
                                return;
                            }
                        }
                        return;
                    }
                    return;
                } catch (Throwable th) {
                    ok.set(false);
                    return;
                } finally {
                    // Runs on every path, including early returns and exceptions, so
                    // downloadPack's await is released once every task has ended.
                    countDownLatch.countDown();
                }
            case 1:
                // Renders the text from LanServerState into a 640px bitmap and hands it to the UI thread.
                LanServerState.refresh();
                String text = LanServerState.getQrUrl();
                // Null or empty text still posts, with a null bitmap.
                Bitmap bitmap = (text == null || text.length() <= 0) ? null : QrCodeBitmap.load(640, text);
                ((Activity) this.first).runOnUiThread(new UiTask(this, text, bitmap, 2));
                return;
            case 2:
                Context context = (Context) this.first;
                String key = (String) this.second;
                String digest = (String) this.third;
                // Does nothing when any argument is missing or the digest length is not 64; the
                // digest is lower-cased before use.
                if (context == null || key == null || key.isEmpty() || digest == null || digest.length() != 64) {
                    return;
                }
                // The application context keeps the thread from holding an Activity.
                Thread thread = new Thread(new UiTask(context.getApplicationContext(), key, digest.toLowerCase()), "ms-crash-upload");
                thread.setPriority(Thread.MIN_PRIORITY);
                thread.start();
                return;
            default:
                // Loads the image, falling back to the alternate source, and caches it under the source that worked.
                Context imageContext = (Context) this.first;
                String source = (String) this.second;
                String cacheKey = source;
                Bitmap image = BitmapCache.load(imageContext, source, 2560);
                // The fallback is tried only when it is non-empty and differs from the primary
                // source.
                if (image == null && !TextUtils.isEmpty((String) this.third) && !this.third.equals(source)) {
                    image = BitmapCache.load(imageContext, (String) this.third, 2560);
                    cacheKey = (String) this.third;
                }
                if (image != null) {
                    BitmapCache.cache.put(cacheKey, image);
                    // The UI task gets the primary source even when the fallback loaded the image.
                    BitmapCache.handler.post(new UiTask(this, source, image, 10));
                    return;
                }
                return;
        }
    }

    /**
     * The caller picks the mode and must put each argument in the slot that the mode's branch in
     * run casts it from; a wrong type throws ClassCastException there.
     */
    public LogoTask(Object first, Object second, Object third, Object fourth, int mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }
}
