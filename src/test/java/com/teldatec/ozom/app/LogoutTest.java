/*
 * Logs in, taps the drawer's last row to log out, and checks that the login screen is started with
 * the logout message, the main screen finishes, the password is cleared and the dashboard is gone.
 * A second login then restores gw1 and the dashboard.
 */
package com.teldatec.ozom.app;

import static com.teldatec.ozom.app.StandInApp.logInToMainScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.teldatec.ozom.model.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class)
public class LogoutTest {

    @Test
    public void logOutFromTheDrawerReturnsToTheLoginScreenAndALoginWorksAgain() throws Exception {
        MainActivity main = logInToMainScreen();
        ListView rows = (ListView) main.getNavigationDrawer().getView();

        // The last adapter position, footers included, is the logout row; its view is clicked
        // directly rather than through the list's item-click listener.
        rows.getAdapter().getView(rows.getAdapter().getCount() - 1, null, rows).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login screen receives onLogoutSuccess under the drawer fragment's message key.
        assertEquals("onLogoutSuccess", login.getStringExtra("com.teldatec.ozom.app.NavigationDrawerFragmentMESSAGE"));
        assertTrue(main.isFinishing());
        assertNull(Account.getPassword());
        // the dashboard heard "onLogout" and closed
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.container));

        // A second login in the same test shows that logging out leaves nothing that blocks the
        // next session.
        MainActivity again = logInToMainScreen();
        assertEquals("gw1", Account.getApiClient().getCurrentGateway().getGatewayId());
        assertTrue(again.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);
    }
}
