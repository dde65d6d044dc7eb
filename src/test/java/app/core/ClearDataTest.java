/*
 * Runs the "Clear data" confirmation from start to finish and checks what survives it. It first
 * sets a child-lock PIN, hides channels 11 and 12 and category 5, stores a config_url and writes a
 * file under files/lanweb. Clicking the dialog's positive button runs the wipe, which ends in
 * System.exit. NoExit turns that exit into a SecurityException, so the JVM keeps running and the
 * test can check the deleted files, the childlock.keep JSON, the stopped LanService and the
 * relaunch alarm. It then copies a fresh process by hand, closing the database and clearing the
 * caches and preferences, and runs startup to confirm that only the PIN and the hidden lists come
 * back.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import app.plugin.MainHandler;
import app.tasks.CategoryRules;
import app.util.AppHelper;

import com.galnotor.live.App;
import com.galnotor.live.TestHost;
import com.galnotor.live.user.LanService;
import com.tencent.wemeet.tv.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** "Clear data": wipes the app's data, keeps the child lock and brings it back on the next start. */
@RunWith(RobolectricTestRunner.class)
public class ClearDataTest {

    /** Stops the System.exit that ends the wipe, so the test JVM lives on. */
    private static final class NoExit extends SecurityManager {
        /**
         * Allows every permission check; without this, putting the previous security manager back
         * in finally would itself be refused by a plain SecurityManager.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }

        /**
         * An exit becomes a SecurityException thrown out of performClick, where the test catches
         * it and records that the wipe tried to end the process.
         */
        @Override
        public void checkExit(int status) {
            throw new SecurityException("exit " + status);
        }
    }

    @Test
    public void clearDataKeepsPinAndHiddenChannelsAcrossRestart() throws Exception {
        App app = App.instance;
        assertTrue(app.initLatch.await(30, TimeUnit.SECONDS));
        assertTrue(AppHelper.setChildLockPin("2468"));
        // The stored value is read back as it is, in whatever form setChildLockPin saved it, and
        // later compared with the kept copy and with the restored copy.
        String pinHash = app.getSharedPreferences("ms_cfg", 0).getString("child_lock_pin", "");
        CategoryRules.setChannelHidden(11L, true);
        CategoryRules.setChannelHidden(12L, true);
        CategoryRules.setCategoryHidden(5L, true);
        // A setting that is not part of the child lock, used to check that the restart does not
        // bring back anything beyond the lock.
        app.getSharedPreferences("ms_cfg", 0).edit().putString("config_url", "http://127.0.0.1:1/").commit();
        File other = new File(app.getFilesDir(), "lanweb/tv.txt");
        other.getParentFile().mkdirs();
        Files.write(other.toPath(), "x,http://127.0.0.1/x".getBytes(StandardCharsets.UTF_8));

        Activity activity = TestHost.onMain(() -> Robolectric.buildActivity(Activity.class).setup().get());
        // This only shows the confirmation dialog; nothing is deleted until its positive button is
        // clicked.
        TestHost.onMain(() -> MainHandler.confirmClearData(activity));
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        SecurityManager previous = System.getSecurityManager();
        // A one-element array, because the lambda can only capture effectively final locals.
        boolean[] exited = new boolean[1];
        System.setSecurityManager(new NoExit());
        try {
            TestHost.onMain(() -> {
                try {
                    confirm.findViewById(R.id.confirm_positive).performClick();
                } catch (SecurityException e) {
                    exited[0] = true;
                }
            });
        } finally {
            // The previous manager is always put back, so later tests run without the exit trap.
            System.setSecurityManager(previous);
        }
        assertTrue("the wipe ends the process", exited[0]);

        // Wiped, but the child lock is kept in files/childlock.keep.
        assertFalse(other.exists());
        assertFalse(app.getDatabasePath("user.db").exists());
        assertFalse(new File(app.getApplicationInfo().dataDir, "shared_prefs/ms_cfg.xml").exists());
        File keep = new File(app.getFilesDir(), "childlock.keep");
        JSONObject kept = new JSONObject(new String(Files.readAllBytes(keep.toPath()), StandardCharsets.UTF_8));
        assertEquals(pinHash, kept.getString("pin"));
        // The kept JSON lists the hidden channel ids in the order 11, 12 and the hidden category
        // id 5.
        assertEquals("[11,12]", kept.getJSONArray("hide").toString());
        assertEquals("[5]", kept.getJSONArray("cat").toString());
        // The LAN service is stopped and the relaunch is scheduled.
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(LanService.class.getName(), stopped.getComponent().getClassName());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class))
                .getNextScheduledAlarm();
        assertNotNull(alarm);
        // The relaunch alarm must fire within two seconds of now.
        assertTrue(alarm.getTriggerAtMs() - System.currentTimeMillis() < 2000L);
        Intent relaunch = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(),
                relaunch.getComponent());

        // The next process starts with nothing in memory: no open user.db, no cached prefs.
        synchronized (CategoryRules.lock) {
            // Closing before nulling releases user.db, so startup has to open the database file
            // again, as a new process would.
            CategoryRules.db.close();
            CategoryRules.db = null;
            CategoryRules.hiddenChannels.clear();
            CategoryRules.hiddenCategories.clear();
        }
        // ms_cfg.xml has been deleted, but this process's preferences object can still hold the
        // old values, so it is emptied as well.
        app.getSharedPreferences("ms_cfg", 0).edit().clear().commit();
        TestHost.onMain(app::startup);
        // Startup uses up childlock.keep: it deletes the file after restoring the PIN and the
        // hidden lists.
        assertFalse(keep.exists());
        assertEquals(pinHash, app.getSharedPreferences("ms_cfg", 0).getString("child_lock_pin", ""));
        assertFalse(app.getSharedPreferences("ms_cfg", 0).contains("config_url"));
        // Opened read-only, so that this check cannot change the restored database.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("user.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try {
            assertEquals(2L, android.database.DatabaseUtils.longForQuery(db,
                    "SELECT COUNT(*) FROM hidelist WHERE channel_id IN (11, 12)", null));
            assertEquals(1L, android.database.DatabaseUtils.longForQuery(db,
                    "SELECT COUNT(*) FROM hidecat WHERE category_id = 5", null));
        } finally {
            db.close();
        }
    }
}
