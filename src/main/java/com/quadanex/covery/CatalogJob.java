/*
 * Runs the catalog sync as a persisted periodic job every six hours, requiring an unmetered
 * network in mode 2 and any network otherwise. schedule cancels the job in mode 0, keeps a pending
 * job whose interval and network already match unless told to replace it, and reports success as a
 * boolean. onStartJob hands the run to Catalog.start and reports completion on the main thread,
 * while onStopJob abandons the automatic run.
 */
package com.quadanex.covery;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

public final class CatalogJob extends JobService {
    static final int ID = 43010;
    static final long INTERVAL = 6 * 60 * 60 * 1000L;
    /**
     * Parameters of the job in progress; cleared by whichever of completion or stop comes first,
     * so jobFinished is never called after a stop.
     */
    private JobParameters current;

    static boolean schedule(Context context, boolean replace) {
        try {
            JobScheduler scheduler = context.getSystemService(JobScheduler.class);
            int mode = Catalog.get(context).mode();
            if (mode == 0) { scheduler.cancel(ID); return true; }
            JobInfo pending = scheduler.getPendingJob(ID);
            int network = mode == 2 ? JobInfo.NETWORK_TYPE_UNMETERED
                    : JobInfo.NETWORK_TYPE_ANY;
            if (!replace && pending != null && pending.getIntervalMillis() == INTERVAL
                    && pending.getNetworkType() == network)
                return true;
            JobInfo job = new JobInfo.Builder(ID, new ComponentName(context,
                    CatalogJob.class)).setRequiredNetworkType(network)
                    .setPeriodic(INTERVAL).setPersisted(true).build();
            return scheduler.schedule(job) == JobScheduler.RESULT_SUCCESS;
        } catch (Exception ignored) {
            return false;
        }
    }

    @Override public boolean onStartJob(JobParameters parameters) {
        current = parameters;
        // Returning false when start refuses tells the scheduler that no work is pending for this
        // run.
        return Catalog.get(this).start(false, () -> getMainExecutor().execute(() -> {
            if (current == parameters) { current = null; jobFinished(parameters, false); }
        }));
    }

    @Override public boolean onStopJob(JobParameters parameters) {
        if (current == parameters) { current = null; Catalog.get(this).stopAutomatic(); }
        // false asks the scheduler not to reschedule the stopped run beyond its periodic interval.
        return false;
    }
}
