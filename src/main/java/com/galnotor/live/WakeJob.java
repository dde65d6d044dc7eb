/*
 * Job service that hands each wake job run to Wake.onJob, returns false to mark the work finished,
 * and asks for no reschedule on stop.
 */
package com.galnotor.live;

import android.app.job.JobParameters;
import android.app.job.JobService;

public final class WakeJob extends JobService {
    @Override
    public boolean onStartJob(JobParameters p) {
        Wake.onJob(this);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters p) {
        return false;
    }
}
