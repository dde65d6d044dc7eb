package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.epg.EpgManagerTest;

import com.galnotor.live.TestHost;
import com.galnotor.live.ui.PlayerActivity;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The guide panel opened from the player, and catch-up / timeshift with no plugin installed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class CatchupPanelTest {

    @Test
    public void guideListsTheDayAndEndedProgrammeStaysLive() throws Exception {
        // The device's time zone puts it at midday, so the guide's rows all fall on today.
        TimeZone.setDefault(new SimpleTimeZone((int) (43_200_000L - System.currentTimeMillis() % 86_400_000L), "Midday"));
        long now = System.currentTimeMillis() / 1000L;
        HttpServer[] server = new HttpServer[1];
        EpgManagerTest.serveChannelWithGuide(Files.createTempDirectory("guide").toFile(), server, now, "News Two");
        try {
            PlayerActivity a = (PlayerActivity) TestHost.launch();
            assertTrue(TestHost.waitFor(() -> !a.splashShowing && a.nowLabel != null
                    && a.nowLabel.endsWith(" Current") && a.playingUrl != null, 30000));
            String live = TestHost.onMain(() -> a.playingUrl);

            // LEFT with dpad_lr = "seek" on a live channel opens the guide.
            key(a, null, KeyEvent.KEYCODE_DPAD_LEFT);
            assertTrue(TestHost.waitFor(() -> ShadowDialog.getLatestDialog() != null
                    && texts(ShadowDialog.getLatestDialog()).contains("Current"), 10000));
            Dialog guide = ShadowDialog.getLatestDialog();
            List<String> shown = TestHost.onMain(() -> texts(guide));
            assertTrue(shown.toString(), shown.contains("News Two · Program guide"));
            assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Before", "Current", "Live", "After")));
            assertFalse("no catch-up without a plugin", shown.contains("Catch-up"));

            // A day back, then today again.
            key(a, guide, KeyEvent.KEYCODE_DPAD_LEFT);
            assertTrue(TestHost.waitFor(() -> !texts(guide).contains("Current"), 10000));
            key(a, guide, KeyEvent.KEYCODE_DPAD_RIGHT);
            assertTrue(TestHost.waitFor(() -> texts(guide).contains("Current"), 10000));

            // Focus starts on the airing row; UP picks the ended one, ENTER chooses it.
            key(a, guide, KeyEvent.KEYCODE_DPAD_UP);
            key(a, guide, KeyEvent.KEYCODE_ENTER);
            TestHost.run(2000);
            assertFalse(TestHost.onMain(() -> a.inCatchup || a.catchupLoading));
            assertEquals(live, TestHost.onMain(() -> a.playingUrl));
            assertTrue(TestHost.onMain(guide::isShowing));
            key(a, guide, KeyEvent.KEYCODE_BACK);
            assertTrue(TestHost.waitFor(() -> !guide.isShowing(), 5000));

            // Timeshift (rewind) with no plugin: the code's message, and live goes on.
            key(a, null, KeyEvent.KEYCODE_MEDIA_REWIND);
            assertTrue(TestHost.waitFor(() -> "Timeshift not supported here".equals(ShadowToast.getTextOfLatestToast()), 10000));
            assertFalse(TestHost.onMain(() -> a.inCatchup));
            assertEquals(live, TestHost.onMain(() -> a.playingUrl));
        } finally {
            server[0].stop(0);
        }
    }

    static void key(PlayerActivity a, Dialog d, int code) {
        TestHost.onMain(() -> {
            for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                KeyEvent e = new KeyEvent(action, code);
                if (d != null) d.dispatchKeyEvent(e);
                else a.dispatchKeyEvent(e);
            }
        });
    }

    static List<String> texts(Dialog d) {
        List<String> out = new ArrayList<>();
        collect(d.getWindow().getDecorView(), out);
        return out;
    }

    static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
