package com.teldatec.ozom.app;

import static com.teldatec.ozom.app.StandInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.teldatec.ozom.model.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class)
public class LoginTest {

    @Test
    public void logInLoadsTheGatewaysAndDevicesAndOpensTheMainScreen() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        StandInApp.waitForSocket();
        ((EditText) activity.findViewById(R.id.editText_login_username)).setText("demo@example.com");
        ((EditText) activity.findViewById(R.id.editText_login_password)).setText("demo1234");
        activity.findViewById(R.id.button_login).performClick();

        Intent[] started = new Intent[1];
        // The one-element array lets the lambda keep the intent it found; getNextStartedActivity
        // takes the intent off the queue, so a second call would not return it.
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals(Account.md5("demo1234"), Account.getPassword());
        assertEquals(3, Account.getApiClient().getGateways().size());
        assertEquals("gw1", Account.getApiClient().getCurrentGateway().getGatewayId());
        // The devices arrive after the main screen is started, so their count is awaited rather
        // than asserted at once.
        waitFor(() -> Account.getApiClient().getCurrentGateway().getDevices().size() == 11);

        // remembered for the next start
        assertEquals("demo@example.com", App.getCredential(activity, "username"));
        assertEquals(Account.md5("demo1234"), App.getCredential(activity, "md5password"));
        assertEquals(StandInApp.server.url(), App.getCredential(activity, "wsurl"));
    }
}
