/*
 * Checks that the announcement in a served config.json shows after the player starts and stays
 * away once acknowledged. The test writes config.json into a temp directory, serves it over local
 * HTTP with TestHost.serve, and stores that server as config_url before launching PlayerActivity,
 * so the start reads the notice from it. Pressing the notice dialog's OK stores the notice version
 * under notice_ver. A second launch with that value already stored must not show the text.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.galnotor.live.App;
import com.galnotor.live.TestHost;
import com.galnotor.live.ui.PlayerActivity;
import com.sun.net.httpserver.HttpServer;

import app.core.AppSession;

import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The server notice from config.json: shown after the start until it is acknowledged, once per version. */
@RunWith(RobolectricTestRunner.class)
public class NoticeTaskTest {

    @Test
    public void serverNoticeShowsOncePerVersion() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        // One-slot holder that TestHost.serve fills with the server it starts, so the finally
        // block can stop it.
        HttpServer[] server = new HttpServer[1];
        File dir = Files.createTempDirectory("notice").toFile();
        new File(dir, "app/ali").mkdirs();
        // The notice_version of 7 written here is the value the acknowledgement must later store
        // under notice_ver.
        Files.write(new File(dir, "app/ali/config.json").toPath(), new JSONObject().put("notice_title", "Maintenance")
                .put("announcement", "Service pause tonight").put("notice_version", 7).toString().getBytes("UTF-8"));
        String base = TestHost.serve(dir, server);
        try {
            SharedPreferences prefs = app.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE);
            // config_url points the start at the local server; commit writes synchronously, so the
            // values are stored before the launch reads them.
            prefs.edit().putLong("privacy_ver", 6).putString("user_area", "Beijing").putString("config_url", base).commit();
            PlayerActivity pa = (PlayerActivity) TestHost.launch();
            // The message shows the screen text, so a failure reports what was visible after up to
            // 20 seconds.
            assertTrue("notice: " + TestHost.screenText(), TestHost.waitFor(() -> TestHost.screenText().contains("Service pause tonight"), 20000));
            assertTrue(TestHost.screenText().contains("Maintenance"));
            // OK acknowledges it.
            TestHost.onMain(() -> AppSession.noticeDialog.findViewById(app.getResources()
                    .getIdentifier("notice_ok", "id", app.getPackageName())).performClick());
            // The OK button's id is looked up by name at run time; after the click the text must
            // leave the screen within 5 seconds.
            assertTrue(TestHost.waitFor(() -> !TestHost.screenText().contains("Service pause tonight"), 5000));
            assertEquals(7, prefs.getLong("notice_ver", 0));
            // The next start does not show it again.
            TestHost.onMain(pa::finish);
            TestHost.launch();
            // The second start gets 8 seconds of run time in which the notice, already
            // acknowledged at version 7, must not appear.
            TestHost.run(8000);
            assertFalse(TestHost.screenText().contains("Service pause tonight"));
        } finally {
            server[0].stop(0);
        }
    }
}
