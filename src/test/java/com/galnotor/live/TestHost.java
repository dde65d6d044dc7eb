package com.galnotor.live;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The host's part for tests: the main looper runs on its own thread (looperMode=INSTRUMENTATION_TEST),
 * so work for it is handed over with {@link #onMain}, and the host clock is moved on with real time
 * while a test waits. {@link #serve} starts a plain file server on 127.0.0.1.
 */
public final class TestHost {
    private TestHost() {
    }

    public static <T> T onMain(Callable<T> work) {
        AtomicReference<T> out = new AtomicReference<>();
        AtomicReference<Exception> err = new AtomicReference<>();
        ShadowInstrumentation.getInstrumentation().runOnMainSync(() -> {
            try {
                out.set(work.call());
            } catch (Exception e) {
                err.set(e);
            }
        });
        if (err.get() != null) throw new AssertionError(err.get());
        return out.get();
    }

    public static void onMain(Runnable work) {
        ShadowInstrumentation.getInstrumentation().runOnMainSync(work);
    }

    /** Lets the app run (clock and main looper) until the condition holds, checked on the main thread. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            if (onMain(condition::getAsBoolean)) return true;
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
            sleep(50);
        }
        return onMain(condition::getAsBoolean);
    }

    public static void run(long ms) {
        waitFor(() -> false, ms);
    }

    /** Starts the LAUNCHER activity with its launcher intent, as the launcher would. */
    public static Activity launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return onMain(() -> Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get());
    }

    /** A file server on 127.0.0.1 over dir; returns its base URL ("http://127.0.0.1:port/"). */
    public static String serve(File dir, HttpServer[] handle) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            File f = new File(dir, exchange.getRequestURI().getPath());
            byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : "not found".getBytes();
            exchange.sendResponseHeaders(f.isFile() ? 200 : 404, body.length);
            try (OutputStream o = exchange.getResponseBody()) {
                o.write(body);
            }
        });
        server.start();
        if (handle != null) handle[0] = server;
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The texts shown in every window, one per line (call from the test thread). */
    public static String screenText() {
        return onMain(() -> {
            StringBuilder sb = new StringBuilder();
            for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
                if (root.isShown()) sb.append(texts(root));
            }
            return sb.toString();
        });
    }

    private static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView && v.isShown()) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    /** The shown view with this id in any window, or null (call on the main thread). */
    public static View shown(int id) {
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            View v = root.isShown() ? root.findViewById(id) : null;
            if (v != null && v.isShown()) return v;
        }
        return null;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
