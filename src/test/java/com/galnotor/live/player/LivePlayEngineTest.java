/*
 * Checks how the live engine moves between a channel's lines when one fails, driving the main
 * screen against files served on 127.0.0.1. setUp installs LoopbackOnly as the JVM-wide proxy
 * selector and serves a temporary folder through TestHost. It reserves a port nobody listens on,
 * seeds preferences and waits for app start-up. It then imports a playlist where "Two lines" has a
 * dead line before a live one, and "Dead" has only dead lines. Each test launches the screen,
 * waits for playback, breaks every line and expects the "Playback stopped" message. tearDown stops
 * the server and puts the old selector back.
 */
package com.galnotor.live.player;

import android.content.Context;
import android.view.KeyEvent;

import com.galnotor.live.App;
import com.galnotor.live.TestHost;
import com.galnotor.live.ui.PlayerActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.tasks.PlaylistLoader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Line failover of the live engine, as the main screen drives it, over servers on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class LivePlayEngineTest {
    /**
     * Gives each test a fresh folder that is deleted afterwards, so served files never carry over
     * between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * One-slot holder that TestHost.serve fills with the server it starts; tearDown stops whatever
     * is left in it.
     */
    private final HttpServer[] server = new HttpServer[1];
    /**
     * ProxySelector.setDefault is global to the JVM, so the previous selector is kept here and
     * restored in tearDown for later test classes.
     */
    private ProxySelector savedProxy;
    private String base;
    private String dead;

    @Before
    public void setUp() throws Exception {
        savedProxy = ProxySelector.getDefault();
        ProxySelector.setDefault(new LoopbackOnly());
        File www = tmp.newFolder("www");
        base = TestHost.serve(www, server);
        // b.ts is the only stream file that exists; its 2048 zero bytes give the player something
        // to open.
        Files.write(new File(www, "b.ts").toPath(), new byte[2048]);
        // A port that nothing listens on: that line's server is down.
        try (ServerSocket s = new ServerSocket(0)) {
            // Port 0 lets the OS choose a free port, and the socket is closed when the try block
            // ends, so connections to this URL are refused.
            dead = "http://127.0.0.1:" + s.getLocalPort() + "/";
        }
        // epg_plist_urls points the guide at the local server, so no outside host is asked for a
        // guide.
        RuntimeEnvironment.getApplication().getSharedPreferences("ms_cfg", Context.MODE_PRIVATE).edit()
                .putLong("privacy_ver", 6L).putString("epg_sub", "51zmt")
                .putString("epg_plist_urls", base + "epg.xml").commit();
        // The await result is not asserted, so if start-up takes longer than 20 s setUp carries on
        // anyway.
        App.instance.initLatch.await(20, TimeUnit.SECONDS);
        File list = new File(www, "tv.txt");
        // A "name,#genre#" row opens a group, and each "name,url" row adds one URL to that name.
        // Two rows share the name "Two lines", so that channel has two lines, the dead one first;
        // "Dead" gets two dead lines.
        Files.write(list.toPath(), ("News,#genre#\n"
                + "Two lines," + dead + "a.ts\nTwo lines," + base + "b.ts\n"
                + "Dead," + dead + "c.ts\nDead," + dead + "d.ts\n").getBytes(StandardCharsets.UTF_8));
        // The import must succeed before any test launches the screen.
        assertTrue(PlaylistLoader.importFile(list, false));
    }

    @After
    public void tearDown() {
        if (server[0] != null) server[0].stop(0);
        ProxySelector.setDefault(savedProxy);
    }

    @Test
    public void deadLineSwitchesToTheNextAndAllDeadGivesUp() {
        PlayerActivity a = (PlayerActivity) TestHost.launch();
        assertTrue(TestHost.waitFor(() -> a.playReady, 60000));
        assertEquals("Two lines", a.currentChannel.channelName);
        // The line index is zero-based: 1 of 2 is b.ts, so start-up already fell back from the
        // dead first line.
        assertEquals(2, a.engine.lineCount());
        assertEquals(1, a.engine.currentLine());
        assertEquals(base + "b.ts", a.playingUrl);
        assertTrue(a.player.isPlaying());
        assertFalse(a.statusView.isShown());

        // Only ACTION_DOWN is sent; CHANNEL_UP moves from "Two lines" to the next channel, "Dead".
        TestHost.onMain(() -> a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP)));
        // Both of Dead's lines refuse connections, so the engine must stop and show the message
        // rather than keep retrying.
        assertTrue(TestHost.waitFor(() -> "Dead".equals(a.currentChannel.channelName) && a.statusView.isShown()
                && a.statusView.getText().toString().startsWith("Playback stopped"), 60000));
        assertFalse(a.playReady);
        assertFalse(a.player.isPlaying());
        // The engine is left on index 1, the second of Dead's two lines.
        assertEquals(1, a.engine.currentLine());
    }

    @Test
    public void streamDownOnEveryLineGivesUpAfterTwoFallbacks() {
        PlayerActivity a = (PlayerActivity) TestHost.launch();
        assertTrue(TestHost.waitFor(() -> a.playReady, 60000));
        assertEquals(1, a.engine.currentLine());

        // The ready line's server goes down too: after the fallbacks to it the engine gives up.
        server[0].stop(0);
        // Clearing the slot keeps tearDown from stopping the server a second time.
        server[0] = null;
        // The error is reported directly on the main thread, as if the playing stream had just
        // failed.
        TestHost.onMain(() -> a.engine.onPlayError());
        // The longer 90 s wait covers the retries on both lines before giving up.
        assertTrue(TestHost.waitFor(() -> a.statusView.isShown()
                && a.statusView.getText().toString().startsWith("Playback stopped"), 90000));
        // The engine stays on the same channel instead of moving to another one.
        assertEquals("Two lines", a.currentChannel.channelName);
        assertFalse(a.player.isPlaying());
    }

    /** Sends every host but 127.0.0.1 to a closed local port. */
    public static final class LoopbackOnly extends ProxySelector {
        @Override
        public List<Proxy> select(URI uri) {
            if ("127.0.0.1".equals(uri.getHost())) return Collections.singletonList(Proxy.NO_PROXY);
            // Every other host is sent through an HTTP proxy at port 1 on loopback, so those
            // connections fail locally.
            return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
        }

        /**
         * Failed connections are ignored; nothing is recorded or retried here.
         */
        @Override
        public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
        }
    }
}
