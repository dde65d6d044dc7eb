/*
 * Opens the player's guide dialog and side list on a served channel with a guide, first with no
 * plugin and then with a test plugin. It checks which rows are shown and how day paging works. It
 * also checks what choosing an ended programme, or pressing rewind, does to playback. The plugin
 * is installed by setting PluginHost's static entry field by reflection to Plugin.call, and the
 * finally block clears it again. A MediaPlayer create listener keeps the latest shadow, so each
 * step can compare its data source with the live one.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.epg.EpgManagerTest;

import com.galnotor.live.TestHost;
import com.galnotor.live.plugin.PluginHost;
import com.galnotor.live.ui.PlayerActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The guide panel opened from the player; catch-up and timeshift with no plugin installed and with one. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class CatchupPanelTest {

    @Test
    public void guideWithoutAndWithACatchUpPlugin() throws Exception {
        // The device's time zone puts it at midday, so the guide's rows all fall on today.
        TimeZone.setDefault(new SimpleTimeZone((int) (43_200_000L - System.currentTimeMillis() % 86_400_000L), "Midday"));
        long now = System.currentTimeMillis() / 1000L;
        HttpServer[] server = new HttpServer[1];
        File dir = Files.createTempDirectory("guide").toFile();
        EpgManagerTest.serveChannelWithGuide(dir, server, now, "News Two");
        ShadowMediaPlayer[] last = new ShadowMediaPlayer[1];
        // Each new MediaPlayer's shadow replaces the last one, so last[0] always holds the player
        // most recently created.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> last[0] = shadow);
        // The static field is written by reflection. Setting it to Plugin.call acts as an
        // installed plugin, and null means none.
        Field entry = PluginHost.class.getDeclaredField("entry");
        entry.setAccessible(true);
        try {
            PlayerActivity a = (PlayerActivity) TestHost.launch();
            // Playback has started once the splash is gone, the now label ends with " Current" and
            // a URL is playing.
            assertTrue(TestHost.waitFor(() -> !a.splashShowing && a.nowLabel != null
                    && a.nowLabel.endsWith(" Current") && a.playingUrl != null, 30000));
            // The live data source is kept, so later steps can check that live playback was not
            // replaced.
            DataSource live = TestHost.onMain(() -> last[0].getDataSource());

            // LEFT with dpad_lr = "seek" on a live channel opens the guide.
            Dialog guide = openGuide(a);
            List<String> shown = TestHost.onMain(() -> texts(guide));
            assertTrue(shown.toString(), shown.contains("News Two · Program guide"));
            assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Before", "Current", "Live", "After")));
            assertFalse("no catch-up without a plugin", shown.contains("Catch-up"));

            // A day back, then today again.
            key(a, guide, KeyEvent.KEYCODE_DPAD_LEFT);
            assertTrue(TestHost.waitFor(() -> !texts(guide).contains("Current"), 10000));
            key(a, guide, KeyEvent.KEYCODE_DPAD_RIGHT);
            assertTrue(TestHost.waitFor(() -> texts(guide).contains("Current"), 10000));

            // Focus starts on the airing row; UP picks the ended one, ENTER chooses it.
            key(a, guide, KeyEvent.KEYCODE_DPAD_UP);
            key(a, guide, KeyEvent.KEYCODE_ENTER);
            TestHost.run(2000);
            // Without a plugin, choosing an ended row starts no catch-up, keeps the live source,
            // and leaves the guide open.
            assertFalse(TestHost.onMain(() -> a.inCatchup || a.catchupLoading));
            assertEquals(live, TestHost.onMain(() -> last[0].getDataSource()));
            assertTrue(TestHost.onMain(guide::isShowing));
            key(a, guide, KeyEvent.KEYCODE_BACK);
            assertTrue(TestHost.waitFor(() -> !guide.isShowing(), 5000));

            // Timeshift (rewind) with no plugin: the code's message, and live goes on.
            key(a, null, KeyEvent.KEYCODE_MEDIA_REWIND);
            assertTrue(TestHost.waitFor(() -> "Timeshift not supported here".equals(ShadowToast.getTextOfLatestToast()), 10000));
            assertFalse(TestHost.onMain(() -> a.inCatchup));
            assertEquals(live, TestHost.onMain(() -> last[0].getDataSource()));

            // A plugin that offers catch-up: ended rows are tagged; it has no URL for "Early".
            Files.write(new File(dir, "before.m3u8").toPath(), "#EXTM3U\n#EXTINF:2,\na.ts\n#EXT-X-ENDLIST\n".getBytes());
            Plugin.before = "http://127.0.0.1:" + server[0].getAddress().getPort() + "/before.m3u8";
            // One hour before now, in milliseconds. The plugin gives its URL only for a request
            // whose start equals this.
            Plugin.beforeStartMs = (now - 3600) * 1000L;
            entry.set(null, Plugin.class.getMethod("call", String.class, String[].class));
            Dialog withPlugin = openGuide(a);
            shown = TestHost.onMain(() -> texts(withPlugin));
            assertTrue(shown.toString(), shown.contains("News Two · 7-day catch-up") && shown.contains("Catch-up"));
            // Two UPs from the airing row reach "Early". The plugin answers it with an empty
            // string, which brings the not-available toast.
            key(a, withPlugin, KeyEvent.KEYCODE_DPAD_UP);
            key(a, withPlugin, KeyEvent.KEYCODE_DPAD_UP);
            key(a, withPlugin, KeyEvent.KEYCODE_ENTER);
            assertTrue(TestHost.waitFor(() -> "Catch-up not available for this program".equals(ShadowToast.getTextOfLatestToast()), 10000));
            assertFalse(TestHost.onMain(() -> a.inCatchup || a.catchupLoading));
            assertEquals(live, TestHost.onMain(() -> last[0].getDataSource()));

            // RIGHT opens the side list: today under its day header, focus on the airing row. "Before"
            // plays from the plugin's URL; when it ends, "Current" is airing, so live returns.
            key(a, null, KeyEvent.KEYCODE_DPAD_RIGHT);
            assertTrue(TestHost.waitFor(() -> a.sideGuide != null && a.sideGuide.root.isShown()
                    && a.sideGuide.programs.size() == 4, 10000));
            List<String> side = new ArrayList<>();
            TestHost.onMain(() -> collect(a.sideGuide.root, side));
            assertTrue(side.toString(), side.contains("News Two · 7-day catch-up")
                    && side.get(2).startsWith("Today · ") && side.containsAll(Arrays.asList("Early", "Before", "Current")));
            // One UP from the airing row is "Before", whose start matches beforeStartMs, so ENTER
            // plays the plugin's URL.
            key(a, null, KeyEvent.KEYCODE_DPAD_UP);
            key(a, null, KeyEvent.KEYCODE_ENTER);
            assertTrue(TestHost.waitFor(() -> a.inCatchup
                    && DataSource.toDataSource(Plugin.before).equals(last[0].getDataSource()), 10000));
            // Firing completion by hand ends the catch-up stream at once.
            TestHost.onMain(() -> last[0].invokeCompletionListener());
            assertTrue(TestHost.waitFor(() -> !a.inCatchup && live.equals(last[0].getDataSource()), 10000));
        } finally {
            // Clearing the static plugin entry keeps the installed plugin from reaching other
            // tests.
            entry.set(null, null);
            server[0].stop(0);
        }
    }

    /** An installed plugin: live URLs pass, catch-up of the programme starting at beforeStartMs gets before. */
    public static class Plugin {
        static String before;
        static long beforeStartMs;

        /**
         * "catchup" answers "1". Names other than it and "resolvePlay" answer null. For
         * resolvePlay, args[0] is a JSON request. Action 0 echoes the URL back, so live playback
         * passes through. Action 1 with start equal to beforeStartMs gets the before URL. Every
         * other request gets "", meaning no URL.
         */
        public static String call(String name, String[] args) throws Exception {
            if ("catchup".equals(name)) return "1";
            if (!"resolvePlay".equals(name)) return null;
            JSONObject req = new JSONObject(args[0]);
            if (req.getInt("action") == 0) return new JSONObject().put("url", req.getString("url")).toString();
            return req.getInt("action") == 1 && req.getLong("start") == beforeStartMs
                    ? new JSONObject().put("url", before).toString() : "";
        }
    }

    static Dialog openGuide(PlayerActivity a) {
        // The previous latest dialog is kept, so the wait can tell a newly opened guide from an
        // older one. The new one must also show a "Current" row.
        Dialog before = ShadowDialog.getLatestDialog();
        key(a, null, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(TestHost.waitFor(() -> ShadowDialog.getLatestDialog() != before
                && texts(ShadowDialog.getLatestDialog()).contains("Current"), 10000));
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Each key is sent as a DOWN then an UP on the main thread. A null dialog sends it to the
     * activity.
     */
    static void key(PlayerActivity a, Dialog d, int code) {
        TestHost.onMain(() -> {
            for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                KeyEvent e = new KeyEvent(action, code);
                if (d != null) d.dispatchKeyEvent(e);
                else a.dispatchKeyEvent(e);
            }
        });
    }

    static List<String> texts(Dialog d) {
        List<String> out = new ArrayList<>();
        collect(d.getWindow().getDecorView(), out);
        return out;
    }

    static void collect(View v, List<String> out) {
        // Only each view's own visibility is checked, and a non-visible view skips its whole
        // subtree. Non-empty TextView texts are added in depth-first order.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
