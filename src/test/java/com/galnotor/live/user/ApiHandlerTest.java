package com.galnotor.live.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.galnotor.live.App;
import com.galnotor.live.TestHost;
import com.galnotor.live.ui.PlayerActivity;
import com.sun.net.httpserver.HttpServer;

import app.tasks.ChannelCache;
import app.util.AppHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiHandlerTest {
    private final HttpServer[] config = new HttpServer[1];

    @Before
    public void start() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        File dir = Files.createTempDirectory("cfg").toFile();
        new File(dir, "app/ali").mkdirs();
        Files.write(new File(dir, "app/ali/config.json").toPath(), "{}".getBytes("UTF-8"));
        String base = TestHost.serve(dir, config);
        app.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE).edit()
                .putLong("privacy_ver", 6).putString("user_area", "Beijing")
                .putString("config_url", base).commit();
    }

    @After
    public void stop() {
        if (config[0] != null) config[0].stop(0);
    }

    static String[] http(String method, String path, String type, byte[] body) throws Exception {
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

    @Test
    public void explore() throws Exception {
        PlayerActivity pa = (PlayerActivity) TestHost.launch();
        TestHost.waitFor(() -> AppHelper.emptyHomeDialog != null, 15000);
        System.out.println("[w6] dialog " + AppHelper.emptyHomeDialog + " port " + ProxyState.getHttpPort());
        System.out.println("[w6] page " + http("GET", "/", null, null)[0]);
        String list = "Ch One,http://127.0.0.1:1/one.m3u8\nCh Two,http://127.0.0.1:1/two.m3u8\n";
        String[] r = http("POST", "/api/upload", "application/x-www-form-urlencoded",
                ("text=" + java.net.URLEncoder.encode(list, "UTF-8")).getBytes("UTF-8"));
        System.out.println("[w6] upload " + r[0] + " " + r[1]);
        TestHost.waitFor(() -> AppHelper.emptyHomeDialog == null, 10000);
        System.out.println("[w6] dialog " + AppHelper.emptyHomeDialog + " size " + ChannelCache.getListSize()
                + " cur " + (pa.currentChannel == null ? null : pa.currentChannel.channelName));
        TestHost.run(3000);
        System.out.println("[w6] cur " + (pa.currentChannel == null ? null : pa.currentChannel.channelName));
    }
}
