/*
 * Drives the app upgrade end to end under Robolectric. Each test serves a temp directory over a
 * local HTTP server and builds APKs from the build's resource package. It then feeds an update
 * offer to the player and checks the screen, toasts, upgrade directory, progress level and started
 * intents. Offers arrive through the launched config.json, through settings parsed by ConfigLoader
 * and then a NoticeTask run, or through an UpgradeAction run directly with a hand-built Notice.
 * Setup resets StorageUtil's static lastOfferedVersion and currentJob, so an offer seen or a
 * download started in one test does not reach the next.
 */
package app.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.galnotor.live.App;
import com.galnotor.live.TestHost;
import com.galnotor.live.UiSettings;
import com.galnotor.live.ui.PlayerActivity;
import com.sun.net.httpserver.HttpServer;

import app.settings.NoticeTask;
import app.tasks.ConfigLoader;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The app upgrade offered by the server config: the offer rules, the download, its checks and the installer. */
@RunWith(RobolectricTestRunner.class)
public class StorageUtilTest {
    /**
     * A one-slot array lets TestHost.serve hand back the server it starts, so stop() can shut it
     * down after each test.
     */
    private final HttpServer[] server = new HttpServer[1];
    private File dir;
    private String base;
    private App app;
    private PlayerActivity pa;

