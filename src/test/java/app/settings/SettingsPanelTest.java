/*
 * Drives the settings dialog over a running PlayerActivity from end to end. A local HTTP server
 * serves a config and playlists, a synced tv.txt gives the player its channels, and each panel row
 * is then clicked and checked against preferences, layout, player state, channel lists or started
 * activities. Helpers open the panel through the menu key and side button, click views by id and
 * let 300 ms run, fill the latest input dialog, and pick rows from DialogManager.optionList by
 * text. Steps share state and run in order: the PIN set early decides what the child-lock row
 * opens later, and the panel is reopened where a step closed it.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galnotor.live.App;
import com.galnotor.live.TestHost;
import com.galnotor.live.ui.AboutActivity;
import com.galnotor.live.ui.PlayerActivity;
import com.galnotor.live.ui.SetupActivity;
import com.galnotor.live.user.AppHolder;
import com.sun.net.httpserver.HttpServer;
import com.tencent.wemeet.tv.R;

import app.tasks.ChannelSync;
import app.util.AppHelper;
import model.Channel;

import java.io.File;
import java.nio.file.Files;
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
import org.robolectric.shadows.ShadowToast;

/** The settings dialog over the player (issue 9): opened from the menu, each of its items. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class SettingsPanelTest {
    /**
     * Holds the served files; JUnit deletes the folder after the test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * TestHost.serve stores its server in this slot so stop() can reach it after the test.
     */
    private final HttpServer[] server = new HttpServer[1];

    @After
    public void stop() {
        // Still null when the test failed before serve was reached.
        if (server[0] != null) server[0].stop(0);
    }

    private static String m3u(String... names) {
        StringBuilder s = new StringBuilder("#EXTM3U\n");
        for (String n : names) s.append("#EXTINF:-1 group-title=\"News\",").append(n).append("\nhttp://127.0.0.1:1/").append(n).append(".ts\n");
        return s.toString();
    }

    /**
     * Rebuilds the list on the main thread first, so channels added or hidden since the last
     * rebuild are seen; items that are not Channel are skipped.
     */
    private static boolean listed(PlayerActivity a, String name) {
        return TestHost.onMain(() -> {
            a.rebuildChannelList();
            for (int i = 0; i < a.channelAdapter.getCount(); i++) {
                Object o = a.channelAdapter.getItem(i);
                if (o instanceof Channel && name.equals(((Channel) o).channelName)) return true;
            }
            return false;
        });
    }

    /**
     * The menu key opens the side menu whose settings entry shows the panel; the controller is
     * read from AppHelper only once the dialog is showing, within 5 seconds.
     */
    private static SettingsPanel open(PlayerActivity a) {
        TestHost.onMain(() -> a.handleKeyDown(KeyEvent.KEYCODE_MENU));
        TestHost.onMain(() -> a.findViewById(R.id.side_settings).performClick());
        assertTrue(TestHost.waitFor(() -> AppHelper.settingsDialog != null && AppHelper.settingsDialog.isShowing(), 5000));
        return AppHelper.settingsController;
    }

    /**
     * Each click is followed by 300 ms of run time so posted work and new dialogs settle before
     * the next assertion.
     */
    private static void click(SettingsPanel ui, int id) {
        TestHost.onMain(() -> ui.rootView.findViewById(id).performClick());
        TestHost.run(300);
    }

    /**
     * Acts on whichever dialog opened last; with text it fills input_edit first, with null it only
     * presses the button, as for a confirm dialog.
     */
    private static void clickLatest(int id, String text) {
        TestHost.onMain(() -> {
            Dialog dlg = ShadowDialog.getLatestDialog();
            if (text != null) ((TextView) dlg.findViewById(R.id.input_edit)).setText(text);
            dlg.findViewById(id).performClick();
        });
        TestHost.run(300);
    }

    /** Clicks the row of the open choice list whose text ends with the given text. */
    private static void pick(String end) {
        // Matches the trimmed row text by its end, so text before the name still matches; no match
        // fails the test with the name given.
        TestHost.onMain(() -> {
            assertNotNull(DialogManager.optionList);
            for (int i = 0; i < DialogManager.optionList.getChildCount(); i++) {
                View row = DialogManager.optionList.getChildAt(i);
                if (row instanceof TextView && ((TextView) row).getText().toString().trim().endsWith(end)) {
                    row.performClick();
                    return;
                }
            }
            throw new AssertionError(end + " not offered");
        });
        TestHost.run(300);
    }

    @Test
    public void settingsDialogOverThePlayerAndItsItems() throws Exception {
        File dir = tmp.newFolder();
        new File(dir, "app/ali").mkdirs();
        Files.write(new File(dir, "app/ali/config.json").toPath(), "{}".getBytes());
        // One carries two URLs joined by #, which the source-cycling step later counts as two
        // lines; Two has one.
        Files.write(new File(dir, "tv.txt").toPath(), ("News,#genre#\nOne,http://127.0.0.1:1/a.ts#http://127.0.0.1:1/b.ts\n"
                + "Two,http://127.0.0.1:1/two.ts\n").getBytes());
        Files.write(new File(dir, "more.m3u").toPath(), m3u("Four").getBytes());
        String base = TestHost.serve(dir, server);
        // Waits for the app's start-up work before preferences are written and the sync runs.
        assertTrue(App.instance.initLatch.await(60, TimeUnit.SECONDS));
        RuntimeEnvironment.getApplication().getSharedPreferences("ms_cfg", Context.MODE_PRIVATE).edit()
                .putLong("privacy_ver", 6L).putString("config_url", base).commit();
        assertEquals(1, ChannelSync.syncFromUrl(App.instance, base + "tv.txt"));
        PlayerActivity a = (PlayerActivity) TestHost.launch();
        // Up to 60 seconds for the splash to go and a channel to be current.
        assertTrue(TestHost.waitFor(() -> !a.splashShowing && a.currentChannel != null, 60000));

        SettingsPanel ui = open(a);
        assertTrue(ui.dialog.isShowing());
        // aspect and position
        click(ui, R.id.sp_aspect_43);
        assertEquals("4:3", a.getSharedPreferences("ms_cfg", 0).getString("aspect_ratio", ""));
        click(ui, R.id.sp_align_left);
        // Left alignment moves the modal panel to the start edge, centred vertically.
        assertEquals(Gravity.START | Gravity.CENTER_VERTICAL,
                ((FrameLayout.LayoutParams) ui.rootView.findViewById(R.id.modal_panel).getLayoutParams()).gravity);
        // source cycling over the two lines of "One"
        assertEquals(2, (int) TestHost.onMain(() -> a.lineCount()));
        int before = a.engine.currentLine();
        click(ui, R.id.sp_source_next);
        assertEquals((before + 1) % 2, a.engine.currentLine());
        assertEquals(a.lineLabel(a.engine.currentLine()), ui.sourceValue.getText().toString());
        click(ui, R.id.sp_source_next);                  // cycles on, back to the first line
        assertEquals(before, a.engine.currentLine());
        // child lock from the panel: no PIN yet, so it asks for one twice
        click(ui, R.id.sp_child_lock);
        clickLatest(R.id.input_positive, "4321");
        clickLatest(R.id.input_positive, "4321");
        // The stored pin is 64 characters long, not the four digits typed.
        assertEquals(64, a.getSharedPreferences("ms_cfg", 0).getString("child_lock_pin", "").length());
        // unlocked now: its menu; "Two" ticked in the hidden-channels multi-choice, then lock now
        click(ui, R.id.sp_child_lock);
        pick("Hidden channels");
        pick("Two");
        // choice_apply sits in the same window as the option list, so it is found from the list's
        // root view.
        TestHost.onMain(() -> DialogManager.optionList.getRootView().findViewById(R.id.choice_apply).performClick());
        TestHost.run(300);
        // Hiding Two takes effect only once locked: it is still listed now and gone after Lock
        // now.
        assertTrue(listed(a, "Two"));
        click(ui, R.id.sp_child_lock);
        pick("Lock now");
        assertFalse(listed(a, "Two"));
        // The lock steps may leave the panel closed, so it is reopened when needed.
        if (!ui.dialog.isShowing()) ui = open(a);
        // URL import through the input dialog
        click(ui, R.id.sp_import_url);
        clickLatest(R.id.input_positive, base + "more.m3u");
        // The import runs in the background, so the test waits up to 20 seconds for Four to be
        // listed.
        assertTrue(TestHost.waitFor(() -> listed(a, "Four"), 20000));
        // local import: pick the file in the browser, then confirm
        File local = new File(Environment.getExternalStorageDirectory(), "local.m3u");
        // Written to external storage, where the file browser opened by sp_import_local lists it.
        Files.write(local.toPath(), m3u("Five").getBytes());
        click(ui, R.id.sp_import_local);
        TestHost.onMain(() -> {
            assertNotNull(DialogManager.optionList);
            for (int i = 0; i < DialogManager.optionList.getChildCount(); i++) {
                View row = DialogManager.optionList.getChildAt(i);
                // Rows are matched by prefix, since a row's text may carry more after the file
                // name.
                if (row instanceof TextView && ((TextView) row).getText().toString().startsWith("local.m3u")) {
                    row.performClick();
                    return;
                }
            }
            throw new AssertionError("local.m3u not offered");
        });
        TestHost.run(300);
        // Picking the file opens a confirm dialog; its positive button starts the import.
        clickLatest(R.id.confirm_positive, null);
        assertTrue(TestHost.waitFor(() -> listed(a, "Five"), 20000));
        // setup and about screens
        shadowOf(a).clearNextStartedActivities();
        click(ui, R.id.sp_setup);
        // The clear above leaves only intents started by these clicks, so each next started
        // activity is the one just requested.
        assertEquals(SetupActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        click(ui, R.id.sp_about);
        assertEquals(AboutActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // the audio-track chooser closes the dialog and answers over the player
        ShadowToast.reset();
        click(ui, R.id.sp_audio);
        // The audio row closes the dialog first; its answer comes as a toast over the player
        // within 3 seconds.
        assertFalse(ui.dialog.isShowing());
        assertTrue(TestHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 3000));
        // reopened, it shows the stored aspect; close
        SettingsPanel again = open(a);
        // The stored 4:3 choice is marked by a left compound drawable on its row, and the 16:9 row
        // has none.
        assertNotNull(((TextView) again.rootView.findViewById(R.id.sp_aspect_43)).getCompoundDrawables()[0]);
        assertNull(((TextView) again.rootView.findViewById(R.id.sp_aspect_169)).getCompoundDrawables()[0]);
        click(again, R.id.sp_close);
        assertFalse(again.dialog.isShowing());
        // Appearance: choosing Stereo closes the panel and the player comes back in the drawer skin
        SettingsPanel skin = open(a);
        // Choosing the drawer skin closes the panel and stores ui_skin; the player is then
        // replaced by a new PlayerActivity as playback target, whose list screen must exist.
        click(skin, R.id.sp_skin_drawer);
        assertFalse(skin.dialog.isShowing());
        assertEquals("drawer", a.getSharedPreferences("ms_cfg", 0).getString("ui_skin", ""));
        assertTrue(TestHost.waitFor(() -> AppHolder.playbackTarget instanceof PlayerActivity
                && AppHolder.playbackTarget != a, 30000));
        assertNotNull(((PlayerActivity) AppHolder.playbackTarget).listScreen);
    }
}
