/*
 * Opens the About screen the way the setup screen does and checks its text rows, the QR image, the
 * links its rows start and the back button. It also saves a render of the window as a PNG. Native
 * graphics mode makes Robolectric draw real pixels, and the qualifiers give a 960x540 dp landscape
 * TV screen at xhdpi.
 */
package com.galnotor.live.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnotor.live.TestHost;
import com.tencent.wemeet.tv.R;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The About screen (issue 9), opened from the setup screen: its rows, the contact QR and links (screenshot target/about.png). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class AboutActivityTest {

    /**
     * Throws ClassCastException if the id names a view that is not a TextView.
     */
    private static String text(AboutActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsItsRowsQrAndOpensLinks() throws Exception {
        SetupActivity s = TestHost.onMain(() -> Robolectric.buildActivity(SetupActivity.class).setup().get());
        TestHost.onMain(() -> s.findViewById(R.id.setup_about).performClick());
        // The click only records an intent on the shadow. The test reads that intent and builds
        // the About screen from it, so the screen gets exactly the extras the setup screen sent.
        Intent open = shadowOf(s).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), open.getComponent().getClassName());
        AboutActivity a = TestHost.onMain(() -> Robolectric.buildActivity(AboutActivity.class, open).setup().get());
        // The QR drawable is set after the screen is created, so the test waits up to 10 s for it.
        assertTrue(TestHost.waitFor(() -> ((ImageView) a.findViewById(R.id.about_qr)).getDrawable() != null, 10000));
        TestHost.onMain(() -> {
            // This text is fixed and must change with the app's version.
            assertEquals("Version 1.0.2", text(a, R.id.about_version));
            assertTrue(text(a, R.id.about_abi).startsWith("Architecture: "));
            // The hardware row depends on the environment, so only its presence is checked.
            assertTrue(text(a, R.id.about_hw).length() > 0);
            assertTrue(text(a, R.id.about_email).contains("support@mail.example"));
            assertTrue(text(a, R.id.about_telegram).contains("https://t.me/example_channel"));
            assertTrue(text(a, R.id.about_qq).contains("10000000"));
            a.findViewById(R.id.about_email).performClick();
            // Each getNextStartedActivity call consumes one recorded intent, so each click must be
            // followed by its own read, in order.
            Intent mail = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, mail.getAction());
            assertEquals("mailto:support@mail.example", mail.getDataString());
            a.findViewById(R.id.about_qr).performClick();
            // Clicking the QR image opens the same link the Telegram row shows.
            assertEquals("https://t.me/example_channel", shadowOf(a).getNextStartedActivity().getDataString());

            // The decor view draws the whole window; its size comes from the layout pass that
            // setup() ran.
            View root = a.getWindow().getDecorView();
            Bitmap bm = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bm);
            // Filling with black first keeps transparent areas black in the saved PNG.
            c.drawColor(Color.BLACK);
            root.draw(c);
            // The path is relative to the working directory, and the target folder must already
            // exist. Any write failure becomes an AssertionError.
            try (FileOutputStream o = new FileOutputStream("target/about.png")) {
                bm.compress(Bitmap.CompressFormat.PNG, 100, o);
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
            a.findViewById(R.id.about_back).performClick();
            assertTrue(a.isFinishing());
        });
    }
}
