package com.teldatec.ozom.app;

import static com.teldatec.ozom.app.StandInApp.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PersistableBundle;

import com.teldatec.ozom.helpers.GCMJobService;
import com.teldatec.ozom.model.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A push message for an alert while the app is not in front: a notification, when the user allows
 * them, with the alert sound and vibration, that opens the login for the alert's gateway.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class)
public class PushNotificationTest {

    /** Google's push service delivering an alert message for this gateway. */
    static void push(String gatewayId, String title) {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
        message.addCategory("com.teldatec.ozom.app");
        message.putExtra("i", "alert");
        message.putExtra("aId", "a7");
        message.putExtra("gId", gatewayId);
        message.putExtra("t", title);
        message.putExtra("sound", "alert");
        RuntimeEnvironment.getApplication().sendBroadcast(message);
        Steps.idle();
    }

    /** The system runs the job the push receiver scheduled. */
    static GCMJobService runScheduledJob() {
        Application app = RuntimeEnvironment.getApplication();
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = scheduler.getAllPendingJobs().get(0);
        // a job that has run is no longer pending
        scheduler.cancel(job.getId());
        GCMJobService service = Robolectric.setupService(GCMJobService.class);
        service.onStartJob(new JobParameters(null, null, job.getId(), new PersistableBundle(), job.getTransientExtras(),
                null, 0, false, false, false, null, null, null));
        return service;
    }

    @Test
    public void anAlertPushIsNotifiedWhenNotificationsAreOnAndOpensTheLogin() throws Exception {
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        App.setNotificationAllowed(false);
        push("gw1", "Front door opened");
        GCMJobService off = runScheduledJob();
        waitFor(() -> shadowOf(off).getIsJobFinished());
        assertEquals(0, shadowOf(notifications).size());

        App.setNotificationAllowed(true);
        push("gw2", "Front door opened");
        GCMJobService on = runScheduledJob();
        waitFor(() -> shadowOf(on).getIsJobFinished());
        Notification notification = shadowOf(notifications).getNotification("a7", 1);
        assertEquals("Front door opened", notification.extras.getString(Notification.EXTRA_TITLE));
        // from Android O on, the alert channel gives the sound and the vibration
        NotificationChannel channel = notifications.getNotificationChannel(notification.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertEquals(Uri.parse("android.resource://com.teldatec.ozom.app/" + R.raw.alert), channel.getSound());
        assertArrayEquals(new long[]{300, 600, 300, 600, 300, 600}, channel.getVibrationPattern());

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LoginActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("gw2", tap.getStringExtra("gatewayId"));

        // the login it opens goes to the alert's gateway
        StandInApp.logInAs(tap, "demo@example.com", "demo1234");
        assertEquals("gw2", Account.getApiClient().getCurrentGateway().getGatewayId());
    }
}
