package app.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.galnotor.live.App;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import model.Category;
import model.Channel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The playlist parser (TXT and M3U, the lines each skips or carries over), the storage scan and the bundled-list merge. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistLoaderTest {

    /** "group/name|url1,url2|epg|area|logo" per channel, in list order. */
    static List<String> rows(ListActionHandler r) {
        List<String> out = new ArrayList<>();
        for (Object o : (List) r.host) {
            Channel c = (Channel) o;
            String group = "?";
            for (Object k : (List) r.items) {
                if (((Category) k).categoryId == c.categoryBits) group = ((Category) k).name;
            }
            out.add(group + "/" + c.channelName + "|" + String.join(",", c.urls) + "|" + c.epgId + "|" + c.area + "|" + c.logo);
        }
        return out;
    }

    @Test
    public void txtGroupsNamesUrlsAndSkippedLines() throws Exception {
        String text = "\uFEFFNews,#genre#\n"
                + "One,http://h/1#http://h/1b,one.id\n"
                + "http://h/2,Two\n"                        // url first, name second
                + "\"Three\",http://h/3,three.id,Beijing\n" // quotes dropped; 4th field = area
                + "# a comment line\n"
                + "One,http://h/1\n"                        // same channel again: url not doubled
                + "Four http://h/4\n"                       // no comma: not a channel
                + "Sports\n"                                // a bare line is a group name
                + "Ball,http://h/5#backup\n"                // non-url part names the url before it
                + ",#genre#\n"
                + "Plain,http://h/6\n";
        ListActionHandler r = PlaylistLoader.parsePlaylistBytes(text.getBytes("UTF-8"));
        assertEquals(java.util.Arrays.asList(
                "News/One|http://h/1,http://h/1b|one.id||",
                "News/Two|http://h/2|||",
                "News/Three|http://h/3|three.id|Beijing|",
                "Sports/Ball|http://h/5$backup|||",
                "\u81ea\u5b9a\u4e49/Plain|http://h/6|||"), rows(r));
        // Single parse: categories -100, -101, ... in first-seen order; channels 900001, 900002, ...
        assertEquals(-100L, ((Category) ((List) r.items).get(0)).categoryId);
        assertEquals(-102L, ((Category) ((List) r.items).get(2)).categoryId);
        assertEquals(900005L, ((Channel) ((List) r.host).get(4)).channelId);
        assertNull(r.callback);
        // Under 4 bytes, or text without a single "name,url" line: nothing.
        assertTrue(((List) PlaylistLoader.parsePlaylistBytes("a,b".getBytes()).host).isEmpty());
        assertTrue(((List) PlaylistLoader.parsePlaylist("<html><body>hello</body></html>").host).isEmpty());
    }

    @Test
    public void m3uAttributesGroupsUserAgentAndHlsMedia() throws Exception {
        String text = "#EXTM3U x-tvg-url=\"http://e/a.xml, http://e/b.xml,http://e/a.xml\"\n"
                + "#EXTINF:-1 tvg-id=\"n1\" tvg-logo=\"http://l/n1.png\" group-title=\"News\",Channel, One\n"
                + "#EXTVLCOPT:http-user-agent=Mozilla/5.0 X\n"
                + "http://h/1\n"
                + "#EXTINF:-1 tvg-name='Two Name',Two\n"   // no group: keeps News; tvg-name when no tvg-id
                + "http://h/2\n"
                + "#EXTGRP:Sport\n"
                + "#EXTINF:-1,Three\n"
                + "not a url\n"
                + "http://h/3\n"
                + "#EXTINF:-1,Four\n"
                + "http://h/4\n";
        ListActionHandler r = PlaylistLoader.parsePlaylist(text);
        assertEquals(java.util.Arrays.asList(
                "News/One|http://h/1|User-Agent=Mozilla%2F5.0+X|n1||http://l/n1.png",
                "News/Two|http://h/2|Two Name||",
                "Sport/Three|http://h/3|||",
                "Sport/Four|http://h/4|||"), rows(r));
        assertEquals(java.util.Arrays.asList("http://e/a.xml", "http://e/b.xml"), r.callback);
        // "url-tvg" is read when x-tvg-url is absent; "#EXTINF" alone also selects M3U.
        assertEquals(java.util.Arrays.asList("http://e/c.xml"),
                PlaylistLoader.parsePlaylist("#EXTM3U url-tvg=\"http://e/c.xml\"\n#EXTINF:-1,A\nhttp://h/a\n").callback);
        assertEquals(1, ((List) PlaylistLoader.parsePlaylist("#EXTINF:-1,A\nhttp://h/a\n").host).size());
        // An HLS media or variant playlist is a stream, not a channel list.
        assertTrue(((List) PlaylistLoader.parsePlaylist("#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2,\nhttp://h/a.ts\n").host).isEmpty());
        assertTrue(((List) PlaylistLoader.parsePlaylist("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\nhttp://h/v.m3u8\n").host).isEmpty());
    }

    @Test
    public void storageScanImportsChangedTvTxtAndBundledListsMerge() throws Exception {
        App app = App.instance;
        app.getSharedPreferences("ms_cfg", 0).edit().putString("epg_sub", "darwin").commit();
        File tv = new File(Environment.getExternalStorageDirectory(), "tv.txt");
        Files.write(tv.toPath(), "Scan,#genre#\nS1,http://127.0.0.1/s1\n".getBytes("UTF-8"));
        PlaylistLoader.scanAndImport(app);
        assertEquals("Scan,#genre#\nS1,http://127.0.0.1/s1\n", new String(Files.readAllBytes(PlaylistLoader.localPlaylistFile().toPath()), "UTF-8"));
        assertEquals("S1", ((Channel) ChannelCache.loadChannels(0L).get(0)).channelName);
        // The same file is not imported again; a changed one is.
        PlaylistLoader.localPlaylistFile().delete();
        PlaylistLoader.scanAndImport(app);
        assertFalse(PlaylistLoader.localPlaylistFile().exists());
        Files.write(tv.toPath(), "Scan,#genre#\nS2,http://127.0.0.1/s2\n".getBytes("UTF-8"));
        PlaylistLoader.scanAndImport(app);
        assertEquals("S2", ((Channel) ChannelCache.loadChannels(0L).get(0)).channelName);

        // A bundled list is merged into the user lists: same group and name gain the new link,
        // the rest is added with fresh ids.
        ListActionHandler bundled = PlaylistLoader.parsePlaylist("Scan,#genre#\nS2,http://127.0.0.1/s2b\nMore,#genre#\nM1,http://127.0.0.1/m1\n");
        CategoryRules.mergeChannels((List) bundled.items, (List) bundled.host);
        List<String> rows = new ArrayList<>();
        for (Channel c : CategoryRules.getChannels()) rows.add(c.channelName + (c.channelId > 900000 ? "" : "!") + c.urls);
        assertEquals(java.util.Arrays.asList("S2[http://127.0.0.1/s2, http://127.0.0.1/s2b]", "M1[http://127.0.0.1/m1]"), rows);
        assertEquals("More", CategoryRules.getCategories().get(1).name);
        assertTrue(CategoryRules.getChannels().get(1).channelId > CategoryRules.getChannels().get(0).channelId);
    }
}
