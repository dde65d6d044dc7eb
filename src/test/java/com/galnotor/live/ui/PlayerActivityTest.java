/*
 * Tests the main screen over a playlist of three channels in two groups: News with One and Two,
 * and Sport with Three. It covers the channel played at start, zapping with keys and numbers, the
 * channel list, the empty home screen with import by URL, and seeking by horizontal drag. Each
 * test imports the list unless it starts empty, launches the screen through TestHost, and waits
 * for playback. Preferences, the served folder and LoopbackOnly are set up here and undone in
 * tearDown.
 */
package com.galnotor.live.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.galnotor.live.App;
import com.galnotor.live.TestHost;
import com.galnotor.live.player.LivePlayEngineTest;
import com.sun.net.httpserver.HttpServer;
import com.tencent.wemeet.tv.R;

import java.io.File;
import java.io.IOException;
import java.net.ProxySelector;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.tasks.ChannelSync;
import app.tasks.PlaylistLoader;
import app.util.AppHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The main screen over a playlist of three channels served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * One-slot holder filled by TestHost.serve; tearDown stops what it holds.
     */
    private final HttpServer[] server = new HttpServer[1];
    private ProxySelector savedProxy;
    private String base;
    /**
     * Kept so importList and the empty-home test can reach the served playlist after setUp.
     */
    private File www;

    @Before
    public void setUp() throws Exception {
        // Nothing but 127.0.0.1 is reached: other hosts go to a closed local port.
        savedProxy = ProxySelector.getDefault();
        ProxySelector.setDefault(new LivePlayEngineTest.LoopbackOnly());
        www = tmp.newFolder("www");
        base = TestHost.serve(www, server);
        for (String n : new String[]{"a.ts", "b.ts", "c.ts"}) Files.write(new File(www, n).toPath(), new byte[2048]);
        // Channels are numbered in playlist order, so digit 1 is One, 2 is Two and 3 is Three; 88
        // matches nothing.
        write(www, "tv.txt", "News,#genre#\nOne," + base + "a.ts\nTwo," + base + "b.ts\nSport,#genre#\nThree," + base + "c.ts\n");
        // Privacy accepted earlier; a guide source is chosen, so no built-in guide default is fetched.
        RuntimeEnvironment.getApplication().getSharedPreferences("ms_cfg", Context.MODE_PRIVATE).edit()
                .putLong("privacy_ver", 6L).putString("epg_sub", "51zmt")
                .putString("epg_plist_urls", base + "epg.xml").commit();
        // The await result is not asserted here.
        App.instance.initLatch.await(20, TimeUnit.SECONDS);
    }

    @After
    public void tearDown() {
        if (server[0] != null) server[0].stop(0);
        ProxySelector.setDefault(savedProxy);
    }

    @Test
    public void startPlaysTheLastWatchedChannelElseTheFirst() throws Exception {
        // On first launch nothing has been watched, so One, the first channel, plays.
        importList();
        PlayerActivity a = launchPlaying();
        assertEquals("One", a.currentChannel.channelName);
        assertEquals(base + "a.ts", a.playingUrl);
        assertEquals("One", a.infoName.getText().toString());
        // Only the last digit is checked, so padding or a prefix before the number passes.
        assertTrue(a.infoNumber.getText().toString().endsWith("1"));
        key(a, KeyEvent.KEYCODE_CHANNEL_UP);
        assertTrue(TestHost.waitFor(() -> (base + "b.ts").equals(a.playingUrl) && a.playReady, 60000));
        TestHost.onMain(a::finish);
        // Gives the finish half a second on the main loop before the second launch.
        TestHost.run(500);

        // The relaunch must pick Two, the channel last zapped to, not the first channel.
        PlayerActivity again = launchPlaying();
        assertEquals("Two", again.currentChannel.channelName);
        assertEquals(base + "b.ts", again.playingUrl);
    }

    @Test
    public void zapKeysAndChannelNumbers() throws Exception {
        importList();
        PlayerActivity a = launchPlaying();
        key(a, KeyEvent.KEYCODE_CHANNEL_UP);
        assertTrue(TestHost.waitFor(() -> (base + "b.ts").equals(a.playingUrl), 30000));
        assertEquals("Two", a.infoName.getText().toString());
        // zap_invert (on by default): UP goes on to the next channel, and wraps at the end.
        key(a, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(TestHost.waitFor(() -> (base + "c.ts").equals(a.playingUrl), 30000));
        key(a, KeyEvent.KEYCODE_DPAD_UP);
        // From c.ts, the last channel, UP wraps to a.ts.
        assertTrue(TestHost.waitFor(() -> (base + "a.ts").equals(a.playingUrl), 30000));
        // The screen picks up this preference on the next key press; with inversion off, UP from
        // a.ts wraps backwards to c.ts.
        RuntimeEnvironment.getApplication().getSharedPreferences("ms_cfg", Context.MODE_PRIVATE).edit()
                .putBoolean("zap_invert", false).commit();
        key(a, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(TestHost.waitFor(() -> (base + "c.ts").equals(a.playingUrl), 30000));

        // Digit 2 selects channel number 2, Two.
        key(a, KeyEvent.KEYCODE_2);
        assertTrue(TestHost.waitFor(() -> (base + "b.ts").equals(a.playingUrl), 30000));
        assertEquals("Two", a.currentChannel.channelName);
        // 88 matches no channel: the overlay says so and b.ts keeps playing.
        key(a, KeyEvent.KEYCODE_8);
        key(a, KeyEvent.KEYCODE_8);
        assertTrue(TestHost.waitFor(() -> "Channel not found".contentEquals(a.numberText.getText())
                && a.numberOverlay.isShown(), 10000));
        assertEquals(base + "b.ts", a.playingUrl);
    }

    @Test
    public void okOpensTheListAndAPickedChannelPlays() throws Exception {
        importList();
        PlayerActivity a = launchPlaying();
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(TestHost.waitFor(a::isChannelListVisible, 10000));
        // Gives the list half a second to fill its groups before they are read.
        TestHost.run(500);
        int sport = TestHost.onMain(() -> {
            for (int i = 0; i < a.categories.size(); i++) if ("Sport".equals(a.categories.get(i).name)) return i;
            return -1;
        });
        // Sport is listed after News, so its index must be above 0.
        assertTrue(sport > 0);
        // Clicking the group narrows the channel list to Sport, which holds only Three.
        TestHost.onMain(() -> a.groupList.performItemClick(null, sport, 0L));
        assertEquals(1, (int) TestHost.onMain(() -> a.channelList.getAdapter().getCount()));
        assertTrue(a.isChannelListVisible());
        // Picking a channel plays it and closes the list.
        TestHost.onMain(() -> a.channelList.performItemClick(null, 0, a.channelList.getAdapter().getItemId(0)));
        assertTrue(TestHost.waitFor(() -> (base + "c.ts").equals(a.playingUrl) && a.playReady, 60000));
        assertEquals("Three", a.currentChannel.channelName);
        assertFalse(a.isChannelListVisible());

        // A number outside the shown group is looked up in all channels.
        key(a, KeyEvent.KEYCODE_1);
        assertTrue(TestHost.waitFor(() -> (base + "a.ts").equals(a.playingUrl), 30000));
        // Channel 1 is not in Sport, so the number is searched across all channels and the
        // selection moves back to group index 0.
        assertEquals(0, a.selectedCategory);
    }

    @Test
    public void emptyHomeOffersImportsAndAnImportedListPlays() throws Exception {
        // Static state outlives a test under Robolectric: the app's own sync aligns the channel
        // caches with this test's empty storage, and an earlier screen's dialog is closed.
        ChannelSync.refreshAll(App.instance);
        TestHost.onMain(AppHelper::dismissEmptyHomeDialog);
        PlayerActivity a = (PlayerActivity) TestHost.launch();
        // The splash must be gone and the empty-home dialog shown, since there are no channels.
        assertTrue(TestHost.waitFor(() -> !a.splashShowing && AppHelper.isEmptyHomeShowing(), 60000));
        assertTrue(a.showingWelcome);
        assertTrue(PlayerActivity.isHomeEmpty());
        Dialog home = AppHelper.emptyHomeDialog;
        // Each of the three import and settings buttons must be visible and labelled.
        for (int id : new int[]{R.id.empty_btn_import_local, R.id.empty_btn_import_url, R.id.empty_btn_settings}) {
            TextView b = home.findViewById(id);
            assertTrue(b.isShown() && b.getText().length() > 0);
        }
        // A digit does nothing without channels.
        key(a, KeyEvent.KEYCODE_1);
        assertFalse(a.numberOverlay.isShown());

        TestHost.onMain(() -> home.findViewById(R.id.empty_btn_import_url).performClick());
        // Clicking the URL button opens an input dialog, which is taken as the newest dialog.
        Dialog input = ShadowDialog.getLatestDialog();
        TestHost.onMain(() -> {
            ((EditText) input.findViewById(R.id.input_edit)).setText(base + "tv.txt");
            input.findViewById(R.id.input_positive).performClick();
        });
        // After the list at base + tv.txt is imported, the first channel plays and the welcome
        // dialog closes.
        assertTrue(TestHost.waitFor(() -> a.playReady && a.currentChannel != null, 60000));
        assertEquals("One", a.currentChannel.channelName);
        assertEquals(base + "a.ts", a.playingUrl);
        assertFalse(a.showingWelcome);
        assertFalse(AppHelper.isEmptyHomeShowing());
    }

    /** A horizontal drag over a stream with a length: the full width is the full duration, each step counted once. */
    @Test
    public void horizontalDragSeeksByTheDraggedWidth() throws Exception {
        importList();
        PlayerActivity a = launchPlaying();
        // Giving the shadow media info a 600 s duration makes a.ts a stream with a length;
        // updateHud then marks it seekable.
        ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(base + "a.ts")).duration = 600_000;
        TestHost.onMain(a::updateHud);
        assertTrue(a.seekable);
        long moved = TestHost.onMain(() -> {
            // Falls back to the display width if the content view has not been laid out yet.
            float w = a.contentView != null && a.contentView.getWidth() > 0 ? a.contentView.getWidth()
                    : a.getResources().getDisplayMetrics().widthPixels;
            long start = a.player.positionMs(), t = SystemClock.uptimeMillis();
            a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 100f, 0));
            // The two moves are 0.1 and 0.2 of the width from the down point. Counting the drag
            // once from the start gives 0.2 × 600000 = 120000 ms; summing both moves would give
            // 180000 ms.
            a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 10f + w / 10f, 100f, 0));
            a.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 10f + w / 5f, 100f, 0));
            return a.seekTargetMs - start;
        });
        // Allows 50 ms of rounding from pixel positions.
        assertEquals(120_000L, moved, 50L);
    }

    private void importList() {
        File f = new File(www, "tv.txt");
        assertTrue(PlaylistLoader.importFile(f, false));
    }

    private static PlayerActivity launchPlaying() {
        PlayerActivity a = (PlayerActivity) TestHost.launch();
        assertTrue(TestHost.waitFor(() -> !a.splashShowing && a.playReady, 60000));
        return a;
    }

    /**
     * Sends a full press, down then up, as two separate main-thread steps.
     */
    private static void key(PlayerActivity a, int code) {
        TestHost.onMain(() -> a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code)));
        TestHost.onMain(() -> a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code)));
    }

    private static void write(File dir, String name, String text) throws IOException {
        Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
