/*
 * Finds the pending wake job that the app's start scheduled and checks that it is persisted and
 * needs any network. It then runs the job's service by hand, first with auto start off and then
 * with it on. With auto start off, a run starts no activity and leaves a job pending. With auto
 * start on, a run starts PlayerActivity in a new task and re-arms the job with a longer minimum
 * latency.
 */
package com.galnotor.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;

import com.galnotor.live.ui.PlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

/** The persisted wake job: armed by the start, and its run starts the player when auto start is on. */
@RunWith(RobolectricTestRunner.class)
public class WakeJobTest {

    /**
     * Matches on the target service's class name, so it finds the job whatever its id is. Returns
     * null when nothing is pending for WakeJob.
     */
    private static JobInfo wakeJob(App app) {
        for (JobInfo j : app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            if (WakeJob.class.getName().equals(j.getService().getClassName())) return j;
        }
        return null;
    }

    @Test
    public void startSchedulesJobAndItsRunStartsPlayer() throws Exception {
        // App.instance is set by the Application Robolectric creates from the manifest, so the
        // start has already run by this point.
        App app = App.instance;
        JobInfo job = wakeJob(app);
        assertNotNull("wake job scheduled by the start", job);
        assertTrue(job.isPersisted());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
        ShadowApplication shadowApp = shadowOf(app);
        // The service is created on the main looper's thread, because that looper runs on its own
        // thread here.
        WakeJob service = TestHost.onMain(() -> Robolectric.setupService(WakeJob.class));

        // Auto start off: the run only re-arms.
        TestHost.onMain(() -> service.onStartJob(null));
        // Gives any posted work 300 ms of real and host time, so that a missing activity start is
        // a real absence and not just a late one.
        TestHost.run(300);
        assertNull(shadowApp.getNextStartedActivity());
        assertNotNull(wakeJob(app));

        // Auto start on (the drawer's "start on boot" row), within the boot window.
        app.getSharedPreferences("ms_cfg", 0).edit().putBoolean("app_start", true).commit();
        TestHost.onMain(() -> service.onStartJob(null));
        // peekNextStartedActivity leaves the intent in place, so getNextStartedActivity on the
        // next line still returns it.
        assertTrue(TestHost.waitFor(() -> shadowApp.peekNextStartedActivity() != null, 5000));
        Intent started = shadowApp.getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        JobInfo rearmed = wakeJob(app);
        assertNotNull(rearmed);
        // The latency comparison tells the re-armed job apart from the one the start scheduled.
        assertTrue(rearmed.getMinLatencyMillis() > job.getMinLatencyMillis());
    }
}
