package app.settings;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galnotor.live.App;
import com.galnotor.live.TestHost;
import com.galnotor.live.ui.PlayerActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class DrawerControllerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void explore() throws Exception {
        File dir = tmp.newFolder();
        new File(dir, "app/ali").mkdirs();
        Files.write(new File(dir, "app/ali/config.json").toPath(), "{}".getBytes());
        Files.write(new File(dir, "tv.m3u").toPath(), ("#EXTM3U\n#EXTINF:-1 group-title=\"News\",One\nhttp://127.0.0.1:1/one.ts\n"
                + "#EXTINF:-1 group-title=\"News\",Two\nhttp://127.0.0.1:1/two.ts\n#EXTINF:-1 group-title=\"Kids\",Three\nhttp://127.0.0.1:1/three.ts\n").getBytes());
        HttpServer[] h = new HttpServer[1];
        String base = TestHost.serve(dir, h);
        App.instance.initLatch.await(30, TimeUnit.SECONDS);
        SharedPreferences p = RuntimeEnvironment.getApplication().getSharedPreferences("ms_cfg", Context.MODE_PRIVATE);
        p.edit().putLong("privacy_ver", 6L).putString("ui_skin", "drawer").putString("config_url", base).commit();
        System.out.println("[x] sync " + app.tasks.ChannelSync.syncFromUrl(App.instance, base + "tv.m3u"));
        PlayerActivity a = (PlayerActivity) TestHost.launch();
        System.out.println("[x] ready " + TestHost.waitFor(() -> !a.splashShowing, 30000));
        TestHost.run(2000);
        TestHost.onMain(() -> { a.handleKeyDown(KeyEvent.KEYCODE_MENU); });
        TestHost.run(1000);
        TestHost.onMain(() -> {
            DrawerController d = a.listScreen;
            System.out.println("[x] drawer " + d + " open " + a.isDrawerOpen() + " tab " + d.activeTab + " sel " + d.selectedItem + " menu " + d.menuItems + " items " + d.listItems.size());
            print(a.getWindow().getDecorView());
        });
        h[0].stop(0);
    }

    static void print(View v) {
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) System.out.println("[screen]   " + t);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i));
        }
    }
}
