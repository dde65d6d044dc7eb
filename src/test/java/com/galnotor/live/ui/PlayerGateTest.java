/*
 * Checks the privilege gate on the main screen with a server channel list that has a free level-0
 * channel and a paid level-1 channel. The test writes a config file and channels.json into a
 * temporary folder and serves it. It points config_url at that folder and waits for start-up. It
 * launches the screen and expects the level-0 channel to play. Asking for the level-1 channel
 * while not signed in must leave nothing playing and open the settings dialog on its account page.
 */
package com.galnotor.live.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import app.tasks.ChannelCache;
import app.util.AppHelper;

import com.galnotor.live.App;
import com.galnotor.live.TestHost;
import com.sun.net.httpserver.HttpServer;
import com.tencent.wemeet.tv.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import model.Channel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The privilege gate on the main screen, over a server channel list with a level-0 and a level-1 channel. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class PlayerGateTest {

    @Test
    public void levelOneChannelIsGatedAndLevelZeroPlays() throws Exception {
        // This folder is not a TemporaryFolder, so it is not deleted by the test.
        File dir = Files.createTempDirectory("server").toFile();
        new File(dir, "app/ali").mkdirs();
        HttpServer[] server = new HttpServer[1];
        String base = TestHost.serve(dir, server);
        try {
            Files.write(new File(dir, "free.ts").toPath(), new byte[2048]);
            Files.write(new File(dir, "paid.ts").toPath(), new byte[2048]);
            Files.write(new File(dir, "app/ali/config.json").toPath(),
                    "{\"title\":\"../../channels.json\",\"server_time\":3}".getBytes(StandardCharsets.UTF_8));
            // Both channels share one category; they differ in id, channel code, level and stream
            // file.
            Files.write(new File(dir, "channels.json").toPath(), ("{\"categories\":[{\"id\":1,\"name\":\"Central\"}],"
                    + "\"channels\":[{\"id\":11,\"name\":\"Free One\",\"channel_code\":1,\"category_bits\":2,\"level\":0,"
                    + "\"urls\":[\"" + base + "free.ts\"]},{\"id\":12,\"name\":\"Paid One\",\"channel_code\":2,"
                    + "\"category_bits\":2,\"level\":1,\"urls\":[\"" + base + "paid.ts\"]}]}").getBytes(StandardCharsets.UTF_8));
            // Privacy accepted, area known and no guide source: nothing but this server is asked.
            App.instance.getSharedPreferences("ms_cfg", 0).edit().putLong("privacy_ver", 6L).putString("user_area", "test")
                    .putString("epg_sub", "off").putString("config_url", base).commit();
            // Unlike the player tests, this one fails if start-up does not finish within 30 s.
            assertTrue(App.instance.initLatch.await(30, TimeUnit.SECONDS));

            PlayerActivity a = (PlayerActivity) TestHost.launch();
            // The start plays the first channel, level 0.
            assertTrue(TestHost.waitFor(() -> (base + "free.ts").equals(a.playingUrl) && a.playReady, 60000));
            ArrayList<Channel> all = TestHost.onMain(() -> ChannelCache.loadChannels(0L));
            // This relies on the cache listing Paid One second, after Free One.
            Channel paid = all.get(1);
            assertEquals(1, paid.level);

            // Level 1, account mode, not signed in: stopped, and the account page opens over the player.
            TestHost.onMain(() -> a.playChannel(paid, (app.epg.Program) null, true));
            // The gate clears the playing URL within the same main-thread call.
            assertNull(a.playingUrl);
            assertTrue(AppHelper.isSettingsShowing());
            // Three seconds later nothing plays, so playback was not only delayed.
            TestHost.run(3000);
            assertNull(a.playingUrl);
            assertTrue(TestHost.onMain(() -> ((TextView) AppHelper.settingsDialog.findViewById(R.id.sp_account_submit))
                    .isShown()));
        } finally {
            // The server is stopped even when an assertion fails.
            server[0].stop(0);
        }
    }
}
