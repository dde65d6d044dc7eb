package app.epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.core.ConditionalRunnable;

import com.galnotor.live.App;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Channels matched to the guide (EpgCache/EpgManager) and the now/next pick. */
@RunWith(RobolectricTestRunner.class)
public class EpgCacheTest {

    @Test
    public void matchesByPrefixedIdOrNormalisedName() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        App.instance.initLatch.await();
        long now = System.currentTimeMillis() / 1000L;
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n"
                + "<channel id=\"MatchOne\"><display-name>Match-1 HD</display-name></channel>\n"
                + "<channel id=\"ms2\"><display-name>匹配卫视</display-name></channel>\n");
        x.append(EpgManagerTest.programme("MatchOne", EpgManagerTest.utc(now - 600), EpgManagerTest.utc(now + 3000), "Morning"));
        x.append(EpgManagerTest.programme("MatchOne", EpgManagerTest.utc(now + 3000), EpgManagerTest.utc(now + 6600), "Noon"));
        x.append(EpgManagerTest.programme("ms2", EpgManagerTest.utc(now - 600), EpgManagerTest.utc(now + 3000), "Evening"));
        char[] pad = new char[600];
        Arrays.fill(pad, ' ');
        x.append("<!--").append(pad).append("-->\n</tv>\n");
        File epg = new File(ctx.getCacheDir(), "epg");
        epg.mkdirs();
        Files.write(new File(epg, "sub.xml").toPath(), x.toString().getBytes("UTF-8"));
        // A fresh cache: parsed at start, nothing downloaded.
        ctx.getSharedPreferences("ms_cfg", 0).edit().putString("epg_sub", "darwin")
                .putLong("epg_sub_at", System.currentTimeMillis()).commit();
        EpgManager.startUpdate(ctx, true);
        EpgManager.updateEpg(ctx, false);

        String morning = title(now - 600, "Morning");
        String[][] cases = {
                {"EPGPW-matchone", "Other", morning},    // provider prefix, id in any case
                {"51zmt-Match-1 HD", "", morning},       // prefix, then XMLTV display name
                {"", "match-1 高清", morning},            // normalised name, quality marks kept as "hd"
                {"", "MATCH1", morning},                 // the bare name of "Match-1 HD"
                {"epg.pw-ms2", "Match 1", title(now - 600, "Evening")}, // the id wins over the name
                {"matchone", "Unknown", null},           // a tvg-id without prefix is not an XMLTV id
        };
        for (String[] c : cases) {
            LabelEntry e = EpgCache.getCurrentProgram(c[0], c[1]);
            assertEquals(c[0] + "/" + c[1], c[2], e == null ? null : e.primaryText);
        }
        assertEquals(title(now + 3000, "Noon"), EpgCache.getCurrentProgram("", "MATCH1").secondaryText);
        ArrayList<String> day = new ArrayList<>();
        for (Object p : EpgCache.getChannelPrograms("", "Match-1", null, now - 3600).programs) day.add(((Program) p).title);
        assertEquals(Arrays.asList("Morning", "Noon"), day);
    }

    /**
     * A waiter that finds the guide database (mode 1) or the XMLTV guide (mode 2) not ready, and
     * then meets the queue's lock while the guide becomes ready and its queue is drained, still
     * runs.
     */
    @Test
    public void waiterMeetingTheDrainStillRuns() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        App.instance.initLatch.await();
        File dbFile = new File(ctx.getCacheDir(), "wait.db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        db.execSQL("CREATE TABLE epg_programs (epg_id TEXT, title TEXT, start INTEGER, \"end\" INTEGER)");
        db.close();
        boolean[] ran = new boolean[2];
        Thread dbWaiter;
        synchronized (EpgCache.queueLock) {
            dbWaiter = blocked(new ConditionalRunnable(1, () -> ran[0] = true));
            synchronized (EpgCache.lock) {
                assertTrue(EpgCache.openIfValid(dbFile));
            }
            EpgCache.runPendingCallbacks();
        }
        dbWaiter.join(5000);
        assertTrue("database waiter ran", ran[0]);

        File epg = new File(ctx.getCacheDir(), "epg");
        epg.mkdirs();
        EpgManagerTest.writeAiringGuide(new File(epg, "sub.xml"), "w1", "Wait One", System.currentTimeMillis() / 1000L, "Waited");
        EpgManager.enabled = false;
        Thread guideWaiter;
        synchronized (EpgManager.lock) {
            guideWaiter = blocked(new ConditionalRunnable(2, () -> ran[1] = true));
            EpgManager.enabled = true;
            EpgManager.updateEpg(ctx, false);
        }
        guideWaiter.join(5000);
        assertTrue("guide waiter ran", ran[1]);
    }

    /** Starts r on a thread of its own and returns once that thread waits for a lock. */
    static Thread blocked(Runnable r) {
        Thread t = new Thread(r);
        t.start();
        while (t.getState() != Thread.State.BLOCKED && t.isAlive()) Thread.yield();
        return t;
    }

    @Test
    public void nowNextPicksAiringThenFollowing() {
        long t = 1710028800L;
        ArrayList<Program> list = new ArrayList<>(Arrays.asList(new Program("A", t, t + 1000),
                new Program("B", t + 1000, t + 2000), new Program("C", t + 3000, t + 4000)));
        String a = title(t, "A"), b = title(t + 1000, "B"), c = title(t + 3000, "C");
        check(EpgManager.pickProgram(t + 250, list), 25, a, b);   // airing, progress in percent
        check(EpgManager.pickProgram(t + 1000, list), 0, b, c);   // a programme ends at its stop second
        check(EpgManager.pickProgram(t - 10, list), 0, a, "");    // nothing started: the upcoming one first
        check(EpgManager.pickProgram(t + 2500, list), 100, b, c); // a gap: the one just ended
        check(EpgManager.pickProgram(t + 5000, list), 100, c, "");
        assertNull(EpgManager.pickProgram(t, new ArrayList()));
    }

    static void check(LabelEntry e, int progress, String now, String next) {
        assertEquals(now, e.primaryText);
        assertEquals(next, e.secondaryText);
        assertEquals(progress, e.progress);
    }

    static String title(long start, String title) {
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(start * 1000L)) + " " + title;
    }
}
