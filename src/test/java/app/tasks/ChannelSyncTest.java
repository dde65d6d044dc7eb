/*
 * Drives the URL import end to end through PlayerActivity on a TV-sized Robolectric screen. A
 * local HTTP server serves an M3U list, a TXT list and an HTML page, and each is imported either
 * through the empty home's dialog or by an app.settings.UiTask on its own thread. Every step waits
 * for the resulting toast. It then checks the activity's group names, the channels in the
 * all-channels list, and the subscription and EPG URLs stored in "ms_cfg". Channel reads run on
 * the main thread through TestHost.onMain.
 */
package app.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import com.galnotor.live.App;
import com.galnotor.live.TestHost;
import com.galnotor.live.ui.PlayerActivity;
import com.sun.net.httpserver.HttpServer;
import com.tencent.wemeet.tv.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import model.Category;
import model.Channel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Importing playlists from URLs, from the start, as a new user does. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class ChannelSyncTest {

    static SharedPreferences cfg() {
        return App.instance.getSharedPreferences("ms_cfg", 0);
    }

    /** "name|urls|epg" of every channel the "All channels" list holds. */
    static List<String> allChannels() {
        // loadChannels(0L) gives the "All channels" list; each channel's URLs come from loadUrls
        // and are joined by commas.
        List<String> out = new ArrayList<>();
        for (Object o : ChannelCache.loadChannels(0L)) {
            Channel c = (Channel) o;
            out.add(c.channelName + "|" + String.join(",", ChannelCache.loadUrls(c.channelId)) + "|" + c.epgId);
        }
        return out;
    }

    static List<String> groupNames(PlayerActivity a) {
        List<String> out = new ArrayList<>();
        for (Category c : a.categories) out.add(c.name);
        return out;
    }

    static String toastAfter(int shownBefore) {
        // Waits up to 30 s for a toast newer than shownBefore that is not the "Downloading…"
        // progress toast. If the wait runs out, the latest toast is returned anyway and the
        // caller's equality check fails.
        TestHost.waitFor(() -> ShadowToast.shownToastCount() > shownBefore
                && !"Downloading\u2026".equals(ShadowToast.getTextOfLatestToast()), 30000);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void importUrlsFromTheStart() throws Exception {
        File dir = Files.createTempDirectory("lists").toFile();
        HttpServer[] server = new HttpServer[1];
        String base = TestHost.serve(dir, server);
        // The header names epg.xml through x-tvg-url, and each entry's tvg-id and group-title
        // become the channel's epgId and its group (News, Sport).
        Files.write(new File(dir, "list.m3u").toPath(), ("#EXTM3U x-tvg-url=\"" + base + "epg.xml\"\n"
                + "#EXTINF:-1 tvg-id=\"news1\" group-title=\"News\",News One\n" + base + "news1.m3u8\n"
                + "#EXTINF:-1 tvg-id=\"sport1\" group-title=\"Sport\",Sport One\n" + base + "sport1.m3u8\n").getBytes("UTF-8"));
        // In "Film A,url#url,filmA" the '#' separates two URLs and the third field is the EPG id,
        // giving "a.m3u8,a2.m3u8|filmA" below.
        Files.write(new File(dir, "list.txt").toPath(), ("Movies,#genre#\nFilm A," + base + "a.m3u8#" + base + "a2.m3u8,filmA\n")
                .getBytes("UTF-8"));
        Files.write(new File(dir, "page.html").toPath(), "<html><body>hello</body></html>".getBytes("UTF-8"));
        // Privacy accepted, no server; the area and EPG source are set so nothing asks a public host.
        cfg().edit().putLong("privacy_ver", 6L).putString("user_area", "test").putString("epg_sub", "darwin").commit();
        PlayerActivity activity = (PlayerActivity) TestHost.launch();

        // The empty home offers "Import from URL"; the M3U link is typed into its dialog.
        assertTrue(TestHost.waitFor(() -> TestHost.shown(R.id.empty_btn_import_url) != null, 60000));
        // Counting toasts before the click makes toastAfter ignore any shown earlier.
        int toasts = ShadowToast.shownToastCount();
        TestHost.onMain(() -> TestHost.shown(R.id.empty_btn_import_url).performClick());
        assertTrue(TestHost.waitFor(() -> TestHost.shown(R.id.input_edit) != null, 5000));
        TestHost.onMain(() -> {
            ((EditText) TestHost.shown(R.id.input_edit)).setText(base + "list.m3u");
            TestHost.shown(R.id.input_positive).performClick();
        });
        assertEquals("Imported", toastAfter(toasts));
        assertTrue(TestHost.waitFor(() -> groupNames(activity).contains("Sport"), 10000));
        // The two fixed entries come before the imported groups.
        assertEquals(java.util.Arrays.asList("All channels", "Favorites", "News", "Sport"),
                TestHost.onMain(() -> groupNames(activity)));
        assertEquals(java.util.Arrays.asList("News One|" + base + "news1.m3u8|news1", "Sport One|" + base + "sport1.m3u8|sport1"),
                TestHost.onMain(ChannelSyncTest::allChannels));
        // The subscription URL is stored under "tv_sub_urls" and the header's EPG URL under
        // "epg_plist_urls".
        assertEquals(base + "list.m3u", cfg().getString("tv_sub_urls", ""));
        assertEquals(base + "epg.xml", cfg().getString("epg_plist_urls", ""));

        // The TXT link, through the same import task: a second subscription, both lists shown.
        toasts = ShadowToast.shownToastCount();
        // The test runs the import task on a new thread and waits only for its toast.
        new Thread(new app.settings.UiTask(base + "list.txt", activity, 4, 0)).start();
        assertEquals("Imported", toastAfter(toasts));
        assertTrue(TestHost.waitFor(() -> groupNames(activity).contains("Movies"), 10000));
        assertEquals(java.util.Arrays.asList("News One|" + base + "news1.m3u8|news1", "Sport One|" + base + "sport1.m3u8|sport1",
                "Film A|" + base + "a.m3u8," + base + "a2.m3u8|filmA"), TestHost.onMain(ChannelSyncTest::allChannels));

        // A link that gives no list says so; a missing one and a non-http one fail the download.
        toasts = ShadowToast.shownToastCount();
        // The HTML page downloads but holds no channel list, so a different message is shown than
        // for a failed download.
        new Thread(new app.settings.UiTask(base + "page.html", activity, 4, 0)).start();
        assertEquals("Not a channel list (M3U / txt only)", toastAfter(toasts));
        toasts = ShadowToast.shownToastCount();
        new Thread(new app.settings.UiTask(base + "missing.m3u", activity, 4, 0)).start();
        assertEquals("Download failed", toastAfter(toasts));
        toasts = ShadowToast.shownToastCount();
        // A non-http scheme is reported the same way as a missing file.
        new Thread(new app.settings.UiTask("ftp://127.0.0.1/list.m3u", activity, 4, 0)).start();
        assertEquals("Download failed", toastAfter(toasts));
        // The failed links add nothing: the count stays at News One, Sport One and Film A.
        assertEquals(3, TestHost.onMain(() -> ChannelCache.loadChannels(0L).size()).intValue());
        server[0].stop(0);
    }
}
