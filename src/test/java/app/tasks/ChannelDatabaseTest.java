/*
 * Checks two ways channel data reaches ChannelCache under Robolectric. In the first, a StartupTask
 * downloads a gzip-compressed SQLite channel list from a local HTTP server named by
 * UpdateInfo.apkUrl. In the second, ChannelDatabase.importChannels, ChannelSync and PlaylistLoader
 * imports rebuild the merged work database. Both tests share App.instance and the "ms_cfg"
 * preferences, and serve a temp directory through TestHost.serve. Each later stops that server, so
 * the second half of a test can pass only from copies kept on disk.
 */
package app.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galnotor.live.App;
import com.galnotor.live.TestHost;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import model.Category;
import model.Channel;
import model.UpdateInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The channel databases: the server list in cache/channels/channels.db and the merged files/tvwork/work.db. */
@RunWith(RobolectricTestRunner.class)
public class ChannelDatabaseTest {

    /**
     * The "ms_cfg" preferences written by the code under test; the tests read back keys such as
     * "channels_ver" and "tv_work_stamp" from it.
     */
    static SharedPreferences cfg() {
        return App.instance.getSharedPreferences("ms_cfg", 0);
    }

    @Test
    public void gzipChannelDatabaseLoadsAndIsKeptPerVersion() throws Exception {
        App app = App.instance;
        cfg().edit().putString("user_area", "test").commit();
        File dir = Files.createTempDirectory("db").toFile();
        File plain = new File(dir, "plain.db");
        // A real SQLite file with the categories and channels columns the loader reads; channel 5
        // carries category_bits 2 and a single URL in the urls text column.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(plain, null);
        db.execSQL("CREATE TABLE categories (id INTEGER PRIMARY KEY, name TEXT, en_name TEXT, logo TEXT, sort INTEGER, password TEXT)");
        db.execSQL("CREATE TABLE channels (id INTEGER PRIMARY KEY, name TEXT, en_name TEXT, pinyin TEXT, channel_code INTEGER, logo TEXT,"
                + " level INTEGER, category_bits INTEGER, epg_id TEXT, region_id INTEGER, urls TEXT, sort INTEGER, password TEXT)");
        // Sort values 0 and 1 put Sports before News, the order the group assertion below expects.
        db.execSQL("INSERT INTO categories VALUES (1,'Sports','Sports','',0,''),(2,'News','News','',1,'')");
        db.execSQL("INSERT INTO channels VALUES (5,'Ball','Ball','',12,'',0,2,'b',0,'http://127.0.0.1/b',0,'')");
        db.close();
        // The database is gzip-compressed in memory and served as channels.gz, so the startup path
        // has to decompress it before opening it.
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(Files.readAllBytes(plain.toPath()));
        }
        Files.write(new File(dir, "channels.gz").toPath(), gz.toByteArray());
        // A one-element array lets TestHost.serve hand back the running server so the test can
        // stop it later.
        HttpServer[] server = new HttpServer[1];
        String base = TestHost.serve(dir, server);

        UpdateInfo update = new UpdateInfo();
        update.apkUrl = base + "channels.gz";
        // serverTime 3 acts as the list version; the assertion below expects it stored under
        // "channels_ver".
        update.serverTime = 3;
        // run() is called on the test thread, so the cache is already filled when the assertions
        // run.
        new StartupTask(update, new StartupGate(null), 1).run();
        assertTrue(ChannelCache.isLoaded());
        assertEquals(3L, cfg().getLong("channels_ver", 0));
        List<String> groups = new ArrayList<>();
        for (Object o : app.categories) groups.add(((Category) o).name);
        assertEquals(java.util.Arrays.asList("Sports", "News"), groups);
        // The categories table got its icon column: each category its own icon slot (0 is "all").
        int sports = ((Category) app.categories.get(0)).position, news = ((Category) app.categories.get(1)).position;
        // Only asks for two distinct slots above 2, not fixed numbers.
        assertTrue(sports > 2 && news > 2 && sports != news);
        Channel ball = ChannelCache.findChannel(5);
        // The single urls text value comes back as a one-element list, printed in brackets.
        assertEquals("Ball|12|b|[http://127.0.0.1/b]", ball.channelName + "|" + ball.channelCode + "|" + ball.epgId + "|" + ball.urls);

