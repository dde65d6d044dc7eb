/*
 * Covers the server configuration path. The first test serves a folder with app/ali/config.json, a
 * channels.json and an epg.db, points "config_url" at it and launches PlayerActivity. It then
 * expects the categories, the channels and a cached EPG file to arrive. The second test calls
 * ConfigLoader.parse directly and checks where each JSON key lands, in UpdateInfo and, through
 * App.instance.settings, in StorageUtil.fallbackNotice. Relative paths in the config are resolved
 * against the config's own URL.
 */
package app.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import app.plugin.Notice;
import app.plugin.StorageUtil;

import com.galnotor.live.App;
import com.galnotor.live.TestHost;
import com.galnotor.live.ui.PlayerActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import model.Category;
import model.Channel;
import model.UpdateInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The server: config.json, then the channel list and the EPG database it names. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class ConfigLoaderTest {

    /**
     * Categories appear by name; channels appear as "name|code|epg|urls", with the URLs taken from
     * ChannelCache.loadUrls.
     */
    static List<String> names(ArrayList list) {
        List<String> out = new ArrayList<>();
        for (Object o : list) {
            if (o instanceof Category) out.add(((Category) o).name);
            else out.add(((Channel) o).channelName + "|" + ((Channel) o).channelCode + "|" + ((Channel) o).epgId + "|" + ChannelCache.loadUrls(((Channel) o).channelId));
        }
        return out;
    }

    @Test
    public void serverFolderLoadsCategoriesChannelsAndEpgDatabase() throws Exception {
        File dir = Files.createTempDirectory("server").toFile();
        new File(dir, "app/ali").mkdirs();
        HttpServer[] server = new HttpServer[1];
        String base = TestHost.serve(dir, server);
        // title and epg_url are "../../" paths from app/ali, so they resolve to channels.json and
        // epg.db at the served root; epg_version 2 is checked later as "epg_ver".
        Files.write(new File(dir, "app/ali/config.json").toPath(), ("{\"title\":\"../../channels.json\",\"server_time\":5,"
                + "\"epg_url\":\"../../epg.db\",\"epg_version\":2}").getBytes("UTF-8"));
        // Category ids 1 and 2 with channel bits 2 and 4. The test below expects loadChannels(2L)
        // to return only the bits-4 channel, which fits id n using bit 1<<n.
        Files.write(new File(dir, "channels.json").toPath(), ("{\"categories\":[{\"id\":1,\"name\":\"Central\"},{\"id\":2,\"name\":\"Local\"}],"
                + "\"channels\":[{\"id\":11,\"name\":\"C One\",\"channel_code\":1,\"category_bits\":2,\"epg_id\":\"c1\",\"urls\":[\"" + base + "c1.m3u8\"]},"
                + "{\"id\":12,\"name\":\"L One\",\"channel_code\":7,\"category_bits\":4,\"urls\":[\"" + base + "l1.m3u8\"]}]}").getBytes("UTF-8"));
        // A minimal EPG database; the check below only asks that the cached copy is at least 512
        // bytes.
        SQLiteDatabase epg = SQLiteDatabase.openOrCreateDatabase(new File(dir, "epg.db"), null);
        epg.execSQL("CREATE TABLE t (a TEXT)");
        epg.close();
        App.instance.getSharedPreferences("ms_cfg", 0).edit().putLong("privacy_ver", 6L).putString("user_area", "test")
                .putString("epg_sub", "darwin").putString("config_url", base).commit();

        PlayerActivity activity = (PlayerActivity) TestHost.launch();
        assertTrue(TestHost.waitFor(() -> activity.categories.size() == 4, 60000));
        assertEquals(java.util.Arrays.asList("All channels", "Favorites", "Central", "Local"),
                TestHost.onMain(() -> names(activity.categories)));
        // L One has no epg_id, so its EPG field prints empty.
        assertEquals(java.util.Arrays.asList("C One|1|c1|[" + base + "c1.m3u8]", "L One|7||[" + base + "l1.m3u8]"),
                TestHost.onMain(() -> names(ChannelCache.loadChannels(0L))));
        assertEquals(java.util.Arrays.asList("L One|7||[" + base + "l1.m3u8]"), TestHost.onMain(() -> names(ChannelCache.loadChannels(2L))));
        assertTrue(TestHost.waitFor(() -> App.instance.getSharedPreferences("ms_cfg", 0).getLong("epg_ver", 0) == 2L, 10000));
        assertTrue(new File(App.instance.getCacheDir(), "epg/epg.db").length() >= 512);
        server[0].stop(0);
    }

    @Test
    public void configKeysReachTheirReaders() throws Exception {
        // Port 1 serves nothing here; the URL is only the base for resolving the relative paths
        // parse meets.
        ConfigLoader loader = new ConfigLoader("http://127.0.0.1:1/app/ali/config.json", null);
        // Each key is given a distinct value so the checks below can show which field, here or in
        // the fallback notice, it ends up in.
        UpdateInfo u = loader.parse(new JSONObject("{\"apk_url\":\"/db/ch.gz\",\"title\":\"https://h/list.json\","
                + "\"tags\":[\" logos.json \",\"\"],\"regions\":[\"cn\"],\"md5\":\"http://api\",\"login_mode\":\"device\","
                + "\"version_name\":\"2.0\",\"changelog\":\"fixes\",\"timestamp\":30,\"backup_url\":\"http://h/a.apk\","
                + "\"signature\":\"ABCD\",\"end_time\":1234,\"notice_title\":\"T\",\"expire_time\":31,\"force_message\":\"http://h/b.apk\","
                + "\"cancel_text\":\"http://m/b.apk\",\"button_text\":\"EF\",\"start_time\":99,\"announcement\":\"hi\",\"notice_version\":4}"));
        // Relative URLs are taken against the config's own address; blank array entries are dropped.
        assertEquals("http://127.0.0.1:1/db/ch.gz", u.apkUrl);
        assertEquals("https://h/list.json", u.title);
        // " logos.json " is trimmed and resolved against .../app/ali/; the empty entry is dropped.
        assertEquals(java.util.Arrays.asList("http://127.0.0.1:1/app/ali/logos.json"), u.tags);
        assertEquals("http://api|device|[cn]|hi|4", u.md5 + "|" + u.loginMode + "|" + u.regions + "|" + u.announcement + "|" + u.noticeVersion);
        assertEquals("T|31|http://h/b.apk|http://m/b.apk|EF|99",
                u.noticeTitle + "|" + u.expireTime + "|" + u.forceMessage + "|" + u.cancelText + "|" + u.buttonText + "|" + u.startTime);
        App.instance.settings = u;
        // fallbackNotice reads App.instance.settings. The expected line maps version_name,
        // changelog, timestamp, backup_url, signature and end_time onto the notice, with the
        // signature lower-cased (ABCD to abcd).
        Notice n = StorageUtil.fallbackNotice();
        assertEquals("2.0|fixes|30|http://h/a.apk|abcd|1234",
                n.title + "|" + n.message + "|" + n.versionCode + "|" + n.apkUrl + "|" + n.sha256 + "|" + n.apkSize);
    }
}
