package com.galnotor.live.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.galnotor.live.App;
import com.galnotor.live.TestHost;
import com.galnotor.live.ui.PlayerActivity;
import com.sun.net.httpserver.HttpServer;

import app.plugin.StorageUtil;
import app.tasks.CategoryRules;
import app.tasks.ChannelCache;
import app.util.AppHelper;
import locale.Localizer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

/** The phone assistant on 127.0.0.1:9188, as a phone's browser uses it, with the player running. */
@RunWith(RobolectricTestRunner.class)
public class ApiHandlerTest {
    /**
     * Two "name,url" lines with loopback URLs; an accepted upload must turn them into the rows "Ch
     * One" and "Ch Two".
     */
    private static final String LIST = "Ch One,http://127.0.0.1:9/one.m3u8\nCh Two,http://127.0.0.1:9/two.m3u8\n";
    private final HttpServer[] config = new HttpServer[1];
    private App app;
    private PlayerActivity pa;

    @Before
    public void start() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        File dir = Files.createTempDirectory("cfg").toFile();
        new File(dir, "app/ali").mkdirs();
        // An empty JSON object: the served config has no keys.
        Files.write(new File(dir, "app/ali/config.json").toPath(), "{}".getBytes("UTF-8"));
        String base = TestHost.serve(dir, config);
        // A cached, fresh guide keeps the guide from its internet defaults; a stored area keeps geo lookups off.
        File epg = new File(app.getCacheDir(), "epg");
        epg.mkdirs();
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n");
        while (xml.length() < 1024) xml.append("<channel id=\"x\"><display-name>x</display-name></channel>\n");
        Files.write(new File(epg, "sub.xml").toPath(), xml.append("</tv>\n").toString().getBytes("UTF-8"));
        // Everything goes into ms_cfg before launch and is committed synchronously: accepted
        // privacy version, a stored area, a guide subscription marked as fetched now, and the
        // served folder as the server address.
        prefs().edit().putLong("privacy_ver", 6).putString("user_area", "Beijing").putString("epg_sub", "epgpw")
                .putLong("epg_sub_at", System.currentTimeMillis()).putString("config_url", base).commit();
        // The server must hold the port before the player starts, because the requests below go
        // straight to 9188.
        ensureServer();
        // Runs on the main thread, so the static collections are cleared where the player's UI
        // code also runs.
        TestHost.onMain(ApiHandlerTest::freshProcess);
        pa = (PlayerActivity) TestHost.launch();
        // With no channels, the empty-home dialog shows up; 20 s is the limit.
        assertTrue("empty-home dialog", TestHost.waitFor(() -> AppHelper.emptyHomeDialog != null, 20000));
    }

    @After
    public void stop() {
        if (config[0] != null) config[0].stop(0);
    }

    /** A fresh process: no channel data (user.db of an earlier test) or empty-home dialog left. */
    private static void freshProcess() {
        // Holds CategoryRules.lock while closing the database and emptying its collections, so no
        // other holder of the lock sees a closed db with channels still loaded.
        synchronized (CategoryRules.lock) {
            if (CategoryRules.db != null) CategoryRules.db.close();
            CategoryRules.db = null;
            CategoryRules.tvLoaded = false;
            CategoryRules.tvCategories.clear();
            CategoryRules.tvChannels.clear();
            CategoryRules.channelIndex.clear();
        }
        ChannelCache.clear();
        // Clearing the dialog reference lets start() wait for a fresh dialog from the new player.
        AppHelper.emptyHomeDialog = null;
    }

    /** Frees the port for the next server (another test class or process) and leaves no channels behind. */
    @AfterClass
    public static void stopServer() throws Exception {
        freshProcess();
        // ResponseUtil keeps its server in a private static field named server, so reflection
        // reads it; a null value means no server was started.
        Field f = ResponseUtil.class.getDeclaredField("server");
        f.setAccessible(true);
        ApiHandler s = (ApiHandler) f.get(null);
        if (s != null) s.stop();
        // Resetting the port to 0 makes the next class's ensureServer loop start the server again.
        LanServerState.httpPort = 0;
    }

    /**
     * App starts the server; while another test process holds the port, App's start fails and the
     * server of this JVM is started once the port is free.
     */
    private static void ensureServer() throws Exception {
        // Deadline five minutes (300000 ms) from now.
        long end = System.currentTimeMillis() + 300000;
        // Each IOException from startServer is read as a busy port and retried every 500 ms; past
        // the deadline the test fails instead of looping.
        while (LanServerState.getHttpPort() != 9188) {
            try {
                ResponseUtil.startServer();
            } catch (IOException busy) {
                if (System.currentTimeMillis() > end) fail("port 9188 stays taken");
                TestHost.sleep(500);
            }
        }
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE);
    }

    /**
     * Returns {status as decimal text, body as UTF-8}. Output is enabled only when a body is
     * given, so GET and DELETE calls pass null. At status 400 or above the error stream is read,
     * and when it is null the body is "".
     */
    private static String[] http(String method, String path, String type, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:9188" + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            if (type != null) c.setRequestProperty("Content-Type", type);
            try (OutputStream o = c.getOutputStream()) {
                o.write(body);
            }
        }
        int status = c.getResponseCode();
        InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
        return new String[]{String.valueOf(status), out.toString("UTF-8")};
    }

    private static String[] form(String path, String body) throws Exception {
        return http("POST", path, "application/x-www-form-urlencoded", body.getBytes("UTF-8"));
    }

    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    /** The list as the page's file form sends it (multipart). */
    private static String[] uploadFile(String name, String text) throws Exception {
        // The body is one multipart part named "file" with a filename and text/plain type,
        // followed by the closing boundary with a trailing "--"; lines end in CRLF as the
        // multipart format requires.
        String b = "----w6boundary";
        String body = "--" + b + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\n"
                + "Content-Type: text/plain\r\n\r\n" + text + "\r\n--" + b + "--\r\n";
        return http("POST", "/api/upload", "multipart/form-data; boundary=" + b, body.getBytes("UTF-8"));
    }

    /**
     * Builds one text line per adapter row, on the main thread, by asking the adapter for a fresh
     * row view (null convertView); with no adapter the result is "".
     */
    private String channelRows() {
        return TestHost.onMain(() -> {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; pa.channelAdapter != null && i < pa.channelAdapter.getCount(); i++) {
                View row = pa.channelAdapter.getView(i, null, pa.channelList);
                sb.append(texts(row)).append('\n');
            }
            return sb.toString();
        });
    }

    /**
     * Depth-first walk: each TextView adds its text and a space, and children are visited in
     * order, so a row "Ch One" gives "Ch One ".
     */
    private static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append(' ');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    private static String screen() {
        return TestHost.onMain(() -> {
            StringBuilder sb = new StringBuilder();
            // WindowManagerGlobal lists the root of every window, so text inside dialogs is
            // included too.
            for (View root : WindowManagerGlobal.getInstance().getWindowViews()) sb.append(texts(root));
            return sb.toString();
        });
    }

    private String current() {
        return TestHost.onMain(() -> pa.currentChannel == null ? "" : pa.currentChannel.channelName);
    }

    private void uploadTwoChannels() throws Exception {
        String[] r = uploadFile("tv.txt", LIST);
        // The response body is the failure message, so a refused upload shows the server's reason.
        assertEquals(r[1], "200", r[0]);
        // A list that is accepted must dismiss the empty-home dialog and clear the reference (15
        // s), then show both rows (10 s).
        assertTrue("empty-home dialog closes", TestHost.waitFor(() -> AppHelper.emptyHomeDialog == null, 15000));
        assertTrue("channels on the TV: " + channelRows(), TestHost.waitFor(
                () -> channelRows().contains("Ch One") && channelRows().contains("Ch Two"), 10000));
    }

    @Test
    public void pageAndListUploadFillTheTv() throws Exception {
        String[] page = http("GET", "/", null, null);
        assertEquals("200", page[0]);
        // The page served at "/" has to mention every API route it uses.
        for (String route : new String[]{"/api/key", "/api/push", "/api/upload", "/api/apk", "/api/files", "/api/file",
                "/api/login", "/api/settings"}) {
            assertTrue(route, page[1].contains(route));
        }
        uploadTwoChannels();
        // An accepted upload is stored as lanweb/tv.txt under the app's files folder.
        assertTrue(new File(app.getFilesDir(), "lanweb/tv.txt").isFile());
    }

    @Test
    public void badRequestsGetAnErrorStatus() throws Exception {
        // Expected statuses: 404 for an unknown path, 405 for a wrong method, 400 for an empty or
        // unknown value.
        assertEquals("404", http("GET", "/nothing", null, null)[0]);
        assertEquals("405", http("GET", "/api/push", null, null)[0]);
        assertEquals("405", http("DELETE", "/", null, null)[0]);
        assertEquals("400", form("/api/push", "url=")[0]);
        assertEquals("400", form("/api/key", "key=reboot")[0]);
        assertEquals("400", form("/api/upload", "text=")[0]);
        assertEquals("400", form("/api/settings", "lang=xx")[0]);
        // A text that is no channel list leaves the local list and the empty home alone.
        assertEquals("415", form("/api/upload", "text=" + enc("hello world"))[0]);
        assertFalse(new File(app.getFilesDir(), "lanweb/tv.txt").exists());
        // An APK post with no body gets 411.
        assertEquals("411", http("POST", "/api/apk", null, null)[0]);
        // Sign-in goes to the account service, which the stand-in refuses.
        assertEquals("401", form("/api/login", "user=a&password=b")[0]);
        // The server still answers.
        assertEquals("200", http("GET", "/", null, null)[0]);
        // Since no list was accepted, the empty-home dialog is still set after all the bad
        // requests.
        assertTrue(AppHelper.emptyHomeDialog != null);
    }

    @Test
    public void keysAndPushDriveThePlayer() throws Exception {
        uploadTwoChannels();
        // Playback has started once there is a current channel and the welcome screen is gone.
        assertTrue("plays the list", TestHost.waitFor(() -> !current().isEmpty() && !pa.showingWelcome, 10000));
        String before = current();
        assertEquals("200", form("/api/key", "key=ch_up")[0]);
        assertTrue("channel up from " + before, TestHost.waitFor(() -> !current().equals(before), 5000));

        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int vol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        assertEquals("200", form("/api/key", "key=vol_down")[0]);
        // A volume already at 0 cannot drop further, so that case passes as it stands.
        assertTrue("volume down", TestHost.waitFor(() -> am.getStreamVolume(AudioManager.STREAM_MUSIC) < vol
                || vol == 0, 5000));

        String url = "http://127.0.0.1:9/pushed.m3u8";
        // Form fields are URL-encoded; the pushed title must become the current channel name and
        // the URL must become playingUrl.
        assertEquals("200", form("/api/push", "url=" + enc(url) + "&title=" + enc("From phone"))[0]);
        assertTrue("pushed link plays", TestHost.waitFor(() -> "From phone".equals(current())
                && url.equals(pa.playingUrl), 5000));
    }

    @Test
    public void settingsFromThePageShowOnTheTv() throws Exception {
        String server = prefs().getString("config_url", "");
        assertFalse(screen().matches("(?s).*[\\u4e00-\\u9fff].*"));
        // As the page's form sends it: the untouched fields come empty.
        String[] r = form("/api/settings", "lang=zh-CN&zap=&aspect=&server=&hide_builtin=");
        assertEquals(r[1], "200", r[0]);
        assertTrue("Chinese on the TV: " + screen(),
                TestHost.waitFor(() -> screen().matches("(?s).*[\\u4e00-\\u9fff].*"), 5000));
        assertEquals("zh-CN", Localizer.language);
        // An empty server field leaves config_url as it was and leaves ApiHandler.configDirty
        // false.
        assertEquals("an empty server field keeps the server", server, prefs().getString("config_url", ""));
        assertFalse(ApiHandler.configDirty);
        assertTrue(http("GET", "/api/settings", null, null)[1].contains("\"lang\":\"zh-CN\""));
        // A new server restarts the boot: the player gets the reboot intent and asks the new server for its config.
        List<String> asked = new CopyOnWriteArrayList<>();
        // A second server on a free port (0) answers every path with "{}" (2 bytes) and records
        // each path. The list is a CopyOnWriteArrayList because the handler thread adds to it
        // while the test thread reads it.
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", x -> {
            asked.add(x.getRequestURI().getPath());
            x.sendResponseHeaders(200, 2);
            x.getResponseBody().write("{}".getBytes("UTF-8"));
            x.close();
        });
        other.start();
        try {
            String address = "http://127.0.0.1:" + other.getAddress().getPort();
            // Clears the recorded starts, so only intents caused by the server change are
            // inspected.
            shadowOf(app).clearNextStartedActivities();
            assertEquals("200", form("/api/settings", "server=" + enc(address))[0]);
            assertEquals(address, prefs().getString("config_url", ""));
            Intent[] started = new Intent[1];
            assertTrue(TestHost.waitFor(() -> {
                // Drains every recorded start and keeps the last one aimed at PlayerActivity,
                // skipping intents that have no component.
                for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                    if (i.getComponent() != null && PlayerActivity.class.getName().equals(i.getComponent().getClassName())) started[0] = i;
                }
                return started[0] != null;
            }, 5000));
            Intent reboot = started[0];
            assertTrue(reboot.getBooleanExtra("reboot", false));
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, reboot.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Robolectric only records the start, so the intent is delivered to the running player
            // through instrumentation.
            TestHost.onMain(() -> ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(pa, reboot));
            // The reboot must fetch /app/ali/config.json from the new server within 20 s.
            assertTrue("asked: " + asked, TestHost.waitFor(() -> asked.contains("/app/ali/config.json"), 20000));
        } finally {
            // The extra server is stopped even when an assertion above fails.
            other.stop(0);
        }
    }

    @Test
    public void filesOnTheBox() throws Exception {
        File dir = Files.createTempDirectory("box").toFile();
        Files.write(new File(dir, "a.txt").toPath(), "hello".getBytes("UTF-8"));
        new File(dir, "sub").mkdir();
        String[] list = http("GET", "/api/files?path=" + enc(dir.getAbsolutePath()), null, null);
        assertEquals("200", list[0]);
        // The listing is JSON: "a.txt" has size 5 (the bytes of "hello"), and "sub" is marked as a
        // directory.
        assertTrue(list[1], list[1].contains("\"name\":\"a.txt\"") && list[1].contains("\"size\":5")
                && list[1].contains("\"name\":\"sub\",\"dir\":true"));
        assertEquals("hello", http("GET", "/api/file?path=" + enc(dir + "/a.txt"), null, null)[1]);
        // A missing path is 404 for a listing, and a directory is 404 for a file read.
        assertEquals("404", http("GET", "/api/files?path=" + enc(dir + "/none"), null, null)[0]);
        assertEquals("404", http("GET", "/api/file?path=" + enc(dir + "/sub"), null, null)[0]);
    }

    @Test
    public void apkFromThePhoneGoesToTheInstaller() throws Exception {
        // Lets the app request package installs; without this the installer intent's path would
        // not be taken.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // 200000 zero bytes are enough: only the stored length and the installer intent are
        // checked.
        byte[] apk = new byte[200000];
        String[] r = http("POST", "/api/apk", "application/vnd.android.package-archive", apk);
        assertEquals(r[1], "200", r[0]);
        // peek leaves the intent recorded until it is ACTION_INSTALL_PACKAGE;
        // getNextStartedActivity then takes it.
        assertTrue(TestHost.waitFor(() -> {
            Intent i = shadowOf(app).peekNextStartedActivity();
            return i != null && Intent.ACTION_INSTALL_PACKAGE.equals(i.getAction());
        }, 5000));
        Intent i = shadowOf(app).getNextStartedActivity();
        // The installer gets a content URI that can be opened, and lan.apk in the upgrade folder
        // has every byte of the upload.
        assertEquals("content", i.getData().getScheme());
        assertNotNull(app.getContentResolver().openInputStream(i.getData()));
        assertEquals(apk.length, new File(StorageUtil.upgradeDir(app), "lan.apk").length());
    }
}
