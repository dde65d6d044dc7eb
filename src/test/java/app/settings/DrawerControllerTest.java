/*
 * Checks the drawer skin's settings tab against a local server holding an empty config.json, a
 * three-channel playlist and its XMLTV guide. start() imports the playlist, sets the skin and
 * launches the player, and menu() opens the settings tab with the MENU key. Options are picked
 * through DrawerController's own selectMenu and onItemClicked, and input dialogs are filled
 * through their views. Results are checked in the ms_cfg preferences, in the channel list the
 * player rebuilds, and in the rows the settings adapter renders. Some tests then restart the
 * player or move the simulated clock to test what persists and what expires.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.galnotor.live.App;
import com.galnotor.live.TestHost;
import com.galnotor.live.pcdn.Pcdn;
import com.galnotor.live.ui.PlayerActivity;
import com.galnotor.live.user.AppHolder;
import com.sun.net.httpserver.HttpServer;
import com.tencent.wemeet.tv.R;

import app.plugin.PluginInstaller;
import app.tasks.ChannelSync;
import app.util.AppHelper;
import model.Channel;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

/** The drawer skin's settings tab (issue 8): items stored and shown after a restart, assistant import, language, skin, child lock. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class DrawerControllerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The second server serves the same directory, so the server page has a different valid
     * address to save.
     */
    private final HttpServer[] server = new HttpServer[1], other = new HttpServer[1];
    private String base;
    private File dir;

    @After
    public void stop() {
        if (server[0] != null) server[0].stop(0);
        if (other[0] != null) other[0].stop(0);
    }

    private SharedPreferences cfg() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("ms_cfg", Context.MODE_PRIVATE);
    }

    /** A server with a config and a three-channel list (its guide on the same server), imported, then the player started. */
    private PlayerActivity start(String skin) throws Exception {
        // A fresh folder for each test, which the TemporaryFolder rule removes afterwards.
        dir = tmp.newFolder();
        new File(dir, "app/ali").mkdirs();
        Files.write(new File(dir, "app/ali/config.json").toPath(), "{}".getBytes());
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n");
        for (String n : new String[] {"One", "Two", "Three"}) {
            xml.append("<channel id=\"").append(n).append("\"><display-name>").append(n).append("</display-name></channel>\n");
        }
        xml.append("<!-- ").append(new String(new char[600]).replace('\0', 'x')).append(" -->\n</tv>\n");
        Files.write(new File(dir, "epg.xml").toPath(), xml.toString().getBytes());
        base = TestHost.serve(dir, server);
        // The playlist's x-tvg-url points at the guide on the same server, so importing the list
        // also gives it a guide source.
        Files.write(new File(dir, "tv.m3u").toPath(), ("#EXTM3U x-tvg-url=\"" + base + "epg.xml\"\n"
                + "#EXTINF:-1 group-title=\"News\",One\nhttp://127.0.0.1:1/one.ts\n"
                + "#EXTINF:-1 group-title=\"News\",Two\nhttp://127.0.0.1:1/two.ts\n"
                + "#EXTINF:-1 group-title=\"News\",Three\nhttp://127.0.0.1:1/three.ts\n").getBytes());
        // Waits up to 60 s for app start-up before writing preferences and importing, since both
        // rely on the initialised app.
        assertTrue(App.instance.initLatch.await(60, TimeUnit.SECONDS));
        cfg().edit().putLong("privacy_ver", 6L).putString("ui_skin", skin).putString("config_url", base).commit();
        // The import of this list is asserted to return 1.
        assertEquals(1, ChannelSync.syncFromUrl(App.instance, base + "tv.m3u"));
        return launch();
    }

    private static PlayerActivity launch() {
        PlayerActivity a = (PlayerActivity) TestHost.launch();
        // Waits until the splash is gone and a channel has been chosen, so the drawer has a
        // current channel when opened.
        assertTrue(TestHost.waitFor(() -> !a.splashShowing && a.currentChannel != null, 60000));
        return a;
    }

    /** MENU opens the settings list with the first item's options beside it. */
    private static DrawerController menu(PlayerActivity a) {
        // MENU goes through the activity's key handling. The assertion requires the settings tab
        // with both the item list and the option list shown.
        TestHost.onMain(() -> a.handleKeyDown(KeyEvent.KEYCODE_MENU));
        DrawerController d = a.listScreen;
        assertTrue(TestHost.onMain(() -> a.isDrawerOpen() && d.isSettingsTab()
                && d.settingsList.isShown() && d.optionList.isShown()));
        return d;
    }

    /** A remote key on the player's window, as the focused view and then the activity take it. */
    private static void key(PlayerActivity a, int code) {
        // Reuses the guide test's DOWN/UP pair on the activity, then runs 300 ms so focus and list
        // changes settle.
        CatchupPanelTest.key(a, null, code);
        TestHost.run(300);
    }

    /** Selects a menu item and returns the key of its option shown as chosen. */
    private static String selected(DrawerController d, int item) {
        // The first option marked selected wins. null means the item shows no selected option.
        return TestHost.onMain(() -> {
            d.selectMenu(d.indexOfItem(item), true);
            for (ListItem li : d.listItems) if (li.selected) return li.key;
            return null;
        });
    }

    /** Selects a menu item and picks one of its options, as a click on its row does. */
    private static void choose(DrawerController d, int item, String key) {
        // Matches options by key, not position, so the picks stay valid if option order changes. A
        // missing key fails with the item id.
        TestHost.onMain(() -> {
            d.selectMenu(d.indexOfItem(item), true);
            for (int i = 0; i < d.listItems.size(); i++) {
                if (d.listItems.get(i).key.equals(key)) {
                    d.onItemClicked(i);
                    return;
                }
            }
            throw new AssertionError("no option " + key + " for item " + item);
        });
    }

    private static String rowText(DrawerController d, int item, int id) {
        return TestHost.onMain(() -> {
            // A fresh row is built through the adapter, so the text is what the adapter renders
            // now, whatever rows are currently on screen.
            View row = d.settingsAdapter.getView(d.indexOfItem(item), null, d.settingsList);
            return ((TextView) row.findViewById(id)).getText().toString();
        });
    }

    /** Types into the newest input dialog and presses its OK button. */
    private static void enter(String text) {
        // The latest dialog must be showing. Otherwise the text would go to a dialog that was
        // already dismissed.
        TestHost.onMain(() -> {
            Dialog dlg = ShadowDialog.getLatestDialog();
            assertTrue(dlg.isShowing());
            ((TextView) dlg.findViewById(R.id.input_edit)).setText(text);
            dlg.findViewById(R.id.input_positive).performClick();
        });
        TestHost.run(300);
    }

    // menu ids of DrawerController
    private static final int ASPECT = 3, ZAP = 4, BOOT = 5, DECODE = 6, DEINT = 7, DNS = 8, EPG = 9, EPG_TTL = 10,
            LANGUAGE = 11, HIDE_PACK = 12, SERVER = 13, SKIN = 16, CHILD_LOCK = 17, ASSISTANT = 18, UA = 19, DPAD_LR = 20,
            PLUGINS = 22, VIDEOS = 23;

    @Test
    public void itemsAreStoredShownAfterRestartAndSkinSwitches() throws Exception {
        PlayerActivity a = start("drawer");
        DrawerController d = menu(a);
        // DOWN previews the next item's options; OK enters them and choosing one keeps the list
        // beside them; LEFT goes back to the list, LEFT again widens the drawer
        assertEquals(ASPECT, d.selectedItem);
        key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(ZAP, d.selectedItem);
        assertEquals("off", TestHost.onMain(() -> d.listItems.get(0).key));
        // The first CENTER enters the option list and the second picks the focused "off". Reading
        // zap_invert with a default of true shows that false was really stored.
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(cfg().getBoolean("zap_invert", true));
        assertTrue(TestHost.onMain(() -> d.settingsList.isShown() && d.optionList.isShown()));
        key(a, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(TestHost.onMain(() -> d.settingsList.hasFocus() && !d.drawerExpanded));
        key(a, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(TestHost.onMain(() -> d.drawerExpanded && d.leftPanel.isShown() && d.settingsList.isShown()));
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        // Decoder and deinterlace items are only tested when Pcdn.available() reports decoders.
        boolean decoders = Pcdn.available();
        Object[][] picks = {
                {ASPECT, "fill"}, {ZAP, "off"}, {DPAD_LR, "source"}, {BOOT, "on"}, {DNS, "google"},
                {EPG, "erw"}, {EPG_TTL, "12"}, {HIDE_PACK, "hide"}};
        // The first guide fetch must have happened, so a later, larger epg_sub_at proves the EPG
        // pick fetched again.
        assertTrue(TestHost.waitFor(() -> cfg().getLong("epg_sub_at", 0) > 0, 20000));
        long guideAt = cfg().getLong("epg_sub_at", 0);
        for (Object[] p : picks) choose(d, (Integer) p[0], (String) p[1]);
        // a new guide source is fetched at once (from the list's own guide address here)
        assertTrue(TestHost.waitFor(() -> cfg().getLong("epg_sub_at", 0) > guideAt, 20000));
        if (decoders) {
            choose(d, DECODE, "sys");
            choose(d, DEINT, "2");
        }
        // the user agent's own editor, the server page (empty refused, a new one saved)
        // the phone-assistant page imports a list from a URL
        Files.write(new File(dir, "more.m3u").toPath(), "#EXTM3U\n#EXTINF:-1 group-title=\"News\",Four\nhttp://127.0.0.1:1/4.ts\n".getBytes());
        TestHost.onMain(() -> {
            d.selectMenu(d.indexOfItem(ASSISTANT), true);
            d.urlImportButton.performClick();
        });
        enter(base + "more.m3u");
        assertTrue(TestHost.waitFor(() -> listed(a).contains("Four"), 20000));
        // The trailing slash is stripped, because the saved config_url is later compared with this
        // exact string.
        String second = TestHost.serve(dir, other).replaceAll("/$", "");
        choose(d, UA, "custom");
        // Two lines: a default agent and a host=agent line. Only the leading "Agent/9" is asserted
        // later.
        enter("Agent/9\nexample.org=Other/1");
        TestHost.onMain(() -> {
            d.selectMenu(d.indexOfItem(SERVER), true);
            d.serverInput.setText("");
            d.saveButton.performClick();
            assertEquals("Enter your server address.", d.errorView.getText().toString());
            // An empty address shows the error and leaves config_url as it was.
            assertEquals(base, cfg().getString("config_url", ""));  // unchanged
            d.serverInput.setText(second);
            d.saveButton.performClick();
        });
        // the language changes the drawer's texts at once
        assertEquals("Aspect", rowText(d, ASPECT, R.id.set_label));
        choose(d, LANGUAGE, "zh-CN");
        assertEquals("画面比例", rowText(d, ASPECT, R.id.set_label));

        // Defaults passed to the getters are the opposite of the expected values, so a key that
        // was never written fails, e.g. zap_invert read with true must come back false.
        SharedPreferences p = cfg();
        assertEquals("fill", p.getString("aspect_ratio", ""));
        assertFalse(p.getBoolean("zap_invert", true));
        assertEquals("source", p.getString("dpad_lr", ""));
        assertTrue(p.getBoolean("app_start", false));
        assertTrue(p.getString("epg_sub", "").contains("erw"));
        assertEquals(12, p.getInt("epg_sub_ttl", 0));
        assertTrue(p.getBoolean("hide_builtin", false));
        assertEquals("zh-CN", p.getString("ui_lang", ""));
        assertTrue(p.getString("user_agent", "").startsWith("Agent/9"));
        assertEquals(second, p.getString("config_url", ""));
        if (decoders) assertEquals(0, p.getInt("soft_mode", 2));

        // restart: a new player shows every stored value
        TestHost.onMain(a::finish);
        PlayerActivity b = launch();
        DrawerController e = menu(b);
        for (Object[] q : picks) {
            // EPG is skipped here because its list may mark several sources. It is checked
            // separately below, with "erw" required to be selected.
            if ((Integer) q[0] != EPG) assertEquals("item " + q[0], q[1], selected(e, (Integer) q[0]));
        }
        TestHost.onMain(() -> {
            e.selectMenu(e.indexOfItem(EPG), true);
            for (ListItem li : e.listItems) if (li.key.equals("erw")) assertTrue(li.selected);
        });
        if (decoders) {
            assertEquals("sys", selected(e, DECODE));
            assertEquals("2", selected(e, DEINT));
        }
        assertEquals("zh-CN", selected(e, LANGUAGE));
        assertEquals("画面比例", rowText(e, ASPECT, R.id.set_label));
        // Only the summary's first word is compared, since the summary holds more than the agent.
        assertEquals("Agent/9", rowText(e, UA, R.id.set_summary).split(" ")[0]);
        assertEquals(second, rowText(e, SERVER, R.id.set_summary));

        // the skin switch recreates the player in the classic skin
        choose(e, SKIN, "default");
        // The skin switch replaces the playback target. The wait requires an activity other than
        // b, and the classic skin has no drawer controller.
        assertTrue(TestHost.waitFor(() -> AppHolder.playbackTarget instanceof PlayerActivity
                && AppHolder.playbackTarget != b, 30000));
        PlayerActivity c = (PlayerActivity) AppHolder.playbackTarget;
        assertEquals("default", cfg().getString("ui_skin", ""));
        assertNull(c.listScreen);
    }

    private static ArrayList<String> listed(PlayerActivity a) {
        return TestHost.onMain(() -> {
            // The list is rebuilt first, so filters such as the child lock apply. Only Channel
            // items are collected and other adapter items are skipped.
            a.rebuildChannelList();
            ArrayList<String> names = new ArrayList<>();
            for (int i = 0; i < a.channelAdapter.getCount(); i++) {
                Object o = a.channelAdapter.getItem(i);
                if (o instanceof Channel) names.add(((Channel) o).channelName);
            }
            return names;
        });
    }

    @Test
    public void childLockHidesAChannelUntilUnlocked() throws Exception {
        PlayerActivity a = start("drawer");
        DrawerController d = menu(a);
        assertTrue(listed(a).contains("Two"));
        choose(d, CHILD_LOCK, "set_pin");
        // not four digits: refused, no second entry
        enter("12a4");
        assertEquals("", cfg().getString("child_lock_pin", ""));
        choose(d, CHILD_LOCK, "set_pin");
        enter("1234");
        enter("1243");                       // the two entries differ
        assertEquals("", cfg().getString("child_lock_pin", ""));
        choose(d, CHILD_LOCK, "set_pin");
        enter("1234");
        enter("1234");
        // The stored PIN is a 64-character value that never contains the digits entered.
        String hash = cfg().getString("child_lock_pin", "");
        assertEquals(64, hash.length());
        assertFalse(hash.contains("1234"));
        assertTrue(AppHelper.isChildLockActive());   // the 30-minute window opens

        // hide "Two" on the hidden-channels page, then lock
        choose(d, CHILD_LOCK, "hide_chs");
        // The option key for "Two" is looked up by its label, so the test does not depend on how
        // channel keys are formed.
        String two = TestHost.onMain(() -> {
            for (ListItem li : d.listItems) if (li.label.contains("Two")) return li.key;
            return null;
        });
        assertNotNull(two);
        TestHost.onMain(() -> {
            for (int i = 0; i < d.listItems.size(); i++) if (d.listItems.get(i).key.equals(two)) d.onItemClicked(i);
        });
        assertTrue(listed(a).contains("Two"));       // unlocked: still listed
        // LEFT returns to the item list before the next lock option is chosen.
        TestHost.onMain(() -> d.handleKey(KeyEvent.KEYCODE_DPAD_LEFT));
        choose(d, CHILD_LOCK, "lock_now");
        assertFalse(listed(a).contains("Two"));
        assertTrue(listed(a).contains("One"));

        // a wrong PIN is refused, the right one unlocks for 30 minutes
        choose(d, CHILD_LOCK, "unlock");
        enter("0000");
        // A wrong PIN leaves the lock in force and "Two" hidden.
        assertFalse(AppHelper.isChildLockActive());
        assertFalse(listed(a).contains("Two"));
        choose(d, CHILD_LOCK, "unlock");
        enter("1234");
        assertTrue(listed(a).contains("Two"));
        // The unlock window is 30 minutes: after 29 minutes "Two" is still listed, and after 29 +
        // 2 = 31 minutes it is hidden again.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(29));
        assertTrue(listed(a).contains("Two"));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        assertFalse(listed(a).contains("Two"));

        // clearing (after unlocking) goes through its confirm dialog: PIN and hidden channels gone
        choose(d, CHILD_LOCK, "unlock");
        enter("1234");
        choose(d, CHILD_LOCK, "clear");
        // Clearing takes effect only after the confirm dialog's positive button is pressed.
        TestHost.onMain(() -> ShadowDialog.getLatestDialog().findViewById(R.id.confirm_positive).performClick());
        TestHost.run(300);
        assertEquals("", cfg().getString("child_lock_pin", ""));
        // Moving past the window still shows "Two", because clearing removed the hidden-channel
        // list along with the PIN.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(31));
        assertTrue(listed(a).contains("Two"));
    }

    /** An installed plugin brings the plugin entry (choosing it enables the plugin) and the video entry. */
    @Test
    public void installedPluginGetsItsEntries() throws Exception {
        PlayerActivity a = start("drawer");
        // A one-byte file named demo.plugin goes into the plugin directory after launch but before
        // the menu opens. The menu lists the plugin under the key "demo", and choosing it stores
        // plugin_active.
        Files.write(new File(PluginInstaller.pluginDir(App.instance), "demo.plugin").toPath(), new byte[] {1});
        DrawerController d = menu(a);
        assertTrue(d.menuItems.contains(PLUGINS) && d.menuItems.contains(VIDEOS));
        choose(d, PLUGINS, "demo");
        assertEquals("demo", cfg().getString("plugin_active", ""));
    }
}
