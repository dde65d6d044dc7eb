/*
 * Checks ChannelPasswordCache against an in-memory SQLite database: reload reads category and
 * channel passwords, and getCategoryPassword consults the shared unlockUntil map of
 * elapsed-realtime deadlines keyed by password text. reload(null) is expected to clear what was
 * loaded.
 */
package app.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Channel and category passwords from the channel database, and the unlock window kept per password. */
@RunWith(RobolectricTestRunner.class)
public class ChannelPasswordCacheTest {
    @Test
    public void passwordsReloadAndUnlockExpires() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE categories(id INTEGER, sort INTEGER, password TEXT)");
        db.execSQL("CREATE TABLE channels(id INTEGER, password TEXT)");
        // Category 5's password is expected trimmed to "1234"; only spaces (6) or NULL (7) count
        // as no password.
        db.execSQL("INSERT INTO categories VALUES(5,1,' 1234 '),(6,2,'   '),(7,3,NULL)");
        // Channel 51's empty password is expected to leave no entry in channelPasswords.
        db.execSQL("INSERT INTO channels VALUES(50,'9999'),(51,'')");
        ChannelPasswordCache.reload(db);
        assertTrue(ChannelPasswordCache.hasCategoryPassword(5));
        assertFalse(ChannelPasswordCache.hasCategoryPassword(6));
        assertFalse(ChannelPasswordCache.hasCategoryPassword(7));
        assertEquals("9999", ChannelPasswordCache.channelPasswords.get(50L));
        assertFalse(ChannelPasswordCache.channelPasswords.containsKey(51L));
        assertEquals("1234", ChannelPasswordCache.getCategoryPassword(5));

        // While the deadline lies ahead, category 5 reads as unlocked (""). Once it is past, the
        // password returns and the stale entry is removed from the map.
        ChannelPasswordCache.unlockUntil.put("1234", SystemClock.elapsedRealtime() + 60_000);
        assertEquals("", ChannelPasswordCache.getCategoryPassword(5));
        ChannelPasswordCache.unlockUntil.put("1234", SystemClock.elapsedRealtime() - 1);
        assertEquals("1234", ChannelPasswordCache.getCategoryPassword(5));
        assertFalse(ChannelPasswordCache.unlockUntil.containsKey("1234"));

        ChannelPasswordCache.reload(null);
        assertFalse(ChannelPasswordCache.hasCategoryPassword(5));
    }
}
