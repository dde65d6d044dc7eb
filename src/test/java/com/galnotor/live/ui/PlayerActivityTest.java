package com.galnotor.live.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import com.galnotor.live.App;
import com.galnotor.live.TestHost;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.tasks.PlaylistLoader;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final HttpServer[] server = new HttpServer[1];

    @After
    public void tearDown() {
        if (server[0] != null) server[0].stop(0);
    }

    @Test
    public void explore() throws Exception {
        File dir = tmp.newFolder("www");
        String base = TestHost.serve(dir, server);
        for (String n : new String[]{"a.ts", "b.ts", "c.ts"}) Files.write(new File(dir, n).toPath(), new byte[2048]);
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences p = app.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE);
        p.edit().putLong("privacy_ver", 6L).putString("epg_sub", "51zmt").commit();
        App.instance.initLatch.await(20, TimeUnit.SECONDS);
        File list = tmp.newFile("tv.txt");
        Files.write(list.toPath(), ("News,#genre#\nOne," + base + "a.ts\nTwo," + base + "b.ts\nThree," + base + "c.ts\n").getBytes(StandardCharsets.UTF_8));
        System.out.println("[x] import " + PlaylistLoader.importFile(list, false));
        PlayerActivity a = (PlayerActivity) TestHost.launch();
        boolean ok = TestHost.waitFor(() -> a.playReady, 20000);
        System.out.println("[x] ready " + ok + " splash=" + a.splashShowing + " welcome=" + a.showingWelcome + " ch=" + (a.currentChannel == null ? null : a.currentChannel.channelName + "/" + a.currentChannel.channelCode) + " url=" + a.playingUrl);
        TestHost.onMain(() -> a.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)));
        TestHost.run(3000);
        System.out.println("[x] after down ch=" + (a.currentChannel == null ? null : a.currentChannel.channelName) + " url=" + a.playingUrl + " ready=" + a.playReady);
        TestHost.onMain(() -> a.onKeyDown(KeyEvent.KEYCODE_3, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_3)));
        TestHost.run(3000);
        System.out.println("[x] after 3 ch=" + (a.currentChannel == null ? null : a.currentChannel.channelName) + " url=" + a.playingUrl);
        TestHost.onMain(() -> { a.onKeyDown(KeyEvent.KEYCODE_8, null); a.onKeyDown(KeyEvent.KEYCODE_8, null); });
        TestHost.run(2000);
        System.out.println("[x] after 88 text=" + a.numberText.getText() + " vis=" + a.numberOverlay.isShown() + " ch=" + a.currentChannel.channelName);
    }
}
