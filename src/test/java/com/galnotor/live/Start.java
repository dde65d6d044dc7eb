package com.galnotor.live;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The start: does the host's part, as Android would. Robolectric creates the manifest's Application,
 * then this starts the LAUNCHER activity with its launcher intent, keeps the main looper running for
 * {@code -Dseconds=N} seconds (5 by default), prints the texts on screen and saves a screenshot as
 * target/start.png. Not run by the plain test command: {@code mvn test -Dtest=Start -Dseconds=10}.
 * {@code -Dkeys=DPAD_RIGHT,DPAD_CENTER} presses those remote keys, one a second after the first two
 * seconds, on the window in front, as a person with the remote would.
 * The main looper runs on its own thread (looperMode=INSTRUMENTATION_TEST, as App's looper guard
 * re-enters Looper.loop()); the host's clock is moved on with real time.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("[start] application " + app.getClass().getName() + " created");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Instrumentation main = ShadowInstrumentation.getInstrumentation();
        Activity[] activity = new Activity[1];
        main.runOnMainSync(() -> activity[0] = Robolectric.buildActivity(cls, launch).setup().get());
        System.out.println("[start] activity " + cls.getName() + " started");
        long start = System.currentTimeMillis();
        long end = start + 1000 * Long.parseLong(System.getProperty("seconds", "5"));
        String[] keys = System.getProperty("keys", "").isEmpty() ? new String[0] : System.getProperty("keys").split(",");
        int pressed = 0;
        while (System.currentTimeMillis() < end) {
            if (pressed < keys.length && System.currentTimeMillis() - start >= 2000 + 1000L * pressed) {
                int code = KeyEvent.keyCodeFromString("KEYCODE_" + keys[pressed++].trim());
                System.out.println("[start] key " + keys[pressed - 1].trim());
                main.runOnMainSync(() -> press(code));
            }
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        main.runOnMainSync(Start::printAndShoot);
        main.runOnMainSync(() -> activity[0].finish());
    }

    private static void press(int code) {
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        View front = windows.get(windows.size() - 1);
        front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    private static void printAndShoot() {
        int w = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels;
        int h = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().heightPixels;
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        canvas.drawColor(Color.BLACK);
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            System.out.println("[screen] window " + root.getClass().getSimpleName());
            printTexts(root);
            canvas.save();
            canvas.translate((w - root.getWidth()) / 2f, (h - root.getHeight()) / 2f);
            root.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream o = new FileOutputStream("target/start.png")) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, o);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
        System.out.println("[start] screenshot target/start.png");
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
