package app.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galnotor.live.App;
import com.galnotor.live.UiSettings;
import com.galnotor.live.plugin.PluginHost;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import model.Channel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The channel lists by group, read from work.db (server list plus the user's tv.txt). */
@RunWith(RobolectricTestRunner.class)
public class ChannelCacheTest {

    static List<String> group(long id) {
        List<String> out = new ArrayList<>();
        for (Object o : ChannelCache.loadChannels(id)) out.add(((Channel) o).channelName + ":" + ((Channel) o).channelCode);
        return out;
    }

    @Test
    public void groupsHiddenChannelsAndLookups() throws Exception {
        App app = App.instance;
        app.getSharedPreferences("ms_cfg", 0).edit().putString("user_area", "Beijing").commit();
        ChannelDatabase.importChannels(app, new JSONObject("{\"categories\":[{\"id\":1,\"name\":\"A\"},{\"id\":2,\"name\":\"B\"}],\"channels\":["
                + "{\"id\":1,\"name\":\"One\",\"channel_code\":1,\"category_bits\":2,\"area\":\"Beijing\",\"urls\":[\"http://127.0.0.1/1\"]},"
                + "{\"id\":2,\"name\":\"Two\",\"channel_code\":3,\"category_bits\":6,\"area\":\"Shanghai\",\"urls\":[\"http://127.0.0.1/2\"]},"
                + "{\"id\":3,\"name\":\"Three\",\"channel_code\":0,\"category_bits\":4,\"urls\":[\"http://127.0.0.1/3\"]}]}"));
        Files.write(PlaylistLoader.localPlaylistFile().toPath(), "Mine,#genre#\nU1,http://127.0.0.1/u1\nU2,http://127.0.0.1/u2\n".getBytes("UTF-8"));
        assertTrue(ChannelSync.refreshAll(app));
        long mine = CategoryRules.getCategories().get(0).categoryId;

        // All; a server category by its bit; the user's group; the area of the user.
        // User channels without a number get the lowest ones the server list leaves free (2, 4).
        assertEquals(java.util.Arrays.asList("One:1", "U1:2", "Two:3", "U2:4", "Three:0"), group(0L));
        assertEquals(java.util.Arrays.asList("One:1", "Two:3"), group(1L));
        assertEquals(java.util.Arrays.asList("Two:3", "Three:0"), group(2L));
        assertEquals(java.util.Arrays.asList("U1:2", "U2:4"), group(mine));
        assertEquals(java.util.Arrays.asList("One:1"), group(-97L));
        assertEquals(0, group(63L).size());

        // Favourites (an old favlist is taken over), in their own order.
        SQLiteDatabase flags = CategoryRules.getFlagDatabase();
        flags.execSQL("CREATE TABLE favlist (channel_id INTEGER, sort INTEGER)");
        flags.execSQL("INSERT INTO favlist VALUES (3,0),(1,1)");
        ChannelFlagCache.ensureSchema(flags);
        assertEquals(java.util.Arrays.asList("Three:0", "One:1"), group(-1L));

        // Lookup by number and by id on the loaded list.
        ChannelCache.reload(0L);
        assertTrue(ChannelCache.seekByChannelCode(4));
        assertEquals("U2", ChannelCache.getCurrentChannel().channelName);
        assertFalse(ChannelCache.seekByChannelCode(9));
        assertTrue(ChannelCache.seekById(2));
        assertEquals("Two", ChannelCache.getCurrentChannel().channelName);
        assertEquals("[http://127.0.0.1/3]", ChannelCache.findChannel(3).urls.toString());

        // Hidden channels leave every list; hiding the built-in list leaves the user's channels.
        CategoryRules.setChannelHidden(2, true);
        assertEquals(java.util.Arrays.asList("One:1", "U1:2", "U2:4", "Three:0"), group(0L));
        assertEquals(java.util.Arrays.asList("One:1"), group(1L));
        CategoryRules.setChannelHidden(2, false);
        UiSettings.hideBuiltin = true;
        try {
            assertEquals(java.util.Arrays.asList("U1:2", "U2:4"), group(0L));
            assertEquals(0, group(1L).size());
            assertEquals(2, ChannelCache.getChannelCount());
        } finally {
            UiSettings.hideBuiltin = false;
        }
    }

    @Test
    public void failedReadsHideNoChannelAndLoseNoFavourite() throws Exception {
        App app = App.instance;
        // The scheme filter of a plugin offering http, outside the mainland: a list without its
        // channels table hides nothing, and once the table is there the set is built from it.
        PluginHost.defaultSchemes = new java.util.HashSet<>(java.util.Arrays.asList("http"));
        GeoLocator.ensureLoaded();
        GeoLocator.countryCode = "US";
        SQLiteDatabase list = SQLiteDatabase.create(null);
        try {
            assertTrue(ChannelFilter.isChannelAllowed(5, list, "k"));
            list.execSQL("CREATE TABLE channels (id INTEGER, urls TEXT)");
            list.execSQL("INSERT INTO channels VALUES (5,'http://127.0.0.1/5'),(6,'rtsp://127.0.0.1/6')");
            assertTrue(ChannelFilter.isChannelAllowed(5, list, "k"));
            assertFalse(ChannelFilter.isChannelAllowed(6, list, "k"));
        } finally {
            list.close();
            PluginHost.defaultSchemes = null;
            GeoLocator.countryCode = "";
        }

        // user.db as a start finds it: two favourites in chflag and an old favlist row without a
        // sort, which the migration can't take over. The channel load keeps both favourites.
        CategoryRules.ensureDatabase();
        SQLiteDatabase user = CategoryRules.db;
        user.execSQL("CREATE TABLE IF NOT EXISTS chflag (id INTEGER PRIMARY KEY, fav INTEGER NOT NULL DEFAULT 0, catchup INTEGER NOT NULL DEFAULT 0,"
                + " timeshift INTEGER NOT NULL DEFAULT 0, quality INTEGER NOT NULL DEFAULT 0, fav_sort INTEGER NOT NULL DEFAULT 0)");
        user.execSQL("INSERT OR REPLACE INTO chflag (id,fav,fav_sort) VALUES (3,1,0),(1,1,1)");
        user.execSQL("CREATE TABLE favlist (channel_id INTEGER, sort INTEGER)");
        user.execSQL("INSERT INTO favlist VALUES (2,NULL)");
        CategoryRules.flagSchemaReady = false;
        try {
            assertTrue(ChannelDatabase.importChannels(app, new JSONObject("{\"channels\":["
                    + "{\"id\":1,\"name\":\"One\",\"urls\":[\"http://127.0.0.1/1\"]},{\"id\":2,\"name\":\"Two\",\"urls\":[\"http://127.0.0.1/2\"]},"
                    + "{\"id\":3,\"name\":\"Three\",\"urls\":[\"http://127.0.0.1/3\"]}]}")));
            List<Long> favs = new ArrayList<>();
            try (Cursor c = user.rawQuery("SELECT id FROM chflag WHERE fav=1 ORDER BY fav_sort", null)) {
                while (c.moveToNext()) favs.add(c.getLong(0));
            }
            assertEquals(java.util.Arrays.asList(3L, 1L), favs);
        } finally {
            user.execSQL("DROP TABLE favlist");
        }
    }
}
