/*
 * Runs each scheduled push job as a NotificationTask and reports the job finished once the task
 * completes. onStartJob keeps the job open by returning true. When the task completes it calls
 * finishPendingJob, which calls jobFinished without rescheduling and removes the entry.
 */
package com.teldatec.ozom.helpers;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * A JobService to be scheduled by the JobScheduler.
 * Runs a NotificationTask for each job and finishes the job once the task is done.
 */
public class GCMJobService extends JobService {

    public Map<NotificationTask, JobParameters> pendingJobs = new HashMap<>();

    public GCMJobService() {
    }

    public void finishPendingJob(NotificationTask notificationTask) {
        if(pendingJobs.containsKey(notificationTask)) {
            JobParameters parameters = pendingJobs.get(notificationTask);
            if(parameters != null) {
                super.jobFinished(parameters, false);
            }
            pendingJobs.remove(notificationTask);
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Bundle data = params.getTransientExtras();
        NotificationTask notificationTask = new NotificationTask(this);
        notificationTask.execute(new Bundle[]{data});

        // Recording the pair after execute is still early enough, because onPostExecute is posted
        // to the main thread, which is busy running this method.
        pendingJobs.put(notificationTask, params);

        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}
