package com.teldatec.ozom.helpers;

import android.app.Activity;
import android.app.job.JobInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives push messages and hands them to GCMJobService on Android O and later,
 * otherwise to GcmIntentService as a wakeful service.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // From O on, background service starts are restricted, so the message runs as a job
        // instead of a wakeful service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Explicitly specify that GCMJobService will handle the intent.
            ComponentName comp = new ComponentName(context, GCMJobService.class);
            android.app.job.JobScheduler tm = (android.app.job.JobScheduler)context.getSystemService( Context.JOB_SCHEDULER_SERVICE );
            // Each message gets a job id no pending job uses, so earlier jobs are kept.
            int jobId = 4096;
            while (tm.getPendingJob(jobId) != null) {
                jobId++;
            }
            // Schedule the job with the intent extras.
            JobInfo.Builder b = new JobInfo.Builder(jobId, comp)
                    .setOverrideDeadline(5000); // Executing job latest after 5 seconds

            // Without extras the job gets an empty bundle, which NotificationTask ignores.
            if(intent.getExtras() != null) {
                b.setTransientExtras(intent.getExtras());
            }

            JobInfo myJobInfo = b.build();

            tm.schedule( myJobInfo );
        } else {
            // Explicitly specify that GcmIntentService will handle the intent.
            ComponentName comp = new ComponentName(context.getPackageName(),
                    GcmIntentService.class.getName());
            // Start the service, keeping the device awake while it is launching.
            startWakefulService(context, (intent.setComponent(comp)));
        }

        // Result codes only apply to ordered broadcasts.
        if (isOrderedBroadcast()) {
            setResultCode(Activity.RESULT_OK);
        }
    }
}
