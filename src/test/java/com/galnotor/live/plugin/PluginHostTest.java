/*
 * Checks that PluginHost lets the app run unchanged when no usable extension is installed. One
 * test uses a bare app. The other installs a file that is not an extension and checks that only
 * the file named by the plugin_active preference is read. Both go through bootstrap or scan, then
 * call each hook and expect pass-through results: URLs unchanged, empty or null answers, and
 * channels left as built. A scan finishes by running the callbacks queued in PluginHost.waiters,
 * which is guarded by PluginHost.lock.
 */
package com.galnotor.live.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;

import com.galnotor.live.App;
import com.galnotor.live.TestHost;

import async.PlayUrl;
import model.Channel;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** With no extension to be had, the host must let the app run as without one. */
@RunWith(RobolectricTestRunner.class)
public class PluginHostTest {

    /** A waiter queued before a scan runs once the scan is done, and no extension is enabled. */
    private static void scanLeavesHostDisabled(App app) {
        // The waiter may run on a thread other than the test's, so an AtomicBoolean carries the
        // flag to waitFor.
        AtomicBoolean waited = new AtomicBoolean();
        // scan reads waiters as well, so the callback is added while holding the same lock.
        synchronized (PluginHost.lock) {
            PluginHost.waiters.add(() -> waited.set(true));
        }
        PluginHost.scan(app);
        // Passing shows that scan ran the queued callback within 5 s even though no extension
        // loaded.
        assertTrue(TestHost.waitFor(waited::get, 5000));
        assertFalse(PluginHost.isEnabled());
    }

    @Test
    public void withoutAPluginEverythingPassesThrough() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        assertFalse(PluginHost.isEnabled());
        // With plugin_active unset, nothing is read from storage.
        assertNull(PluginHost.loadPluginBytes(app));

        // bootstrap (the start with or without a server config) finishes and runs its step on the main thread.
        AtomicBoolean booted = new AtomicBoolean();
        // With null and 0 for every config argument, bootstrap takes its start without a server
        // config. booted is set only when the last callback runs on the main looper, so a callback
        // on a worker thread fails the wait.
        PluginHost.bootstrap(app, null, null, 0, null, null,
                () -> booted.set(Looper.myLooper() == Looper.getMainLooper()));
        assertTrue(TestHost.waitFor(booted::get, 5000));
        scanLeavesHostDisabled(app);

        String url = "http://127.0.0.1:9/live.m3u8";
        // resolvePlay must return the URL unchanged, with no headers or an empty header map.
        PlayUrl play = PluginHost.resolvePlay(0, "1", url, "", "", 0L, 0L);
        assertEquals(url, play.url);
        assertTrue(play.headers == null || play.headers.isEmpty());
        // With no extension, request answers with an empty string, not null.
        assertEquals("", PluginHost.request("GET", "api/v1/vod/info", "{\"site\":\"a\",\"id\":\"1\"}", ""));
        assertNull(PluginHost.queryEpg("CCTV1", "cctv1", System.currentTimeMillis()));
        assertFalse(PluginHost.isEpgAvailable());
        assertFalse(PluginHost.hasCatchup("cctv1"));
        assertNull(PluginHost.decrypt(new byte[]{1, 2, 3}));

        // A hand-built channel goes through all four channel hooks; its epg id, single URL and
        // visibility must come back untouched.
        Channel ch = new Channel();
        ch.channelId = 7;
        ch.channelName = "Ch";
        ch.epgId = "ch";
        ch.urls.add(url);
        PluginHost.decorateChannel(ch);
        PluginHost.onChannelParsed(ch);
        PluginHost.onChannelLoaded(ch);
        PluginHost.applyChannelState(ch);
        assertEquals("ch", ch.epgId);
        assertEquals(1, ch.urls.size());
        assertEquals(url, ch.urls.get(0));
        assertFalse(ch.hidden);
    }

    @Test
    public void onlyTheEnabledInstalledFileIsRead() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        // Extension files live in the "plugins" folder under the app's files directory.
        File dir = new File(app.getFilesDir(), "plugins");
        dir.mkdirs();
        // Bytes that are not a dex, so any attempt to load them as an extension fails.
        byte[] junk = "not a dex".getBytes("UTF-8");
        Files.write(new File(dir, "x.plugin").toPath(), junk);
        // Installed but not enabled: nothing is read.
        assertNull(PluginHost.loadPluginBytes(app));
        // plugin_active holds the file name without ".plugin": "y" matches no file, so the result
        // is still null.
        app.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE).edit().putString("plugin_active", "y").commit();
        assertNull(PluginHost.loadPluginBytes(app));
        app.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE).edit().putString("plugin_active", "x").commit();
        // "x" matches x.plugin, so its bytes come back exactly as written.
        assertArrayEquals(junk, PluginHost.loadPluginBytes(app));
        // A file that is no extension leaves the host disabled, and the scan still finishes.
        scanLeavesHostDisabled(app);
        String url = "http://127.0.0.1:9/live.m3u8";
        // Even after a failed load, resolvePlay still passes the URL through.
        assertEquals(url, PluginHost.resolvePlay(0, "1", url, "", "", 0L, 0L).url);
    }
}