        // Same version with the server gone: the cached database is used again.
        server[0].stop(0);
        // Clearing the cache makes the second run load again; with the server stopped, it can only
        // succeed from the file kept for version 3.
        ChannelCache.clear();
        new StartupTask(update, new StartupGate(null), 1).run();
        assertTrue(ChannelCache.isLoaded());
        assertEquals("Ball", ChannelCache.getChannel(0).channelName);
    }

    @Test
    public void workDbMergesServerListWithUserRows() throws Exception {
        App app = App.instance;
        File dir = Files.createTempDirectory("lists").toFile();
        HttpServer[] server = new HttpServer[1];
        String base = TestHost.serve(dir, server);
        // TXT format: a "name,#genre#" line opens the group Subs, followed by one "name,url"
        // channel.
        Files.write(new File(dir, "sub.txt").toPath(), "Subs,#genre#\nS1,http://127.0.0.1/s1\n".getBytes("UTF-8"));
        // One category with id 1 and one channel with category_bits 2; because the join below
        // matches g.id against category_bits, channel One finds no group and shows null.
        ChannelDatabase.importChannels(app, new JSONObject("{\"categories\":[{\"id\":1,\"name\":\"A\"}],"
                + "\"channels\":[{\"id\":1,\"name\":\"One\",\"category_bits\":2,\"urls\":[\"http://127.0.0.1/1\"]}]}"));

        // A subscription and a local file: each import rebuilds work.db from channels.db plus both lists.
        assertEquals(1, ChannelSync.syncFromUrl(app, "  " + base + "sub.txt  extra words"));
        File local = new File(dir, "my.txt");
        Files.write(local.toPath(), "Mine,#genre#\nM1,http://127.0.0.1/m1,m1.epg\n".getBytes("UTF-8"));
        // The picked file is copied byte for byte to files/lanweb/tv.txt, as the next two
        // assertions check.
        assertTrue(PlaylistLoader.importFile(local, false));
        assertTrue(PlaylistLoader.localPlaylistFile().getPath().endsWith("files/lanweb/tv.txt"));
        assertEquals("Mine,#genre#\nM1,http://127.0.0.1/m1,m1.epg\n", new String(Files.readAllBytes(PlaylistLoader.localPlaylistFile().toPath()), "UTF-8"));
        Files.write(new File(dir, "empty.txt").toPath(), "just text\n".getBytes("UTF-8"));
        // A file without a single "name,url" line is rejected, and the count below shows that the
        // earlier imports stay.
        assertFalse(PlaylistLoader.importFile(new File(dir, "empty.txt"), false));
        // 2 counts the user channels S1 and M1; the server channel One is not included.
        assertEquals(2, CategoryRules.channelCount());

        List<String> rows = new ArrayList<>();
        // Opened read-only so this check leaves the file unchanged before its lastModified is
        // compared below.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(ChannelSync.workDbFile(app).getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // c.id>900000 yields 1 for user rows, and source DESC lists the server row first. Group
        // values of -100 or below print as "user", so the assertion does not depend on the exact
        // negative group ids.
        try (Cursor c = db.rawQuery("SELECT c.id>900000, c.name, c.source, c.category_bits, g.name, c.epg_id FROM channels c "
                + "LEFT JOIN categories g ON g.id=c.category_bits ORDER BY c.source DESC, c.name", null)) {
            while (c.moveToNext()) rows.add(c.getInt(0) + " " + c.getString(1) + " " + c.getInt(2) + " " + (c.getLong(3) <= -100 ? "user" : c.getLong(3)) + " " + c.getString(4) + " " + c.getString(5));
        } finally {
            db.close();
        }
        // Server rows keep source 1 and their bit mask; user rows: ids above 900000, source 0, own group ids.
        assertEquals(java.util.Arrays.asList("0 One 1 2 null ", "1 M1 0 user Mine m1.epg", "1 S1 0 user Subs "), rows);

        // Unchanged sources: update() keeps work.db; the server unreachable: the cached copy still imports.
        long stamp = ChannelSync.workDbFile(app).lastModified();
        String saved = cfg().getString("tv_work_stamp", "");
        // Waiting over a second means a rewrite would show a new lastModified even where file
        // times have one-second resolution.
        Thread.sleep(1100);
        ChannelSync.update(app);
        assertEquals(stamp, ChannelSync.workDbFile(app).lastModified());
        assertEquals(saved, cfg().getString("tv_work_stamp", ""));
        server[0].stop(0);
        // The server is down, yet sub.txt imports again from its earlier download; other.txt was
        // never fetched and gives -1.
        assertEquals(1, ChannelSync.syncFromUrl(app, base + "sub.txt"));
        assertEquals(-1, ChannelSync.syncFromUrl(app, base + "other.txt"));

        // A new server list replaces the old one in the lists, and the user rows are merged into it again.
        ChannelDatabase.importChannels(app, new JSONObject("{\"categories\":[{\"id\":1,\"name\":\"A\"}],"
                + "\"channels\":[{\"id\":1,\"name\":\"One\",\"category_bits\":2,\"urls\":[\"http://127.0.0.1/1\"]},"
                + "{\"id\":2,\"name\":\"Two\",\"category_bits\":2,\"urls\":[\"http://127.0.0.1/2\"]}]}"));
        // After the new server list, update() must rebuild work.db with both server channels and
        // both user rows.
        ChannelSync.update(app);
        List<String> names = new ArrayList<>();
        for (Object o : ChannelCache.loadChannels(0L)) names.add(((Channel) o).channelName);
        // Sorted because the test does not fix the order loadChannels returns.
        java.util.Collections.sort(names);
        assertEquals(java.util.Arrays.asList("M1", "One", "S1", "Two"), names);
    }
}
