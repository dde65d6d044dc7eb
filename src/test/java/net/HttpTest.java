/*
 * Tests net.Http against a local server once App has initialised and Pcdn reports itself
 * available. A served temporary folder checks a successful get (status, body, Date header) and
 * download, then a 404, which comes back as is and leaves no file. The last part uses a port with
 * no listener, where every call gives -1 and no body.
 */
package net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galnotor.live.App;
import com.galnotor.live.TestHost;
import com.galnotor.live.pcdn.Pcdn;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** net.Http over the native stand-in, against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class HttpTest {

    @Test
    public void getAndDownloadFromLocalServer() throws Exception {
        App app = App.instance;
        // Http is used only after App's init latch opens; 30 s is the limit.
        assertTrue(app.initLatch.await(30, TimeUnit.SECONDS));
        assertTrue(Pcdn.available());
        File dir = Files.createTempDirectory("http").toFile();
        byte[] list = "#EXTM3U\n#EXTINF:-1,One\nhttp://127.0.0.1/one.ts\n".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(dir, "list.m3u").toPath(), list);
        HttpServer[] server = new HttpServer[1];
        String base = TestHost.serve(dir, server);
        int closedPort;
        try {
            HttpResponse r = Http.get(base + "list.m3u");
            assertEquals(200, r.statusCode);
            assertArrayEquals(list, r.body);
            // The Date header must parse to a time within 60 s of the local clock.
            assertTrue("Date header parsed", Math.abs(r.dateMillis - System.currentTimeMillis()) < 60000L);

            File dest = new File(app.getCacheDir(), "dl/sub/list.m3u");
            // download returns the HTTP status, and the file then holds exactly the served bytes.
            assertEquals(200, Http.download(base + "list.m3u", dest.getPath()));
            assertArrayEquals(list, Files.readAllBytes(dest.toPath()));

            // An error status is returned as is, and a download writes nothing for it.
            assertEquals(404, Http.get(base + "missing").statusCode);
            File none = new File(app.getCacheDir(), "dl/missing");
            assertEquals(404, Http.download(base + "missing", none.getPath()));
            // A 404 download leaves no file, and downloadSucceeded is false for it.
            assertFalse(none.exists());
            assertFalse(Http.downloadSucceeded(base + "missing", none.getPath()));
        } finally {
            // Stopped in finally, so a failed assertion still frees the server before the
            // closed-port checks.
            server[0].stop(0);
        }
        // Opens a socket on a free port and closes it at once, so the port number is known and
        // nothing listens on it for the checks below.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        // No server: every failure is -1 with no body.
        HttpResponse down = Http.get("http://127.0.0.1:" + closedPort + "/x");
        assertEquals(-1, down.statusCode);
        // A failed connection gives status -1 and a null body rather than an exception.
        assertNull(down.body);
        assertEquals(-1, Http.download("http://127.0.0.1:" + closedPort + "/x", new File(dir, "y").getPath()));
    }
}
