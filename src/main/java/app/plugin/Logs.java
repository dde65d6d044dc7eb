package app.plugin;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import async.NamedThreadFactory;

/**
 * App log file files/logs/app.log, written on the "ms-log-io" thread. Each start appends one
 * session line; the file is rotated to app.log.1 past 512 KiB.
 */
public final class Logs {
    private static final long MAX_SIZE = 512L * 1024L;

    private static final ExecutorService io = Executors.newSingleThreadExecutor(new NamedThreadFactory(2));

    private static File logFile;

    private static volatile Future<?> lastWrite;

    private Logs() {
    }

    /** Idempotent: the session line is written on the first call only. */
    public static synchronized void init(Context context) {
        if (logFile != null || context == null) return;
        File dir = new File(context.getFilesDir(), "logs");
        logFile = new File(dir, "app.log");
        append("start " + context.getPackageName() + " 1.0.2 (2) " + Build.MANUFACTURER + " " + Build.MODEL
                + " SDK " + Build.VERSION.SDK_INT);
    }

    /** Waits up to 2 s for queued writes, so they reach the disk before the process is killed. */
    public static void flush() {
        Future<?> f = lastWrite;
        if (f == null) return;
        try {
            f.get(2, TimeUnit.SECONDS);
        } catch (Throwable ignored) {
        }
    }

    private static void append(String line) {
        final File file = logFile;
        if (file == null) return;
        final String text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                + " " + line + "\n";
        lastWrite = io.submit(new Runnable() {
            @Override
            public void run() {
                File dir = file.getParentFile();
                if (dir != null && !dir.isDirectory()) dir.mkdirs();
                if (file.length() > MAX_SIZE) {
                    File old = new File(file.getPath() + ".1");
                    old.delete();
                    file.renameTo(old);
                }
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(file, true);
                    out.write(text.getBytes(CharsetHolder.UTF_8));
                } catch (Throwable ignored) {
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }
        });
    }
}
