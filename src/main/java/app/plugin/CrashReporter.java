package app.plugin;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Crash logs: one text file per report under files/crash, named crash-yyyyMMdd-HHmmss-SSS.txt.
 * The native library writes its own crash dumps into the same directory.
 */
public final class CrashReporter {
    private static final String TAG = "CrashReporter";

    /** Keeps at most this many report files; the oldest are removed first. */
    private static final int MAX_FILES = 20;

    /** Set once the default uncaught-exception handler has been chained (guarded by the class lock). */
    public static boolean installed;

    private CrashReporter() {
    }

    /** Returns the crash directory path, creating it if needed. */
    public static String crashDir(Context context) {
        File dir = new File(context.getFilesDir(), "crash");
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /**
     * Logs the error and writes a crash log; never throws, so it is safe inside catch blocks.
     */
    public static void report(Context context, String tag, Throwable error) {
        try {
            Log.e(TAG, tag, error);
        } catch (Throwable ignored) {
        }
        if (context == null) return;
        try {
            writeCrashLog(context, tag, error);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Writes title, time, thread, device and stack trace into a new file. A failed write throws an
     * unchecked exception, which the caller handles.
     */
    public static void writeCrashLog(Context context, String title, Throwable error) {
        File dir = new File(crashDir(context));
        Date now = new Date();
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(now);
        File file = new File(dir, "crash-" + stamp + ".txt");
        StringBuilder sb = new StringBuilder(2048);
        sb.append(title == null ? "" : title).append('\n');
        sb.append("time: ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US).format(now)).append('\n');
        sb.append("thread: ").append(Thread.currentThread().getName()).append('\n');
        sb.append("device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(" / Android ").append(Build.VERSION.RELEASE).append(" (SDK ").append(Build.VERSION.SDK_INT).append(")\n");
        sb.append("app: 1.0.2 (2)\n\n");
        if (error != null) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            error.printStackTrace(pw);
            pw.flush();
            sb.append(sw);
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(sb.toString().getBytes(CharsetHolder.UTF_8));
            out.getFD().sync();
        } catch (IOException e) {
            throw new RuntimeException("crash log write failed: " + file, e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
        prune(dir);
    }

    private static void prune(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;
        int count = 0;
        for (File f : files) {
            if (f.getName().startsWith("crash-") && f.getName().endsWith(".txt")) count++;
        }
        if (count <= MAX_FILES) return;
        // Names sort by time, so the first ones are the oldest.
        Arrays.sort(files);
        for (int i = 0; i < files.length && count > MAX_FILES; i++) {
            String name = files[i].getName();
            if (name.startsWith("crash-") && name.endsWith(".txt") && files[i].delete()) {
                count--;
            }
        }
    }
}
