package com.galnotor.live;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowSystemClock;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the host's part, as Android would. Robolectric creates the manifest's Application,
 * then this starts the LAUNCHER activity with its launcher intent, keeps the main looper running for
 * {@code -Dseconds=N} seconds (5 by default), prints the texts on screen and saves a screenshot as
 * target/start.png. Not run by the plain test command: {@code mvn test -Dtest=Start -Dseconds=10}.
 * {@code -Dkeys=DPAD_DOWN,DPAD_CENTER} presses those remote keys, one a second after the first two
 * seconds, on the window in front, as a person with the remote would (a TV is not in touch mode; an
 * arrow key no view takes moves the focus); an entry {@code text:SOMETHING} types SOMETHING into the
 * focused text field, as the remote's on-screen keyboard would.
 * The activities the app asks for are started as Android would: one of the app's own with its intent,
 * over the others (its texts printed); an intent for a running singleTask activity, or with
 * FLAG_ACTIVITY_CLEAR_TOP, goes to the running one (those above it destroyed, then onNewIntent and
 * resume); any other is only printed ({@code [start] outside: ...}). A finished activity is destroyed
 * and the one below it resumes. Windows in front that changed are drawn again, as frames on a screen.
 * The main looper runs on its own thread (looperMode=INSTRUMENTATION_TEST, as App's looper guard
 * re-enters Looper.loop()); the host's clock is moved on with real time.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class Start {

    /** The running activities, the LAUNCHER one at the bottom, the one in front last. */
    private static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** The screen the windows in front are drawn on each turn. */
    private static Canvas frame;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("[start] application " + app.getClass().getName() + " created");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Instrumentation main = ShadowInstrumentation.getInstrumentation();
        main.setInTouchMode(false);
        main.runOnMainSync(() -> start(app, launch));
        long start = System.currentTimeMillis();
        long end = start + 1000 * Long.parseLong(System.getProperty("seconds", "5"));
        String[] keys = System.getProperty("keys", "").isEmpty() ? new String[0] : System.getProperty("keys").split(",");
        int pressed = 0;
        while (System.currentTimeMillis() < end && !stack.isEmpty()) {
            if (pressed < keys.length && System.currentTimeMillis() - start >= 2000 + 1000L * pressed) {
                String key = keys[pressed++].trim();
                System.out.println("[start] " + (key.startsWith("text:") ? "text " + key.substring(5) : "key " + key));
                main.runOnMainSync(() -> press(key));
            }
            main.runOnMainSync(() -> host(app));
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        main.runOnMainSync(Start::printAndShoot);
        main.runOnMainSync(() -> stack.forEach(c -> c.get().finish()));
    }

    /**
     * The host's part since the last turn: starts the activities the app asked for, destroys the
     * finished ones and draws the windows in front that changed (which also moves smooth scrolling on).
     */
    private static void host(Application app) {
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) start(app, i);
        for (int k = stack.size() - 1; k >= 0; k--) {
            if (!stack.get(k).get().isFinishing()) continue;
            System.out.println("[start] activity " + stack.get(k).get().getClass().getName() + " finished");
            stack.remove(k).close();
            if (k == stack.size() && k > 0) bringBack(stack.get(k - 1), null);
        }
        if (frame == null) frame = new Canvas(Bitmap.createBitmap(app.getResources().getDisplayMetrics().widthPixels,
                app.getResources().getDisplayMetrics().heightPixels, Bitmap.Config.ARGB_8888));
        for (View root : frontWindows()) if (root.isDirty()) root.draw(frame);
    }

    /**
     * Starts one of the app's activities with its intent over the others, or hands the intent to the
     * running one (singleTask, or FLAG_ACTIVITY_CLEAR_TOP); an intent for any other is only printed.
     */
    private static void start(Application app, Intent intent) {
        ComponentName c = intent.getComponent();
        ActivityInfo info = null;
        try {
            if (c != null && c.getPackageName().equals(app.getPackageName())) info = app.getPackageManager().getActivityInfo(c, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // not declared in the manifest: not one of the app's
        }
        if (info == null) {
            System.out.println("[start] outside: " + intent);
            return;
        }
        boolean toRunning = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
        for (int k = 0; toRunning && k < stack.size(); k++) {
            if (!stack.get(k).get().getClass().getName().equals(info.name)) continue;
            while (stack.size() > k + 1) stack.remove(stack.size() - 1).close();
            bringBack(stack.get(k), intent);
            return;
        }
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null) below.pause();
        try {
            stack.add(Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        if (below != null) {
            // Covered: stopped, and its window hidden as Android does.
            below.stop();
            below.get().getWindow().getDecorView().setVisibility(View.INVISIBLE);
        }
        System.out.println("[start] activity " + info.name + " started");
        printScreen();
    }

    /**
     * Brings an activity back in front: a stopped one (window hidden) restarts, one in front is paused;
     * then it gets the intent, if any, and resumes.
     */
    private static void bringBack(ActivityController<? extends Activity> c, Intent intent) {
        if (c.get().getWindow().getDecorView().getVisibility() == View.VISIBLE) c.pause();
        else c.restart();
        if (intent != null) c.newIntent(intent);
        c.resume().visible();
        System.out.println("[start] activity " + c.get().getClass().getName() + " in front" + (intent != null ? " with " + intent : ""));
        printScreen();
    }

    /** Presses a remote key on the window in front, or types the text of a {@code text:} entry there. */
    private static void press(String key) {
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        View front = windows.get(windows.size() - 1);
        if (key.startsWith("text:")) {
            View field = front.findFocus();
            for (View v : front.getFocusables(View.FOCUS_DOWN)) {
                if (!(field instanceof EditText) && v instanceof EditText) field = v;
            }
            if (!(field instanceof EditText)) {
                System.out.println("[start] no text field");
                return;
            }
            field.requestFocus();
            field.onCreateInputConnection(new EditorInfo()).commitText(key.substring(5), 1);
            return;
        }
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + key);
        if (!front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code))) moveFocus(front, code);
        front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** What a window does with an arrow key no view took: the focus moves to the next view that way. */
    private static void moveFocus(View root, int code) {
        int way = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
        View focused = root.findFocus();
        if (way == 0) return;
        if (focused == null) root.restoreDefaultFocus();
        else if (focused.focusSearch(way) != null) focused.focusSearch(way).requestFocus(way);
    }

    /** The windows of the activity in front: its own and those shown over it (dialogs, popups). */
    private static List<View> frontWindows() {
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        int k = stack.isEmpty() ? -1 : windows.indexOf(stack.get(stack.size() - 1).get().getWindow().getDecorView());
        return windows.subList(Math.max(k, 0), windows.size());
    }

    private static void printScreen() {
        for (View root : frontWindows()) {
            System.out.println("[screen] window " + root.getClass().getSimpleName());
            printTexts(root);
        }
    }

    private static void printAndShoot() {
        int w = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels;
        int h = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().heightPixels;
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        canvas.drawColor(Color.BLACK);
        printScreen();
        for (View root : frontWindows()) {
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
