/*
 * Keeps ZeroPhantomService alive through a persisted JobScheduler job that runs whenever any
 * network is available. schedule and cancel use the fixed JOB_ID, so scheduling again replaces the
 * existing job. When the job fires, onStartJob drives the running service's alarm tick, or
 * restarts the service if credentials are stored, or cancels the job when no client_did exists.
 */
package grid.zero.chat;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

public class PhantomWatchdogJobService extends JobService {
    private static final String TAG = "PhantomWatchdogJob";
    private static final int JOB_ID = 9531;
    /**
     * 15 × 60 × 1000 = 900,000 ms, the period used only below API 24.
     */
    private static final long PERIOD_MS = 15 * 60 * 1000L;

    public static void schedule(Context context) {
        if (context == null) return;
        int sdk = Build.VERSION.SDK_INT;
        try {
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (scheduler == null) return;
            ComponentName cn = new ComponentName(context, PhantomWatchdogJobService.class);
            JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, cn)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true);
            // On API 24 and later the job also gets a flex window of five minutes; the build
            // and schedule below run on both paths.
            if (sdk >= 24) {
                builder.setPeriodic(PERIOD_MS, 5 * 60 * 1000L);
            } else {
                builder.setPeriodic(PERIOD_MS);
            }
            int result = scheduler.schedule(builder.build());
            Log.d(TAG, "Scheduled phantom watchdog job (result=" + result + ")");
        } catch (Throwable t) {
            Log.w(TAG, "schedule failed: " + t.getMessage());
        }
    }

    public static void cancel(Context context) {
        if (context == null) return;
        try {
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (scheduler != null) scheduler.cancel(JOB_ID);
        } catch (Throwable ignored) {}
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        try {
            // A non-null instance is taken to mean the service runs in this process, so only the
            // tick is driven and no start is attempted.
            if (ZeroPhantomService.instance != null) {
                // Service is already running: just drive its alarm tick.
                ZeroPhantomService.onAlarmTick(getApplicationContext());
                return false;
            }

            SharedPreferences prefs = getSharedPreferences("zero_phantom_prefs", Context.MODE_PRIVATE);
            String clientDid = prefs.getString("client_did", "");
            // Without stored credentials a restart is pointless, so the job cancels itself and
            // stays off until schedule is called again.
            if (clientDid == null || clientDid.isEmpty()) {
                Log.d(TAG, "No daemon credentials stored, cancelling watchdog job");
                cancel(this);
                return false;
            }

            Log.i(TAG, "Watchdog detected :phantom service not running, attempting resurrection");
            Intent serviceIntent = new Intent(getApplicationContext(), ZeroPhantomService.class);
            if (Build.VERSION.SDK_INT >= 26) {
                getApplicationContext().startForegroundService(serviceIntent);
            } else {
                getApplicationContext().startService(serviceIntent);
            }
        } catch (Throwable t) {
            // Start refusals and any other error end up here; the job still returns false and
            // waits for its next run.
            Log.w(TAG, "Watchdog resurrection skipped by OS background FGS policy: " + t.getMessage());
        }
        // All work finishes synchronously, so false tells JobScheduler the job is done.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false asks JobScheduler not to reschedule an interrupted run; the job's own
        // schedule still brings it back.
        return false;
    }
}
