/*
 * Walks the local-file import from PlayerActivity's empty home. The import button opens a folder
 * list rooted in Robolectric's external storage, pick clicks rows by label prefix, and a confirm
 * dialog starts the import, whose toast importVia returns. A plain text file and an M3U in a
 * subfolder cover both outcomes. The test then checks the activity's categories, the cached
 * channel and the saved local playlist.
 */
package app.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galnotor.live.App;
import com.galnotor.live.TestHost;
import com.galnotor.live.ui.PlayerActivity;
import com.tencent.wemeet.tv.R;

import java.io.File;
import java.nio.file.Files;

import model.Category;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Importing a local playlist file from the start: browse the folders, pick the file, confirm. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class ListActionHandlerTest {

    /** Clicks the row of the shown folder list whose label starts with name. */
    static boolean pick(String name) {
        // Runs on the main thread and returns false when no list is shown or no row matches; the
        // caller's assert then fails, naming the path step.
        return TestHost.onMain(() -> {
            ViewGroup list = (ViewGroup) TestHost.shown(R.id.choice_list);
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (row instanceof TextView && ((TextView) row).getText().toString().startsWith(name)) return row.performClick();
            }
            return false;
        });
    }

    /**
     * Each argument is a row label prefix picked in turn, such as "lists/" then "mine.m3u",
     * waiting for the list to reappear before each pick.
     */
    static String importVia(String... path) {
        int before = ShadowToast.shownToastCount();
        TestHost.onMain(() -> TestHost.shown(R.id.empty_btn_import_local).performClick());
        for (String name : path) {
            assertTrue(name, TestHost.waitFor(() -> TestHost.shown(R.id.choice_list) != null, 5000) && pick(name));
        }
        assertTrue(TestHost.waitFor(() -> TestHost.shown(R.id.confirm_positive) != null, 5000));
        TestHost.onMain(() -> TestHost.shown(R.id.confirm_positive).performClick());
        // The wait is not asserted: on timeout an older toast is returned and the caller's
        // equality check fails.
        TestHost.waitFor(() -> ShadowToast.shownToastCount() > before, 20000);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void browseConfirmAndImportLocalFile() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        new File(root, "lists").mkdirs();
        Files.write(new File(root, "notes.txt").toPath(), "shopping: milk\n".getBytes("UTF-8"));
        Files.write(new File(root, "lists/mine.m3u").toPath(),
                "#EXTM3U\n#EXTINF:-1 tvg-id=\"k1\" group-title=\"Kids\",Kids One\nhttp://127.0.0.1/k1\n".getBytes("UTF-8"));
        App.instance.getSharedPreferences("ms_cfg", 0).edit().putLong("privacy_ver", 6L).putString("user_area", "test")
                .putString("epg_sub", "darwin").commit();
        PlayerActivity activity = (PlayerActivity) TestHost.launch();
        assertTrue(TestHost.waitFor(() -> TestHost.shown(R.id.empty_btn_import_local) != null, 60000));

        // notes.txt has no "name,url" line, so nothing is recognized.
        assertEquals("No channels recognized", importVia("notes.txt"));
        assertEquals("Imported", importVia("lists/", "mine.m3u"));
        // Three entries: two fixed ones come before the imported Kids group at index 2.
        assertTrue(TestHost.waitFor(() -> activity.categories.size() == 3, 10000));
        assertEquals("Kids", TestHost.onMain(() -> ((Category) activity.categories.get(2)).name));
        assertEquals("Kids One|k1", TestHost.onMain(() -> ChannelCache.getChannel(0).channelName + "|" + ChannelCache.getChannel(0).epgId));
        assertTrue(new String(Files.readAllBytes(PlaylistLoader.localPlaylistFile().toPath()), "UTF-8").contains("Kids One"));
    }
}
