/*
 * Checks that stored credentials alone log the user in: they are saved as a successful login would
 * leave them, a fresh login screen is built, and the test waits until that screen starts the main
 * activity with the account's username set.
 */
package com.teldatec.ozom.app;

import static com.teldatec.ozom.app.StandInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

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
public class RememberedLoginTest {

    @Test
    public void storedCredentialsLogInByThemselves() throws Exception {
        // as the last successful login left them
        App.saveCredentials(RuntimeEnvironment.getApplication(), "demo@example.com", Account.md5("demo1234"), StandInApp.server.url());

        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        Intent[] started = new Intent[1];
        // The one-item array lets the lambda keep the polled intent; getNextStartedActivity
        // removes it from the queue, so a second call would not return it.
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals("demo@example.com", Account.getUsername());
    }
}
