package app.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.plugin.FileHashes;

import com.galnotor.live.App;
import com.galnotor.live.TestHost;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import model.Channel;
import model.UpdateInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The logo pack named by the config: fetched in chunks, checked, unpacked, and used for channels without a logo. */
@RunWith(RobolectricTestRunner.class)
public class LogoManagerTest {

    @Test
    public void packFromConfigGivesChannelLogos() throws Exception {
        App app = App.instance;
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            z.putNextEntry(new ZipEntry("match.json"));
            // match.json maps the channel name "News One" to the image entry logo/news.png.
            z.write("{\"entries\":[{\"file\":\"logo/news.png\",\"name\":\"News One\"}]}".getBytes("UTF-8"));
            z.putNextEntry(new ZipEntry("logo/news.png"));
            z.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        }
        byte[] pack = zip.toByteArray();
        // Splitting at half gives two chunks, each with its own MD5; with an odd length the second
        // chunk is one byte longer.
        int half = pack.length / 2;
        byte[] a = Arrays.copyOfRange(pack, 0, half), b = Arrays.copyOfRange(pack, half, pack.length);
        File dir = Files.createTempDirectory("logos").toFile();
        new File(dir, "parts").mkdirs();
        Files.write(new File(dir, "parts/part-0000.png").toPath(), a);
        Files.write(new File(dir, "parts/part-0001.png").toPath(), b);
        // pack_md5 and pack_size cover the whole zip, and the chunk list keeps part order;
        // base_url "parts" is relative.
        Files.write(new File(dir, "logos.json").toPath(), ("{\"pack_md5\":\"" + FileHashes.md5Hex(pack) + "\",\"pack_size\":" + pack.length
                + ",\"base_url\":\"parts\",\"chunks\":[{\"size\":" + a.length + ",\"md5\":\"" + FileHashes.md5Hex(a) + "\"},"
                + "{\"size\":" + b.length + ",\"md5\":\"" + FileHashes.md5Hex(b) + "\"}]}").getBytes("UTF-8"));
        HttpServer[] server = new HttpServer[1];
        String base = TestHost.serve(dir, server);

        // Chunk URLs are taken relative to the config server ("parts" -> <config_url>/parts/...).
        app.getSharedPreferences("ms_cfg", 0).edit().putString("config_url", base).commit();
        app.settings = new UpdateInfo();
        app.settings.tags.add(base + "logos.json");
        new AppMaintenanceTask(app, 0).run();
        String logo = LogoManager.findLogo("News One");
        assertTrue(logo, logo.startsWith("file://") && logo.endsWith("logo/news.png"));
        // A name with no match gives an empty string, not null.
        assertEquals("", LogoManager.findLogo("Other"));

        // A server channel without a logo of its own shows the pack's.
        ChannelDatabase.importChannels(app, new JSONObject("{\"channels\":[{\"id\":1,\"name\":\"News One\",\"urls\":[\"http://127.0.0.1/1\"]}]}"));
        // The imported channel has no logo field, so its logo must equal the pack's file URL found
        // above.
        assertEquals(logo, ((Channel) ChannelCache.loadChannels(0L).get(0)).logo);

        // Same pack again with the server gone: the unpacked content is kept.
        server[0].stop(0);
        // Dropping the in-memory index forces the second run to rebuild it from what was unpacked
        // on disk.
        LogoManager.index = null;
        new AppMaintenanceTask(app, 0).run();
        assertEquals(logo, LogoManager.findLogo("News One"));
    }
}