    @Before
    public void serve() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        // Everything the tests serve lives here. Offers point into it by URL, and the launched app
        // reads app/ali/config.json from it.
        dir = Files.createTempDirectory("upg").toFile();
        new File(dir, "app/ali").mkdirs();
        base = TestHost.serve(dir, server);
        // Two versions are built. In the offer test, app-2.apk is not prompted for and app-3.apk
        // is, so 3 is the one above the app's own version.
        apk(dir, 3);
        apk(dir, 2);
        // config_url is the local server's base, so the launch fetches the config.json that
        // launch() writes. commit() rather than apply() makes the values visible before the
        // activity starts.
        prefs().edit().putLong("privacy_ver", 6).putString("user_area", "Beijing").putString("config_url", base).commit();
        // A fresh process: no offer seen, no download running.
        StorageUtil.lastOfferedVersion = 0;
        StorageUtil.currentJob = null;
    }

    @After
    public void stop() {
        // Stopping with a delay of 0 closes the port at once, so the next test's server does not
        // share a live one.
        server[0].stop(0);
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE);
    }

    /** The config's update offer (keys as config.json has them) for app-N.apk. */
    private JSONObject offer(long version, String url, String mirror, String sha256) throws Exception {
        File apk = new File(dir, "app-3.apk");
        return new JSONObject().put("notice_title", "Version 1.0." + version).put("notice_body", "Faster zapping")
                .put("expire_time", version).put("force_message", url).put("cancel_text", mirror)
                .put("button_text", sha256 == null ? StorageUtil.sha256(apk).toUpperCase() : sha256)
                .put("start_time", apk.length());
    }

    /**
     * The config must be on disk before the launch, because the app fetches it while starting. The
     * wait allows up to 20 s for settings to be non-null and the splash to be gone.
     */
    private void launch(JSONObject config) throws Exception {
        Files.write(new File(dir, "app/ali/config.json").toPath(), config.toString().getBytes("UTF-8"));
        pa = (PlayerActivity) TestHost.launch();
        assertTrue("config loaded", TestHost.waitFor(() -> app.settings != null && !pa.splashShowing, 20000));
    }


    /**
     * Depth-first search for a shown TextView whose text equals the given text exactly. Children
     * are tried in order, the first match wins, and null means no match in this subtree.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * Runs on the main thread over every window's root view, so buttons in dialogs are found as
     * well as those in the activity. Only the first match is clicked. When nothing matches, the
     * AssertionError carries the whole screen text to show what was there instead.
     */
    private static void click(String text) {
        TestHost.onMain(() -> {
            for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
                View b = find(root, text);
                if (b != null) {
                    b.performClick();
                    return;
                }
            }
            throw new AssertionError("no button " + text + " in " + TestHost.screenText());
        });
    }

    /**
     * Pops started intents until one has ACTION_INSTALL_PACKAGE. Intents before it are consumed,
     * and null means the queue ran dry without one. A second call therefore only sees intents
     * started after the first.
     */
    private Intent installer() {
        Intent i = shadowOf(app).getNextStartedActivity();
        while (i != null && !Intent.ACTION_INSTALL_PACKAGE.equals(i.getAction())) i = shadowOf(app).getNextStartedActivity();
        return i;
    }

    /** What the daily check does: NoticeTask on its own thread. */
    private void check() throws Exception {
        // Joining the thread makes the check complete before returning. TestHost.run(500) then
        // gives the main thread time to show any prompt the task posted before the caller reads
        // the screen.
        Thread t = new Thread(new NoticeTask(pa), "ms-upgrade-check");
        t.start();
        t.join();
        TestHost.run(500);
    }

    /**
     * An APK of this app with the given versionCode: the build's own resource package
     * (target/resources.ap_, made by aapt from the manifest) with versionCode set in its manifest.
     */
    static File apk(File dir, int versionCode) throws Exception {
        // The source path is relative, so these tests must run from the module directory where
        // target/resources.ap_ exists. Each entry is copied under a fresh ZipEntry that keeps only
        // the name, so ZipOutputStream recomputes sizes and compression. Only AndroidManifest.xml
        // has its bytes changed.
        File out = new File(dir, "app-" + versionCode + ".apk");
        try (ZipFile in = new ZipFile("target/resources.ap_");
             ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(out))) {
            for (Enumeration<? extends ZipEntry> e = in.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                byte[] data = read(in.getInputStream(entry));
                if ("AndroidManifest.xml".equals(entry.getName())) setVersionCode(data, versionCode);
                zip.putNextEntry(new ZipEntry(entry.getName()));
                zip.write(data);
                zip.closeEntry();
            }
        }
        return out;
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    /** Binary XML: the attribute whose name maps to android:versionCode (0x0101021b) gets the value. */
    private static void setVersionCode(byte[] xml, int versionCode) {
        // The binary XML format stores its integers little-endian, so every getInt and putInt
        // below reads through this order.
        ByteBuffer b = ByteBuffer.wrap(xml).order(ByteOrder.LITTLE_ENDIAN);
        int nameIndex = -1;
        // First pass: walk the chunks from offset 8, past the file header, adding each chunk's
        // size read at pos + 4. In the chunk whose type is 0x0180, the 4-byte entries after its
        // 8-byte header are searched for the versionCode id. The entry's position becomes
        // nameIndex, e.g. a 48-byte chunk holds (48 - 8) / 4 = 10 entries. The loop stops once an
        // index is found.
        for (int pos = 8; pos < xml.length && nameIndex < 0; pos += b.getInt(pos + 4)) {
            if (b.getShort(pos) != 0x0180) continue;
            for (int i = 0; i < (b.getInt(pos + 4) - 8) / 4; i++) {
                if (b.getInt(pos + 8 + 4 * i) == 0x0101021b) nameIndex = i;
            }
        }
        // Second pass: scan every 4-byte offset for a 20-byte attribute record whose name field at
        // +4 equals nameIndex and whose byte at +15 is 0x10. The int at +16 is overwritten with
        // versionCode and the method returns. The first match wins, and no match at all fails the
        // build of the APK.
        for (int pos = 0; pos + 20 <= xml.length; pos += 4) {
            if (b.getInt(pos + 4) == nameIndex && b.get(pos + 15) == 0x10) {
                b.putInt(pos + 16, versionCode);
                return;
            }
        }
        throw new AssertionError("no versionCode in the manifest");
    }

    @Test
    public void upgradeFromTheStartDownloadsAndInstalls() throws Exception {
        // Installs are allowed here, so the flow can reach the installer intent.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // A stray file placed in the upgrade directory before launch. The prompt may only appear
        // once it has been removed.
        new File(StorageUtil.upgradeDir(app), "lan.apk").createNewFile();
        // The first source fails; the mirror has the APK.
        launch(offer(3, base + "gone.apk", base + "app-3.apk", null));
        assertTrue("prompt: " + TestHost.screenText(), TestHost.waitFor(() -> TestHost.screenText().contains("Update available"), 15000));
        assertTrue(TestHost.screenText().contains("Version 1.0.3\n\nFaster zapping"));
        assertFalse("lan.apk cleaned up", new File(StorageUtil.upgradeDir(app), "lan.apk").exists());
        // The progress overlay (level 30) is up while the download runs, which can be brief here.
        AtomicInteger shown = new AtomicInteger();
        AtomicBoolean watching = new AtomicBoolean(true);
        Thread watcher = new Thread(() -> {
            while (watching.get()) shown.accumulateAndGet(StorageUtil.progressLevel, Math::max);
        });
        watcher.start();
        click("Update now");
        // Done when the install step has hidden the overlay again.
        boolean done = TestHost.waitFor(() -> shown.get() == 30 && StorageUtil.currentJob == null
                && StorageUtil.progressLevel == 0, 15000);
        // The watcher is stopped and joined before asserting, so it never outlives the test.
        watching.set(false);
        watcher.join();
        assertTrue("progress level seen " + shown.get(), done);
        Intent i = installer();
        assertNotNull("installer started", i);
        // The installer receives a content URI, not a file path. Querying it for
        // OpenableColumns.SIZE shows that the provider serves the downloaded file, whose length
        // must equal app-3.apk.
        assertEquals("content", i.getData().getScheme());
        assertEquals("application/vnd.android.package-archive", i.getType());
        try (Cursor c = app.getContentResolver().query(i.getData(), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(new File(dir, "app-3.apk").length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void offerOnlyAboveOwnVersionAndOncePerDay() throws Exception {
        // The offer equals the app's own version and must not prompt.
        launch(offer(2, base + "app-2.apk", "", null));
        check();
        assertFalse("same version: " + TestHost.screenText(), TestHost.screenText().contains("Update available"));

        // Replacing app.settings with a parsed offer lets the next check see version 3 without
        // relaunching.
        app.settings = new ConfigLoader(base + "app/ali/config.json", null).parse(offer(3, base + "app-3.apk", "", null));
        check();
        assertTrue(TestHost.screenText().contains("Update available"));
        click("Later");
        // "Later" stores today's date, and no download is left running.
        assertEquals(UiSettings.todayDateString(), prefs().getString("upgrade_check_day", ""));
        assertNull(StorageUtil.currentJob);
        // Later the same day: no prompt, even in a new process.
        StorageUtil.lastOfferedVersion = 0;
        check();
        assertFalse(TestHost.screenText().contains("Update available"));
        // The next day it is offered again.
        prefs().edit().putString("upgrade_check_day", "2000-01-01").commit();
        check();
        assertTrue(TestHost.screenText().contains("Update available"));
        click("Later");
    }

    @Test
    public void aDownloadThatFailsItsChecksIsNotInstalled() throws Exception {
        // An empty config brings no offer of its own, so only the UpgradeAction runs below show
        // anything.
        launch(new JSONObject());
        File upgrade = StorageUtil.upgradeDir(app);
        // Each case gives the APK URL, the digest put in the Notice, and the reason expected
        // inside "Update failed (...)".
        String[][] cases = {
            {base + "app-3.apk", "0000000000000000000000000000000000000000000000000000000000000000", "ver: sha256"},
            {base + "app-2.apk", "", "ver: version"},
            {base + "gone.apk", "", "net: download failed"},
        };
        for (String[] c : cases) {
            Notice n = new Notice();
            n.title = "Version 1.0.3";
            n.versionCode = 3;
            n.apkUrl = c[0];
            n.mirrorUrl = "";
            n.sha256 = c[1];
            TestHost.onMain(() -> new UpgradeAction(pa, n, true).run());
            String told = "Update failed (" + c[2] + ")";
            assertTrue(c[0], TestHost.waitFor(() -> told.equals(ShadowToast.getTextOfLatestToast()), 15000));
            // After the toast, a short run lets the failed job finish its cleanup before the
            // checks that follow.
            TestHost.run(300);
            assertNull(StorageUtil.currentJob);
            assertFalse(new File(upgrade, "update.apk").exists());
            assertNull(installer());
            assertEquals(0, StorageUtil.progressLevel);
            // A file that fails its checks goes with its parts, so the next try starts afresh.
            if (c[2].startsWith("ver")) assertFalse(new File(upgrade, "upgrade-parts").exists());
        }
    }

    @Test
    public void withoutTheRightToInstallTheUserIsToldWhy() throws Exception {
        // Without install rights, even a download with its correct digest must stop before the
        // installer.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        launch(new JSONObject());
        Notice n = new Notice();
        n.title = "Version 1.0.3";
        n.versionCode = 3;
        n.apkUrl = base + "app-3.apk";
        n.mirrorUrl = "";
        // The digest is left as sha256() returns it, without the upper-casing that offer()
        // applies.
        n.sha256 = StorageUtil.sha256(new File(dir, "app-3.apk"));
        TestHost.onMain(() -> new UpgradeAction(pa, n, true).run());
        assertTrue(TestHost.waitFor(() -> TestHost.screenText().contains("Allow app installs"), 15000));
        assertNull(installer());
    }

}
