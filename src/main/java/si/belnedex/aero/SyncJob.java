/*
 * Schedules background syncs through JobScheduler when a pairing is stored. Job 401 repeats every
 * 15 minutes across reboots, and job 403 runs once about a second later. Both need a network, and
 * onStartJob syncs on its own thread.
 */
package si.belnedex.aero;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

public final class SyncJob extends JobService {
    public static void schedule(Context context) {
        if (AlarmStore.prefs(context).getString("pairing", "").isEmpty()) return;
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // A pending job is kept, since scheduling the same id again would replace it and restart
        // its timing.
        if (scheduler.getPendingJob(401) != null) return;
        JobInfo job = new JobInfo.Builder(401, new ComponentName(context, SyncJob.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(15L * 60 * 1000)
            .setPersisted(true).build();
        scheduler.schedule(job);
    }
    public static void requestSoon(Context context) {
        if (AlarmStore.prefs(context).getString("pairing", "").isEmpty()) return;
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler.getPendingJob(403) != null) return;
        JobInfo job = new JobInfo.Builder(403, new ComponentName(context, SyncJob.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setMinimumLatency(1000)
            .setBackoffCriteria(30000, JobInfo.BACKOFF_POLICY_EXPONENTIAL).build();
        scheduler.schedule(job);
    }
    @Override public boolean onStartJob(JobParameters params) {
        new Thread(() -> {
            boolean reschedule;
            try { AlarmStore.sync(this); reschedule = false; } catch (Exception e) { reschedule = true; }
            jobFinished(params, reschedule);
        }).start();
        // Returning true keeps the job open until jobFinished; a thrown sync requests a retry.
        return true;
    }
    @Override public boolean onStopJob(JobParameters params) { return true; }
}
