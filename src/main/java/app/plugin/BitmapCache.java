package app.plugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.util.AppHelper;
import net.Http;
import net.HttpResponse;

/**
 * Image loading for logos and splash pictures: a memory cache, a small loader pool and the main
 * handler that applies results. Images come from http(s) URLs, local files, file:// or
 * content:// URIs and file:///android_asset/ paths, decoded down to a maximum side.
 */
public final class BitmapCache {
    /** Sized to an eighth of the heap, counted in KiB. */
    public static final LruCache<String, Bitmap> cache =
            new LruCache<String, Bitmap>((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 1024L / 8L)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return Math.max(1, value.getByteCount() / 1024);
                }
            };

    public static final Handler handler = new Handler(Looper.getMainLooper());

    public static final ExecutorService executor = Executors.newFixedThreadPool(3);

    private static final String ASSET_PREFIX = "file:///android_asset/";

    private BitmapCache() {
    }

    /** True for anything that is not fetched over the network. */
    public static boolean isLocal(String url) {
        if (url == null) return false;
        String u = url.trim();
        if (u.isEmpty()) return false;
        return u.startsWith("/") || u.startsWith("file:") || u.startsWith("content:");
    }

    /**
     * Shows the cached image for url. A local image not cached yet is decoded now. Returns false
     * when nothing could be shown.
     */
    public static boolean applyCached(ImageView view, String url) {
        if (view == null || url == null || url.isEmpty()) return false;
        Bitmap bitmap = cache.get(url);
        if (bitmap == null && isLocal(url)) {
            bitmap = load(view.getContext(), url, 2560);
            if (bitmap != null) cache.put(url, bitmap);
        }
        if (bitmap == null) return false;
        view.setImageBitmap(bitmap);
        return true;
    }

    /** Loads and decodes one image (blocking); null on any failure. */
    public static Bitmap load(Context context, String url, int maxPx) {
        if (url == null) return null;
        String u = url.trim();
        if (u.isEmpty()) return null;
        try {
            byte[] data;
            if (u.startsWith(ASSET_PREFIX)) {
                if (context == null) return null;
                InputStream in = context.getAssets().open(u.substring(ASSET_PREFIX.length()));
                try {
                    data = readAll(in);
                } finally {
                    AppHelper.closeQuietly(in);
                }
            } else if (u.startsWith("content:")) {
                if (context == null) return null;
                InputStream in = context.getContentResolver().openInputStream(Uri.parse(u));
                if (in == null) return null;
                try {
                    data = readAll(in);
                } finally {
                    AppHelper.closeQuietly(in);
                }
            } else if (u.startsWith("/") || u.startsWith("file:")) {
                String path = u.startsWith("file:") ? Uri.parse(u).getPath() : u;
                if (path == null) return null;
                data = AppHelper.readFileLimited(new File(path), 32L * 1024L * 1024L);
            } else {
                HttpResponse resp = Http.get(u);
                if (!resp.isSuccessful()) return null;
                data = resp.body;
            }
            return decode(data, maxPx);
        } catch (Throwable t) {
            return null;
        }
    }

    private static Bitmap decode(byte[] data, int maxPx) {
        if (data == null || data.length == 0) return null;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        int sample = 1;
        if (maxPx > 0) {
            // Halves until the larger side fits maxPx.
            while (Math.max(bounds.outWidth, bounds.outHeight) / sample > maxPx) sample *= 2;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AppHelper.copyStream(in, out);
        return out.toByteArray();
    }
}
