/*
 * Sets up a playing HLS channel and checks the player's track selection, its aspect setting and
 * how it handles an unopenable address. Before each test, a temporary folder is served over local
 * HTTP and a master playlist is written there. A one-channel list pointing at that playlist is
 * imported, the launcher activity is started, and the test waits until playback is ready with two
 * audio tracks. The default ProxySelector is swapped for LoopbackOnly and restored afterwards, and
 * the file server is stopped. Choices are checked both on the activity and in the "ms_cfg"
 * preferences that PlayerActivity writes.
 */
package com.galnotor.live.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.galnotor.live.App;
import com.galnotor.live.TestHost;
import com.galnotor.live.ui.PlayerActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.ProxySelector;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.tasks.PlaylistLoader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Tracks and aspect of a playing HLS channel (a master playlist with two audio and one subtitle rendition). */
@RunWith(RobolectricTestRunner.class)
public class ChannelPlayerViewTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * A one-slot array, because TestHost.serve stores the started server in slot 0 for tearDown to
     * stop.
     */
    private final HttpServer[] server = new HttpServer[1];
    private ProxySelector savedProxy;
    private SharedPreferences cfg;
    private PlayerActivity a;

    @Before
    public void setUp() throws Exception {
        savedProxy = ProxySelector.getDefault();
        ProxySelector.setDefault(new LivePlayEngineTest.LoopbackOnly());
        File www = tmp.newFolder("www");
        String base = TestHost.serve(www, server);
        // One variant refers to audio group "aud" (English by default, plus French) and subtitle
        // group "sub" (German). This gives the two audio tracks and one subtitle track that the
        // tests expect.
        Files.write(new File(www, "hls.m3u8").toPath(), ("#EXTM3U\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",LANGUAGE=\"en\",NAME=\"English\",DEFAULT=YES,URI=\"en.m3u8\"\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",LANGUAGE=\"fr\",NAME=\"French\",URI=\"fr.m3u8\"\n"
                + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"sub\",LANGUAGE=\"de\",NAME=\"Deutsch\",URI=\"de.m3u8\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=1280x720,CODECS=\"avc1.4d401f,mp4a.40.2\",AUDIO=\"aud\",SUBTITLES=\"sub\"\n"
                + "v.m3u8\n").getBytes(StandardCharsets.UTF_8));
        cfg = RuntimeEnvironment.getApplication().getSharedPreferences("ms_cfg", Context.MODE_PRIVATE);
        // commit writes these values synchronously, before the init wait and before the launch.
        cfg.edit().putLong("privacy_ver", 6L).putString("epg_sub", "51zmt")
                .putString("epg_plist_urls", base + "epg.xml").commit();
        // Waits for the app's native init, as released through initLatch, before the import.
        App.instance.initLatch.await(20, TimeUnit.SECONDS);
        File list = new File(www, "tv.txt");
        // The "#genre#" line opens a category called News, and the next line adds the channel HLS
        // with the served playlist URL.
        Files.write(list.toPath(), ("News,#genre#\nHLS," + base + "hls.m3u8\n").getBytes(StandardCharsets.UTF_8));
        assertTrue(PlaylistLoader.importFile(list, false));
        // The cast assumes the manifest's LAUNCHER activity is PlayerActivity.
        a = (PlayerActivity) TestHost.launch();
        // Polled on the main thread while the host clock moves with real time, for up to 60 s.
        assertTrue(TestHost.waitFor(() -> a.playReady && a.audioTrackCount() == 2, 60000));
    }

    @After
    public void tearDown() {
        // Null if setUp failed before serve ran.
        if (server[0] != null) server[0].stop(0);
        ProxySelector.setDefault(savedProxy);
    }

    @Test
    public void tracksAreSelectedAndTheAudioChoiceKeptForTheNextPlay() {
        assertEquals(1, a.subtitleTrackCount());
        TestHost.onMain(() -> a.selectSubtitleTrack(0));
        assertEquals(0, a.currentSubtitleTrack());
        // The subtitle preference stores the rendition's LANGUAGE value. Turning subtitles off
        // (-1) stores "off" instead.
        assertEquals("de", cfg.getString("subtitle_pref", ""));
        TestHost.onMain(() -> a.selectSubtitleTrack(-1));
        assertEquals(-1, a.currentSubtitleTrack());
        assertEquals("off", cfg.getString("subtitle_pref", ""));

        // Track 0 is the English rendition marked DEFAULT=YES.
        assertEquals(0, a.currentAudioTrack());
        assertTrue(a.audioTrackName(1).contains("fr"));
        TestHost.onMain(() -> a.selectAudioTrack(1));
        assertEquals(1, a.currentAudioTrack());
        assertEquals("fr", cfg.getString("audio_lang", ""));

        // Played again, the stream opens on its default track and the kept language is chosen.
        TestHost.onMain(() -> a.restartPlayback(true));
        // Only passes once the kept "fr" language has been applied to the new stream.
        assertTrue(TestHost.waitFor(() -> a.playReady && a.audioTrackCount() == 2 && a.currentAudioTrack() == 1, 60000));
    }

    @Test
    public void aspectRatioFollowsTheSetting() {
        // The render view is measured in a 960x540 box. For 4:3 that gives a height of 540 and a
        // width of 540 × 4 / 3 = 720. "fill" takes the whole 960.
        assertEquals(720, measuredWidth("4:3"));
        assertEquals(960, measuredWidth("fill"));
        // 16:9 video shown as it is: the whole width.
        assertEquals(960, measuredWidth("orig"));
    }

    @Test
    public void aUrlFailedAtOnceReleasesTheEngineStillPlaying() {
        assertTrue(a.player.isPlaying());
        // A P2P address that can't be opened here: the engine of the playing channel goes with it.
        assertFalse(TestHost.onMain(() -> {
            // The play call and the isPlaying check run in one main-thread task. A false result
            // therefore means the engine was released during the play call, with no later looper
            // work involved.
            a.player.play("mshd://127.0.0.1/ch1");
            return a.player.isPlaying();
        }));
    }

    /** Width the render view takes in a 960x540 player after the aspect setting is applied. */
    private int measuredWidth(String aspect) {
        // commit makes sure the new value is stored before applySettings reads it.
        cfg.edit().putString("aspect_ratio", aspect).commit();
        TestHost.onMain(() -> a.player.applySettings());
        // Lets the looper run for 300 ms so that the applied setting reaches the render view.
        TestHost.run(300);
        return TestHost.onMain(() -> {
            View render = a.videoView.getChildAt(0);
            // Measured with exact specs, so the result depends only on the aspect handling and not
            // on the current layout.
            render.measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.EXACTLY));
            return render.getMeasuredWidth();
        });
    }
}
