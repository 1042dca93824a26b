/*
 * Runs one whole session against StandInApp.server. The saved credentials let LoginActivity move
 * on to MainActivity, and the test waits until the gateway's eleven devices are loaded before it
 * stops the server. It then checks four things: a new LoginActivity is started, MainActivity is
 * finishing, the stored md5password is emptied, and the popup on the new login screen shows the
 * connection error.
 */
package com.teldatec.ozom.app;

import static com.teldatec.ozom.app.StandInApp.popupText;
import static com.teldatec.ozom.app.StandInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.teldatec.ozom.model.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class)
public class ConnectionLostTest {

    @Test
    public void whenTheServerGoesAwayTheAppEndsOnTheLoginScreenWithItsMessage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Saved before LoginActivity is built so that it finds them; the password is stored in md5
        // form, next to the server's URL.
        App.saveCredentials(app, "demo@example.com", Account.md5("demo1234"), StandInApp.server.url());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A one-element array, because the lambdas given to waitFor may only capture effectively
        // final variables but must hand back the started Intent.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(login).getNextStartedActivity()) != null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started[0]).setup().get();
        waitFor(() -> Account.getApiClient().getCurrentGateway() != null && Account.getApiClient().getCurrentGateway().getDevices().size() == 11);

        StandInApp.server.stop();

        // This time the started intent is read from the application's shadow, not from an
        // activity's.
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(LoginActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals(true, main.isFinishing());
        assertEquals("", App.getCredential(app, "md5password"));
        LoginActivity shown = Robolectric.buildActivity(LoginActivity.class, started[0]).setup().get();
        assertEquals(shown.getString(R.string.error_message_login_error_message_connection), popupText());
    }
}
