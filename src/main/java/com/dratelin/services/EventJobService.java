/*
 * Handles a JobScheduler job by disabling the ConnectionReceiver component without killing the
 * app, then starting SetupIntentService and EventUploadService.
 */
package com.dratelin.services;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.dratelin.receivers.ConnectionReceiver;
import com.dratelin.utils.L;

@TargetApi(21)
public class EventJobService extends JobService {
    private static final String TAG = EventJobService.class.getSimpleName();

    @Override
    public boolean onStartJob(JobParameters params) {
        L.d(getApplicationContext(), TAG, "Starting new job from JobScheduler.");
        getApplicationContext().getPackageManager().setComponentEnabledSetting(
                new ComponentName(getApplicationContext(), ConnectionReceiver.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        startService(new Intent(getApplicationContext(), SetupIntentService.class));
        startService(new Intent(getApplicationContext(), EventUploadService.class));
        // false marks the job finished here, since the work runs in the started services.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // true asks the scheduler to reschedule the job if it is stopped early.
        return true;
    }
}
