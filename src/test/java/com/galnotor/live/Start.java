package com.galnotor.live;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/**
 * The start: does the host's part, as Android would. Robolectric creates the manifest's Application,
 * then this starts the LAUNCHER activity with its launcher intent, keeps the main looper running for
 * {@code -Dseconds=N} seconds (5 by default), prints the texts on screen and saves a screenshot as
 * target/start.png. Not run by the plain test command: {@code mvn test -Dtest=Start -Dseconds=10}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("[start] application " + app.getClass().getName() + " created");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        Class<?> cls = null;
        try {
            cls = Class.forName(launch.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            System.out.println("[start] launcher activity " + launch.getComponent().getClassName() + " is not built yet");
        }
        if (cls != null) {
            activity = (Activity) Robolectric.buildActivity(cls.asSubclass(Activity.class), launch).setup().get();
            System.out.println("[start] activity " + cls.getName() + " started");
        }
        long seconds = Long.parseLong(System.getProperty("seconds", "5"));
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        for (View root : windows) {
            System.out.println("[screen] window " + root.getClass().getSimpleName());
            printTexts(root);
        }
        int w = app.getResources().getDisplayMetrics().widthPixels;
        int h = app.getResources().getDisplayMetrics().heightPixels;
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        canvas.drawColor(Color.BLACK);
        for (View root : windows) {
            int vw = root.getWidth() > 0 ? root.getWidth() : w;
            int vh = root.getHeight() > 0 ? root.getHeight() : h;
            canvas.save();
            canvas.translate((w - vw) / 2f, (h - vh) / 2f);
            root.draw(canvas);
            canvas.restore();
        }
        File out = new File("target/start.png");
        try (FileOutputStream o = new FileOutputStream(out)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("[start] screenshot " + out.getAbsolutePath());
        if (activity != null) activity.finish();
    }

    private static void printTexts(View v) {
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) System.out.println("[screen]   " + t);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) printTexts(g.getChildAt(i));
        }
    }
}
