/*
 * Checks extension installs that start from ExtensionInstaller, which PluginInstaller downloads
 * and installs in the background. A body whose SHA-256 matches is saved as <id>.plugin, is listed
 * by plugins() and is announced with an "Installed" toast. A body that does not match is reported
 * as "Download failed" and leaves neither <id>.plugin nor <id>.tmp. Between the two installs the
 * test waits for PluginInstaller.busy and StorageUtil.progressLevel to go idle, so the second
 * install does not overlap the first.
 */
package app.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.galnotor.live.App;
import com.galnotor.live.TestHost;
import com.sun.net.httpserver.HttpServer;

import app.tasks.ExtensionInstaller;
import model.PluginEntry;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Extensions: queued by ExtensionInstaller, installed by PluginInstaller on the "ms-ext-rt" thread. */
@RunWith(RobolectricTestRunner.class)
public class PluginInstallerTest {

    @Test
    public void queuedExtensionIsInstalledOnlyWhenItsHashMatches() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        HttpServer[] server = new HttpServer[1];
        File dir = Files.createTempDirectory("ext").toFile();
        byte[] body = "extension body".getBytes("UTF-8");
        Files.write(new File(dir, "x.bin").toPath(), body);
        String base = TestHost.serve(dir, server);
        try {
            // These preferences are set before launch so the activity starts with them already
            // stored.
            app.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE).edit().putLong("privacy_ver", 6)
                    .putString("user_area", "Beijing").commit();
            Activity pa = TestHost.launch();
            // The hash is taken from the served file itself, so the first install must match.
            String sha = StorageUtil.sha256(new File(dir, "x.bin"));
            // run() is called on the main thread and returns before the install finishes; the
            // result is known only from the toast.
            TestHost.onMain(() -> new ExtensionInstaller(pa, new PluginEntry("x", "Ext X", base + "x.bin", sha)).run());
            assertTrue(TestHost.waitFor(() -> "Ext X \u00b7 Installed".equals(ShadowToast.getTextOfLatestToast()), 10000));
            // The installed file is named after the entry's id, "x", with the ".plugin" suffix.
            File installed = new File(PluginInstaller.pluginDir(app), "x.plugin");
            assertArrayEquals(body, Files.readAllBytes(installed.toPath()));
            assertEquals(1, PluginInstaller.plugins().size());
            assertEquals("Ext X", PluginInstaller.label(pa, PluginInstaller.plugins().get(0)));
            assertTrue(TestHost.waitFor(() -> !PluginInstaller.busy && StorageUtil.progressLevel == 0, 5000));

            // A body that does not match its SHA-256 is not installed.
            TestHost.onMain(() -> new ExtensionInstaller(pa, new PluginEntry("y", "Ext Y", base + "x.bin",
                    "0000000000000000000000000000000000000000000000000000000000000000")).run());
            assertTrue(TestHost.waitFor(() -> "Download failed".equals(ShadowToast.getTextOfLatestToast()), 10000));
            assertFalse(new File(PluginInstaller.pluginDir(app), "y.plugin").exists());
            assertFalse(new File(PluginInstaller.pluginDir(app), "y.tmp").exists());
            // The failed install must not change the installed list, which still holds only "x".
            assertEquals(1, PluginInstaller.plugins().size());
            assertTrue(TestHost.waitFor(() -> !PluginInstaller.busy && StorageUtil.progressLevel == 0, 5000));
        } finally {
            server[0].stop(0);
        }
    }
}
