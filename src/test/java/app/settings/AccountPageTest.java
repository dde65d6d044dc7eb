/*
 * Opens the settings activity on its account tab twice. The first run is in the default sign-in
 * mode, the second in device mode set through a hand-made UpdateInfo. Each run checks the message
 * for empty input, for a refused request, and in device mode for an unreachable server.
 * Device-mode requests go to a local server whose api/v1/recharge file holds a refusal body.
 * Stopping that server part-way produces the network error.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.core.AppSession;

import com.galnotor.live.App;
import com.galnotor.live.TestHost;
import com.galnotor.live.ui.SettingsActivity;
import com.sun.net.httpserver.HttpServer;
import com.tencent.wemeet.tv.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import model.UpdateInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The settings panel's account tab: sign-in and activation codes are refused with their messages. */
@RunWith(RobolectricTestRunner.class)
public class AccountPageTest {

    /**
     * The "tab" extra selects the account tab. setup() runs the full lifecycle on the main thread,
     * so the returned activity has its views laid out.
     */
    private static Activity accountTab() {
        Intent tab = new Intent(App.instance, SettingsActivity.class).putExtra("tab", "account");
        return TestHost.onMain(() -> Robolectric.buildActivity(SettingsActivity.class, tab).setup().get());
    }

    /**
     * The first text goes into the email field, which device mode also uses for the code. A null
     * second leaves the password field untouched, as device mode has no password.
     */
    private static void submit(Activity a, String first, String second) {
        TestHost.onMain(() -> {
            ((EditText) a.findViewById(R.id.sp_account_email)).setText(first);
            if (second != null) ((EditText) a.findViewById(R.id.sp_account_pwd)).setText(second);
            a.findViewById(R.id.sp_account_submit).performClick();
        });
    }

    private static boolean statusIs(Activity a, String text) {
        return text.equals(((TextView) a.findViewById(R.id.sp_account_status)).getText().toString());
    }

    @Test
    public void signInAndActivationCodeAreRefused() throws Exception {
        App app = App.instance;
        // Waits up to 30 s for app start-up before the tab reads its settings.
        assertTrue(app.initLatch.await(30, TimeUnit.SECONDS));

        // Account mode: an empty field is refused before any request; a sign-in is refused.
        Activity account = accountTab();
        // No QR sign-in is offered by the sign-in service: the QR stays hidden.
        assertEquals(View.GONE, account.findViewById(R.id.sp_account_qr).getVisibility());
        // The empty password is refused with a toast before any request is made.
        submit(account, "a@example.org", "");
        assertEquals("Enter email and password", ShadowToast.getTextOfLatestToast());
        submit(account, "a@example.org", "secret");
        assertTrue(TestHost.waitFor(() -> statusIs(account, "Sign in failed"), 10000));
        assertFalse(AppSession.isLoggedIn());

        // Device mode: the code goes to <api base>/api/v1/recharge, whose refusal is shown.
        File dir = Files.createTempDirectory("recharge").toFile();
        new File(dir, "api/v1").mkdirs();
        Files.write(new File(dir, "api/v1/recharge").toPath(),
                "{\"code\":403,\"msg\":\"Card not valid\"}".getBytes(StandardCharsets.UTF_8));
        HttpServer[] server = new HttpServer[1];
        String base = TestHost.serve(dir, server);
        try {
            UpdateInfo config = new UpdateInfo();
            config.loginMode = "device";
            // The trailing slash of base is dropped, so the path the app appends lands on the
            // served api/v1/recharge file.
            config.md5 = base.substring(0, base.length() - 1);
            app.settings = config;
            Activity device = accountTab();
            // A code of only spaces counts as empty.
            submit(device, "  ", null);
            assertEquals("Enter activation code", ShadowToast.getTextOfLatestToast());
            // A code with lower case and a space is still sent. The status then shows the body's
            // msg text.
            submit(device, "ab12 cd34", null);
            assertTrue(TestHost.waitFor(() -> statusIs(device, "Card not valid"), 10000));

            // No answer from the server: the network error text.
            server[0].stop(0);
            submit(device, "AB12CD34", null);
            assertTrue(TestHost.waitFor(() -> statusIs(device, "Network error — retry"), 20000));
        } finally {
            // Also stops the server when an assertion fails before the stop above.
            server[0].stop(0);
        }
    }
}
