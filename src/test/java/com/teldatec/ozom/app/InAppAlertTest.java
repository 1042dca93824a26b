/*
 * Opens the activity log page, delivers an alert push for gw1 through PushNotificationTest's
 * helpers and runs the scheduled job. With the main screen in front, the alert text must appear as
 * an in-app popup, the screen must enter alert mode, and no system notification may be posted.
 * Back then closes the popup, leaves alert mode and returns to the page that was open before.
 */
package com.teldatec.ozom.app;

import static com.teldatec.ozom.app.StandInApp.logInToMainScreen;
import static com.teldatec.ozom.app.StandInApp.waitFor;
import static com.teldatec.ozom.app.Steps.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.teldatec.ozom.helpers.GCMJobService;
import com.teldatec.ozom.model.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A push message for an alert while the main screen is in front: the message is shown in the app
 * and the screen is in alert mode until back closes it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class)
public class InAppAlertTest {

    @Test
    public void anAlertPushInFrontIsShownInTheAppUntilBack() throws Exception {
        MainActivity main = logInToMainScreen();
        Steps.openPage(main, R.id.footer_button_activity_log);

        PushNotificationTest.push("gw1", "Front door opened");
        GCMJobService job = PushNotificationTest.runScheduledJob();
        // The wait ends only when the job reports finished and the popup shows the push text.
        waitFor(() -> shadowOf(job).getIsJobFinished() && "Front door opened".equals(StandInApp.popupText()));
        assertTrue(main.isInAlertMode(main.alertState));
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).size());

        main.onBackPressed();
        idle();
        assertNull(StandInApp.popupText());
        assertFalse(main.isInAlertMode(main.alertState));
        // The page opened before the push is kept, so back returns to the activity log and not to
        // the dashboard.
        assertEquals(Constants.activityLogPage, main.getCurrentPage());
    }
}
