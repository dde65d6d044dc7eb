/*
 * Tests guide loading in EpgManager against a local HttpServer that TestHost.serve starts over a
 * temporary directory, under a 960x540dp landscape television configuration. The static helpers
 * build XMLTV text: utc formats epoch seconds, programme writes one element, and writeAiringGuide
 * and serveChannelWithGuide write whole fixtures that other test classes reuse. One test launches
 * the player and checks the info bar and the channel list. Another feeds three download URLs, of
 * which only the gzip file is accepted, and checks how each offset form is parsed. The last loads
 * a guide that comes only from the playlist. Each test stops its server in finally.
 */
package app.epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galnotor.live.App;
import com.galnotor.live.TestHost;
import com.galnotor.live.ui.PlayerActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** XMLTV download and parse (EpgManager), and the start showing the guide's current programme. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class EpgManagerTest {

    /**
     * Walks the tree depth first and collects the text of each TextView that isShown, so a view
     * counts only when it and all its ancestors are visible; a view's own text comes before its
     * children's.
     */
    static List<String> shownTexts(View v) {
        ArrayList<String> out = new ArrayList<>();
        if (v.isShown() && v instanceof TextView) out.add(((TextView) v).getText().toString());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            out.addAll(shownTexts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    /**
     * Formats epoch seconds as an XMLTV time in UTC; for example, 1710028800 gives "20240310000000
     * +0000". Locale.US keeps the digits ASCII.
     */
    static String utc(long sec) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(sec * 1000L)) + " +0000";
    }

    /**
     * The channel and title are put in without escaping, so callers must pass plain text with no
     * quotes, "<" or "&".
     */
    static String programme(String channel, String start, String stop, String title) {
        return "<programme start=\"" + start + "\" stop=\"" + stop + "\" channel=\"" + channel + "\"><title>"
                + title + "</title></programme>\n";
    }

    /** An XMLTV file of one channel airing title from ten minutes before now, padded past 512 bytes. */
    static void writeAiringGuide(File file, String id, String name, long now, String title) throws Exception {
        // The 600 spaces inside an XML comment push the file past the 512-byte minimum below which
        // downloads are refused.
        char[] pad = new char[600];
        Arrays.fill(pad, ' ');
        Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n"
                + "<channel id=\"" + id + "\"><display-name>" + name + "</display-name></channel>\n"
                + programme(id, utc(now - 600), utc(now + 3000), title) + "<!--" + new String(pad) + "-->\n</tv>\n").getBytes("UTF-8"));
    }

    /**
     * A local playlist (tv_sub_urls) of two channels, name and name + " Plus" (tvg-id "dbplus"),
     * whose x-tvg-url names a local XMLTV file, and a config on the same host naming a server EPG
     * database (epg_url) that holds "dbplus"; nothing else may be fetched (epg_sub = darwin).
     */
    public static void serveChannelWithGuide(File dir, HttpServer[] handle, long now, String name) throws Exception {
        // base is joined straight to file names below, as in base + "epg.xml", so it must end with
        // a slash.
        String base = TestHost.serve(dir, handle);
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n"
                + "<channel id=\"n1\"><display-name>" + name + "</display-name></channel>\n"
                + "<channel id=\"n2\"><display-name>" + name + " Plus</display-name></channel>\n");
        // For n1, Early and Before are over, Current runs from now-600 to now+3000 and After
        // follows at now+3000, so now/next is Current and then After.
        x.append(programme("n1", utc(now - 7200), utc(now - 3600), "Early"));
        x.append(programme("n1", utc(now - 3600), utc(now - 600), "Before"));
        x.append(programme("n1", utc(now - 600), utc(now + 3000), "Current"));
        x.append(programme("n1", utc(now + 3000), utc(now + 6600), "After"));
        x.append(programme("n2", utc(now - 600), utc(now + 3000), "Second"));
        x.append("</tv>\n");
        Files.write(new File(dir, "epg.xml").toPath(), x.toString().getBytes("UTF-8"));
        // A minimal HLS playlist of one 2-second segment; both channels point at it, and the
        // second adds "?2" so that their URLs differ.
        Files.write(new File(dir, "live.m3u8").toPath(), "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2,\na.ts\n".getBytes());
        Files.write(new File(dir, "list.m3u").toPath(), ("#EXTM3U x-tvg-url=\"" + base + "epg.xml\"\n"
                + "#EXTINF:-1," + name + "\n" + base + "live.m3u8\n"
                + "#EXTINF:-1 tvg-id=\"dbplus\"," + name + " Plus\n" + base + "live.m3u8?2\n").getBytes("UTF-8"));
        // The server database holds one row for "dbplus" that airs now; the channel list must show
        // it instead of the XMLTV programme "Second" for the same channel.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, "epg.db"), null);
        db.execSQL("CREATE TABLE epg_programs (epg_id TEXT, title TEXT, start INTEGER, \"end\" INTEGER)");
        db.execSQL("INSERT INTO epg_programs VALUES (?, ?, ?, ?)", new Object[] {"dbplus", "FromDb", now - 600, now + 3000});
        db.close();
        new File(dir, "app/ali").mkdirs();
        // epg_url, read relative to app/ali/config.json, names the epg.db written above.
        Files.write(new File(dir, "app/ali/config.json").toPath(), "{\"epg_url\":\"../../epg.db\",\"epg_version\":1}".getBytes());
        // commit() writes the settings synchronously, so they are on disk before TestHost.launch
        // starts the player.
        RuntimeEnvironment.getApplication().getSharedPreferences("ms_cfg", 0).edit()
                .putLong("privacy_ver", 6L).putString("config_url", base).putString("tv_sub_urls", base + "list.m3u")
                .putString("epg_sub", "darwin").putString("user_area", "test").commit();
    }

    @Test
    public void startShowsCurrentProgrammeFromPlaylistGuide() throws Exception {
        long now = System.currentTimeMillis() / 1000L;
        HttpServer[] server = new HttpServer[1];
        serveChannelWithGuide(Files.createTempDirectory("epg").toFile(), server, now, "News One");
        try {
            PlayerActivity a = (PlayerActivity) TestHost.launch();
            // Uses the default locale and time zone, the same as the HH:mm prefix the app shows.
            String hhmm = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date((now - 600) * 1000L));
            // Polls for up to 30 seconds until the info bar is visible and reads "Now: HH:mm
            // Current".
            assertTrue("info bar shows the current programme", TestHost.waitFor(() -> a.infoBar != null
                    && a.infoBar.getVisibility() == View.VISIBLE && a.infoNow.isShown()
                    && ("Now: " + hhmm + " Current").equals(a.infoNow.getText().toString()), 30000));
            assertTrue(TestHost.onMain(() -> a.infoNext.getText().toString().endsWith(" After")));
            // The channel list: the other channel's row shows its programme from the server
            // database, found by its plain tvg-id (which wins over its XMLTV name).
            TestHost.onMain(() -> a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
            assertTrue(TestHost.waitFor(() -> a.isChannelListVisible()
                    && shownTexts(a.getWindow().getDecorView()).contains(hhmm + " FromDb"), 10000));
            // epg_sub_ok records "plist", the source that loaded.
            assertEquals("plist", RuntimeEnvironment.getApplication().getSharedPreferences("ms_cfg", 0)
                    .getString("epg_sub_ok", ""));
        } finally {
            server[0].stop(0);
        }
    }

    @Test
    public void downloadParsesOffsetsAndGzipAndRefusesBadBodies() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        App.instance.initLatch.await();
        File dir = Files.createTempDirectory("xmltv").toFile();
        HttpServer[] server = new HttpServer[1];
        String base = TestHost.serve(dir, server);
        // Hour after hour from 2024-03-10 00:30 UTC, each written another way.
        String head = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"t\">\n"
                + "<channel id=\"Gz1\"><display-name>Gzip One</display-name></channel>\n";
        StringBuilder x = new StringBuilder(head);
        x.append(programme("Gz1", "20240310003000 +0000", "20240310013000 +0000", "Utc"));
        // 09:30 +0800 is 01:30 UTC, which is 5400 s after the start of the day.
        x.append(programme("Gz1", "20240310093000 +0800", "20240310103000 +0800", "Plus eight"));
        // 21:30 -0500 on the 9th is 02:30 UTC on the 10th, which is 9000 s.
        x.append(programme("Gz1", "20240309213000 -0500", "20240309223000 -0500", "Minus five"));
        // With no offset, this is expected at 12600 s (03:30 UTC), so a bare time is read as
        // +0800.
        x.append(programme("Gz1", "20240310113000", "20240310123000", "Bare"));
        // An offset with no space before it still parses: 05:30 +0100 is 04:30 UTC, which is 16200
        // s.
        x.append(programme("Gz1", "20240310053000+0100", "20240310063000+0100", "No space"));
        // This starts at the same second as "No space" and does not appear in the expected list;
        // neither do the zero-length "Empty span" and the 06:30 entry below.
        x.append(programme("Gz1", "20240310053000 +0100", "20240310063000 +0100", "Same start"));
        x.append(programme("Gz1", "20240310053000 +0000", "20240310053000 +0000", "Empty span"));
        x.append(programme("Gz1", "20240310063000 +0000", "20240310073000 +0000", "广告"));
        // Downloads under 512 bytes are refused, packed or not: noise keeps the packed file above that.
        x.append("<!-- ").append(new java.math.BigInteger(8000, new java.util.Random(1)).toString(16)).append(" -->\n</tv>\n");
        // try-with-resources closes the stream, which writes the gzip trailer before the server
        // serves the file.
        try (GZIPOutputStream gz = new GZIPOutputStream(new FileOutputStream(new File(dir, "good.xml.gz")))) {
            gz.write(x.toString().getBytes("UTF-8"));
        }
        char[] pad = new char[600];
        Arrays.fill(pad, ' ');
        // An HTML page with a tv element inside, padded past 512 bytes; its "Html" programme must
        // not appear in the guide.
        Files.write(new File(dir, "page.xml").toPath(), ("<!DOCTYPE html><html><body>" + new String(pad)
                + "<tv><channel id=\"Gz1\"><display-name>Gzip One</display-name></channel>"
                + programme("Gz1", "20240310003000 +0000", "20240310013000 +0000", "Html") + "</tv></body></html>").getBytes());
        // Valid XMLTV but under 512 bytes, so it is refused; "Short" must not appear.
        Files.write(new File(dir, "short.xml").toPath(), (head + programme("Gz1", "20240310003000 +0000",
                "20240310013000 +0000", "Short") + "</tv>").getBytes("UTF-8"));
        // The three guide URLs are separated by newlines; only good.xml.gz is expected to load.
        ctx.getSharedPreferences("ms_cfg", 0).edit().putString("epg_sub", "darwin")
                .putString("epg_plist_urls", base + "page.xml\n" + base + "short.xml\n" + base + "good.xml.gz").commit();
        try {
            EpgManager.startUpdate(ctx, true);
            assertTrue(TestHost.waitFor(() -> !EpgManager.loading, 20000));
            assertEquals("plist", ctx.getSharedPreferences("ms_cfg", 0).getString("epg_sub_ok", ""));
            long day = 1710028800L; // 2024-03-10 00:00 UTC
            List<String> got = new ArrayList<>();
            // "epgpw-gz1" finds the XMLTV id "Gz1" through the provider prefix, in any case; each
            // programme is listed as seconds after midnight UTC.
            for (Object o : EpgCache.getChannelPrograms("epgpw-gz1", "", null, day).programs) {
                Program p = (Program) o;
                got.add(p.title + "@" + (p.start - day) + "-" + (p.end - day));
            }
            assertEquals(Arrays.asList("Utc@1800-5400", "Plus eight@5400-9000", "Minus five@9000-12600",
                    "Bare@12600-16200", "No space@16200-19800"), got);
        } finally {
            server[0].stop(0);
        }
    }

    @Test
    public void playlistGuideLoadsWithNoBuiltInSource() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        App.instance.initLatch.await();
        File dir = Files.createTempDirectory("plist").toFile();
        HttpServer[] server = new HttpServer[1];
        String base = TestHost.serve(dir, server);
        writeAiringGuide(new File(dir, "epg.xml"), "p1", "Plist One", System.currentTimeMillis() / 1000L, "Listed");
        // Only the playlist's guide URL: no built-in source is selected, and no guide is fresh.
        ctx.getSharedPreferences("ms_cfg", 0).edit().remove("epg_sub").remove("epg_sub_at")
                .putString("epg_plist_urls", base + "epg.xml").commit();
        try {
            // First waits for any guide load already running, then forces a new update.
            assertTrue(TestHost.waitFor(() -> !EpgManager.loading, 20000));
            EpgManager.startUpdate(ctx, true);
            // Polls for up to 20 seconds, since the playlist guide is downloaded and parsed in the
            // background.
            assertTrue(TestHost.waitFor(() -> EpgManager.getCurrentProgramByName("Plist One") != null, 20000));
            assertTrue(EpgManager.getCurrentProgramByName("Plist One").primaryText.endsWith(" Listed"));
        } finally {
            server[0].stop(0);
        }
    }
}
