package com.galnotor.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.tasks.CategoryRules;

import com.galnotor.live.user.LanServerState;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** App.onCreate as the manifest starts it: user.db, UI language, child-lock import. */
@RunWith(RobolectricTestRunner.class)
public class AppStartupTest {

    private static App started() throws InterruptedException {
        App app = (App) RuntimeEnvironment.getApplication();
        assertSame(app, App.instance);
        assertTrue("native init released initLatch", app.initLatch.await(30, TimeUnit.SECONDS));
        return app;
    }

    private static Set<String> rows(SQLiteDatabase db, String sql) {
        Set<String> out = new HashSet<>();
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) out.add(c.getString(0));
        }
        return out;
    }

    /** One start per JVM (App's state is process-wide), so the start's checks are in one method. */
    @Test
    @Config(qualifiers = "zh-rHK")
    public void startCreatesUserDbChoosesLanguageAndImportsChildLock() throws Exception {
        App app = started();
        File dbFile = app.getDatabasePath("user.db");
        assertTrue(dbFile.isFile());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            Set<String> tables = rows(db, "SELECT name FROM sqlite_master WHERE type='table'");
            assertTrue(tables.toString(), tables.containsAll(java.util.Arrays.asList("hidelist", "hidecat", "tvcat", "tvch")));
            assertTrue(rows(db, "SELECT name FROM pragma_table_info('tvch')").contains("ord"));
        } finally {
            db.close();
        }
        // Chinese in Hong Kong gives traditional Chinese.
        assertEquals("zh-TW", app.getSharedPreferences("ms_cfg", 0).getString("ui_lang", ""));
        assertFalse("the native stand-in gave a device id", app.deviceId.isEmpty());
        // A clean start reports nothing. The one report let through is the LAN server's failure to
        // bind port 9188 while another program on this machine holds it (its server is then down).
        File crashDir = new File(app.getFilesDir(), "crash");
        TestHost.waitFor(() -> LanServerState.getHttpPort() > 0 || crashDir.list() != null && crashDir.list().length > 0, 10000);
        File[] crashes = crashDir.listFiles();
        for (int i = 0; crashes != null && i < crashes.length; i++) {
            String log = new String(Files.readAllBytes(crashes[i].toPath()), StandardCharsets.UTF_8);
            boolean portHeldElsewhere = LanServerState.getHttpPort() == 0 && log.startsWith("lan-httpd\n")
                    && log.contains("Address already in use");
            if (!portHeldElsewhere) throw new AssertionError("crash log on a clean start: " + log);
        }

        File keep = new File(app.getFilesDir(), "childlock.keep");
        Files.write(keep.toPath(), "{\"pin\":\"abc123hash\",\"hide\":[101,202],\"cat\":[7]}"
                .getBytes(StandardCharsets.UTF_8));
        // The next start of the process finds the file left by "clear data".
        TestHost.onMain(app::startup);
        assertFalse(keep.exists());
        assertEquals("abc123hash", app.getSharedPreferences("ms_cfg", 0).getString("child_lock_pin", ""));
        assertTrue(CategoryRules.isChannelHidden(101L));
        assertTrue(CategoryRules.isChannelHidden(202L));
        assertTrue(CategoryRules.isCategoryLocked(7L));
        db = SQLiteDatabase.openDatabase(app.getDatabasePath("user.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try {
            assertEquals(new HashSet<>(java.util.Arrays.asList("101", "202")),
                    rows(db, "SELECT channel_id FROM hidelist"));
            assertEquals(new HashSet<>(java.util.Arrays.asList("7")), rows(db, "SELECT category_id FROM hidecat"));
        } finally {
            db.close();
        }
        // A malformed file is dropped without touching the stored lock.
        Files.write(keep.toPath(), "{not json".getBytes(StandardCharsets.UTF_8));
        TestHost.onMain(app::startup);
        assertFalse(keep.exists());
        assertEquals("abc123hash", app.getSharedPreferences("ms_cfg", 0).getString("child_lock_pin", ""));
    }
}
