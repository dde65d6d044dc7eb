/*
 * Checks two parts of AppSession under Robolectric: the channel access gate and the sign-in
 * session kept in the "ms_sess" preferences. Each test first waits up to 30 seconds on
 * App.instance.initLatch, so app start-up has finished before session state is read or changed.
 * The gate test moves through three states by changing shared statics: app.settings picks account
 * or device mode, and AppSession.authToken holds the raw sign-in answer. Both tests reset
 * authToken in finally, so the next test starts signed out even when an assertion fails.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.galnotor.live.App;
import com.galnotor.live.TestHost;
import com.galnotor.live.pcdn.Pcdn;
import com.galnotor.live.ui.SettingsActivity;
import com.tencent.wemeet.tv.R;

import java.util.concurrent.TimeUnit;

import model.Channel;
import model.UpdateInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The channel privilege gate and the stored sign-in session. Sign-in and licence stay refused. */
@RunWith(RobolectricTestRunner.class)
public class AccessGateTest {
    /**
     * 86,400,000 ms; because the 24L makes this a long, 31 * DAY_MS (2,678,400,000) stays a long
     * and does not overflow int.
     */
    private static final long DAY_MS = 24L * 3600L * 1000L;

    /** What the sign-in service answers for a signed-in member without VIP. */
    private static final String MEMBER_AUTH =
            "{\"code\":0,\"data\":{\"token\":\"t1\",\"member\":{\"level\":\"normal\",\"email\":\"a@example.org\"}}}";

    /**
     * channel(0) gets id 100 and channel(1) gets id 101; the name "Level 1" is the text the
     * privilege dialog body is checked for.
     */
    private static Channel channel(int level) {
        Channel c = new Channel();
        c.channelId = 100 + level;
        c.channelName = "Level " + level;
        c.level = level;
        return c;
    }

    @Test
    public void gateRefusesPaidChannelsWithoutSignInOrActivation() throws Exception {
        App app = App.instance;
        assertTrue(app.initLatch.await(30, TimeUnit.SECONDS));
        // The activity is built on the main thread, and checkChannelAccess is called there too,
        // because a refusal can start an activity or show a dialog.
        Activity activity = TestHost.onMain(() -> Robolectric.buildActivity(Activity.class).setup().get());
        Channel free = channel(0);
        Channel paid = channel(1);

        // Level 0 plays in either mode, signed in or not.
        assertTrue(AppSession.isChannelAllowed(free));
        assertTrue(TestHost.onMain(() -> AppSession.checkChannelAccess(activity, free)));

        // Account mode (the default) and not signed in: refused, and the account page opens.
        assertFalse(AppSession.isDeviceMode());
        assertFalse(AppSession.isLoggedIn());
        assertFalse(AppSession.isChannelAllowed(paid));
        assertFalse(TestHost.onMain(() -> AppSession.checkChannelAccess(activity, paid)));
        // This takes the one intent that the refusal started; it also empties the queue, which the
        // assertNull on device mode depends on.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("account", opened.getStringExtra("tab"));

        // Device mode, not activated (the licence stand-in never activates): refused silently.
        UpdateInfo config = new UpdateInfo();
        // A new UpdateInfo with loginMode "device", installed as app.settings, is what turns
        // isDeviceMode on.
        config.loginMode = "device";
        app.settings = config;
        assertTrue(AppSession.isDeviceMode());
        assertFalse(Pcdn.deviceActivate());
        assertTrue(AppSession.requiresActivation(paid));
        assertFalse(AppSession.requiresActivation(free));
        assertFalse(AppSession.isChannelAllowed(paid));
        assertFalse(TestHost.onMain(() -> AppSession.checkChannelAccess(activity, paid)));
        // No page is opened in device mode: the queue was emptied earlier, so any intent here
        // would come from this refusal.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(AppSession.isChannelAllowed(free));

        // Account mode, signed in without VIP: the privilege dialog, offering the account page.
        app.settings = null;
        // A signed-in answer whose member level is "normal" counts as logged in, but it must still
        // be refused level 1.
        AppSession.authToken = MEMBER_AUTH;
        try {
            assertFalse(AppSession.isChannelAllowed(paid));
            assertFalse(TestHost.onMain(() -> AppSession.checkChannelAccess(activity, paid)));
            Dialog gate = ShadowDialog.getLatestDialog();
            assertTrue(gate.isShowing());
            // The dialog shown must be the one AppSession keeps in gateDialog, so the check needs
            // both references to be the same object.
            assertEquals(gate, AppSession.gateDialog);
            assertEquals("Insufficient privilege, please activate the device",
                    ((TextView) gate.findViewById(R.id.confirm_title)).getText().toString());
            assertTrue(((TextView) gate.findViewById(R.id.confirm_body)).getText().toString().contains("Level 1"));
            assertEquals("Open account", ((TextView) gate.findViewById(R.id.confirm_positive)).getText().toString());
        } finally {
            AppSession.authToken = null;
        }
    }

    @Test
    public void storedSessionRoundTripsAndIsDroppedAfter30IdleDays() throws Exception {
        App app = App.instance;
        assertTrue(app.initLatch.await(30, TimeUnit.SECONDS));
        SharedPreferences sess = app.getSharedPreferences("ms_sess", 0);
        // The stored form must not show the token "t1" in plain text; initSession has to turn it
        // back into MEMBER_AUTH.
        String stored = AppSession.encryptAuth(MEMBER_AUTH);
        assertFalse("stored encrypted", stored.contains("t1"));
        try {
            // 31 idle days: the start drops the stored session.
            sess.edit().putString("auth", stored).putLong("last_active_ms", Pcdn.nowMs() - 31 * DAY_MS).commit();
            AppSession.initSession(app);
            assertFalse(AppSession.isLoggedIn());
            assertFalse(sess.contains("auth"));

            // 29 idle days: restored as it was stored.
            sess.edit().putString("auth", stored).putLong("last_active_ms", Pcdn.nowMs() - 29 * DAY_MS).commit();
            // At 29 idle days the session is kept, and it must decrypt to exactly the string that
            // was encrypted.
            AppSession.initSession(app);
            assertEquals(MEMBER_AUTH, AppSession.authToken);
            assertNotNull(AppSession.getMemberInfo());

            // Sign-out clears memory and store.
            AppSession.logout();
            assertFalse(AppSession.isLoggedIn());
            assertFalse(sess.contains("auth"));
            assertFalse(sess.contains("last_active_ms"));
        } finally {
            AppSession.authToken = null;
        }
    }

    @Test
    public void urlParamIsAddedBesideAParamEndingInItsName() {
        // Only a whole parameter name matches: "ui_lang" ends in "lang" but stays as it is, and
        // lang=en is added after it with "&". In the second case lang=zh is replaced in place, so
        // x=1 stays after it.
        assertEquals("http://h/list.json?ui_lang=fr&lang=en", AppSession.setUrlParam("http://h/list.json?ui_lang=fr", "lang", "en"));
        assertEquals("http://h/list.json?lang=en&x=1", AppSession.setUrlParam("http://h/list.json?lang=zh&x=1", "lang", "en"));
    }
}
