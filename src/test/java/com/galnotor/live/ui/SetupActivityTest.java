/*
 * Robolectric tests of the server-address screen (SetupActivity). The first test serves a
 * temporary folder whose app/ali/config.json holds only an md5 key, then launches the player with
 * no stored server and waits for the empty-home dialog. From that dialog it opens and closes the
 * settings dialog, then opens SetupActivity through the host button. It feeds the screen bad and
 * good addresses, and checks what lands in the ms_cfg preferences and the reboot intent handed
 * back to the player. The second test calls the static SetupActivity.checkUrl directly, which
 * returns null for an accepted address and a message otherwise.
 */
package com.galnotor.live.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.galnotor.live.App;
import com.galnotor.live.TestHost;
import com.sun.net.httpserver.HttpServer;
import com.tencent.wemeet.tv.R;

import app.util.AppHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The server-address screen (issue 9): opened from the empty home of a boot without server, refuses bad input, boots with a good address. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class SetupActivityTest {
    /**
     * JUnit deletes this folder after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * A one-element holder passed to TestHost.serve; stop() shuts down whatever server sits in it
     * and skips a null slot.
     */
    private final HttpServer[] server = new HttpServer[1];

    @After
    public void stop() {
        // stop(0) closes the server without waiting for open exchanges to finish.
        if (server[0] != null) server[0].stop(0);
    }

    @Test
    public void emptyHomeOpensSetupWhichSavesALocalAddressAndBootsOn() throws Exception {
        File dir = tmp.newFolder();
        new File(dir, "app/ali").mkdirs();
        // The config's md5 value is checked again at the end of the test:
        // App.instance.settings.md5 equal to it shows that the boot read the config from the saved
        // address.
        Files.write(new File(dir, "app/ali/config.json").toPath(), "{\"md5\":\"http://127.0.0.1:1\"}".getBytes());
        String base = TestHost.serve(dir, server);
        // Prefs are written and the player is launched only once App's init latch opens; 60 s is
        // the limit.
        assertTrue(App.instance.initLatch.await(60, TimeUnit.SECONDS));
        android.content.SharedPreferences cfg = RuntimeEnvironment.getApplication().getSharedPreferences("ms_cfg", Context.MODE_PRIVATE);
        // commit() writes synchronously, so the player launched next already sees privacy_ver 6.
        cfg.edit().putLong("privacy_ver", 6L).commit();
        PlayerActivity a = (PlayerActivity) TestHost.launch();
        // no server, no channels: the empty home offers "Set API HOST", which opens the setup screen
        assertTrue(TestHost.waitFor(() -> AppHelper.emptyHomeDialog != null && AppHelper.emptyHomeDialog.isShowing(), 90000));
        // Kept in a local so the click lambdas below use this dialog even if
        // AppHelper.emptyHomeDialog changes meanwhile.
        android.app.Dialog home = AppHelper.emptyHomeDialog;
        // its "Open settings" opens the settings dialog over the player
        TestHost.onMain(() -> home.findViewById(R.id.empty_btn_settings).performClick());
        assertTrue(TestHost.waitFor(() -> AppHelper.settingsDialog != null && AppHelper.settingsDialog.isShowing(), 5000));
        TestHost.onMain(() -> AppHelper.settingsController.rootView.findViewById(R.id.sp_close).performClick());
        // Clears the recorded starts, so the next recorded intent can only come from the host
        // button's click.
        shadowOf(a).clearNextStartedActivities();
        TestHost.onMain(() -> home.findViewById(R.id.empty_btn_host).performClick());
        Intent[] started = {shadowOf(a).getNextStartedActivity()};
        assertEquals(SetupActivity.class.getName(), started[0].getComponent().getClassName());
        // Builds a real SetupActivity from the captured intent; setup() runs it through create,
        // start and resume on the main thread.
        SetupActivity s = TestHost.onMain(() -> Robolectric.buildActivity(SetupActivity.class, started[0]).setup().get());

        // empty and malformed addresses are refused with their messages, nothing is stored
        TestHost.onMain(() -> {
            // A blank, whitespace-only address counts as empty and gets the empty-address message,
            // not the invalid one.
            s.urlInput.setText("  ");
            s.findViewById(R.id.setup_submit).performClick();
            assertEquals(View.VISIBLE, s.errorView.getVisibility());
            assertEquals("Enter your server address.", s.errorView.getText().toString());
            s.urlInput.setText("ftp://127.0.0.1");
            s.findViewById(R.id.setup_submit).performClick();
            assertEquals("Invalid server address.", s.errorView.getText().toString());
            assertFalse(s.isFinishing());
        });
        // The default "" comes back, so neither refused address was stored.
        assertEquals("", cfg.getString("config_url", ""));

        // a good one is saved and the player is sent back to its boot
        String url = base.replaceAll("/$", "");
        TestHost.onMain(() -> {
            s.urlInput.setText(url);
            s.findViewById(R.id.setup_submit).performClick();
        });
        assertEquals(url, cfg.getString("config_url", ""));
        assertTrue(s.isFinishing());
        // Robolectric only records the start, so the test delivers the intent itself by calling
        // onNewIntent on the existing player.
        Intent reboot = shadowOf(s).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), reboot.getComponent().getClassName());
        assertTrue(reboot.getBooleanExtra("reboot", false));
        TestHost.onMain(() -> a.onNewIntent(reboot));
        assertTrue(TestHost.waitFor(() -> App.instance.settings != null
                && "http://127.0.0.1:1".equals(App.instance.settings.md5), 30000));
        // the boot's lines ("Connecting to server…" … "Ready") go once it ends, as with the splash
        assertTrue(TestHost.waitFor(() -> a.splashMessage.getVisibility() != View.VISIBLE
                && a.statusView.getVisibility() != View.VISIBLE, 30000));
    }

    @Test
    public void addressCheck() {
        // An empty string gets the same message as a blank field does on the screen.
        assertEquals("Enter your server address.", SetupActivity.checkUrl(""));
        String bad = "Invalid server address.";
        // Rejected cases: a non-HTTP scheme, a scheme with no host, an underscore in the host,
        // ports 0 and 70000 (outside 1..65535), and a label starting with a hyphen.
        for (String u : new String[] {"ftp://host", "http://", "http://bad_host", "host:0", "host:70000", "http://-a.example"}) {
            assertEquals(u, bad, SetupActivity.checkUrl(u));
        }
        // Accepted cases: a port, an https URL with a path, a bare host:port with no scheme and
        // port 65535, the highest allowed, and an upper-case scheme and host.
        for (String u : new String[] {"http://127.0.0.1:8080", "https://tv.example/app/", "127.0.0.1:65535", "HTTP://Host.example"}) {
            assertNull(u, SetupActivity.checkUrl(u));
        }
    }
}
