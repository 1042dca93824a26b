/*
 * Drives the account settings screen through the running app under Robolectric, against the test
 * server. Drawer row 10 opens the screen, and each test fills in fields, clicks save, then checks
 * the popup text and the actions the server received. The number of requests is marked before each
 * action, so actionsSince counts only the requests made after that point.
 */
package com.teldatec.ozom.app;

import static com.teldatec.ozom.app.DrawerTest.tapRow;
import static com.teldatec.ozom.app.GatewaySettingsTest.actionsSince;
import static com.teldatec.ozom.app.StandInApp.logInToMainScreen;
import static com.teldatec.ozom.app.StandInApp.popupText;
import static com.teldatec.ozom.app.StandInApp.waitFor;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.teldatec.ozom.model.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class)
public class AccountTest {

    @Test
    public void personalDataIsSavedAndTheProfileReloaded() throws Exception {
        MainActivity main = logInToMainScreen();
        // the profile is loaded at login
        waitFor(() -> "Demo User".equals(Account.getName()));
        // Row 10 of the drawer gives the fragment whose view holds both the personal data fields
        // and the password fields used by the two tests.
        View screen = tapRow(main, 10).getView();
        EditText email = screen.findViewById(R.id.editText_settings_account_email);
        EditText name = screen.findViewById(R.id.editText_settings_account_name);
        View save = screen.findViewById(R.id.button_settings_account_save);
        // The four loaded values are joined into one string so that a single assert shows all of
        // them. The spinner's item text carries both the prefix and the country.
        assertEquals("demo@example.com Demo User +34 Spain 600123456", email.getText() + " " + name.getText() + " "
                + ((Spinner) screen.findViewById(R.id.spinner_settings_account_country)).getSelectedItem() + " "
                + ((EditText) screen.findViewById(R.id.editText_settings_account_phone)).getText());

        // nothing changed, or an invalid e-mail, is refused without asking the server
        int mark = StandInApp.server.requests.size();
        // The first text leaves every field as loaded and the second is an invalid address. Both
        // must give the same popup and send no request, which the count of exactly two actions
        // further down relies on.
        for (String text : new String[]{"demo@example.com", "demo@"}) {
            email.setText(text);
            save.performClick();
            assertEquals(main.getString(R.string.error_message_change_personal_data_invalid_or_nothing_changed), popupText());
        }
        email.setText("demo@example.com");

        name.setText("Demo Renamed");
        save.performClick();
        waitFor(() -> main.getString(R.string.info_message_user_updated_message).equals(popupText()));
        // Waiting for the count first keeps the assert from running while the reload is still on
        // its way.
        waitFor(() -> actionsSince(mark).size() == 2);
        // A successful save sends updateUser and then userInfo to reload the profile. Finding
        // exactly these two since the mark shows that the refused tries above sent nothing.
        assertEquals(List.of("updateUser", "userInfo"), actionsSince(mark));
        assertEquals("Demo Renamed", StandInApp.server.received("updateUser").get(0).get("name"));
        // The first update must hold exactly three entries, one of them the new name.
        assertEquals(3, StandInApp.server.received("updateUser").get(0).size());
        waitFor(() -> "Demo Renamed".equals(Account.getName()));

        // the server refuses an e-mail another user has
        email.setText("ana@example.com");
        // The address is valid and has changed, so the app does contact the server, and the
        // server's refusal must come back as the update-failed popup.
        save.performClick();
        waitFor(() -> main.getString(R.string.error_message_user_update_failed_message).equals(popupText()));
    }

    @Test
    public void thePasswordChecksComeInOrderThenThePasswordIsChanged() throws Exception {
        MainActivity main = logInToMainScreen();
        View screen = tapRow(main, 10).getView();
        EditText current = screen.findViewById(R.id.editText_account_settings_current_password);
        EditText next = screen.findViewById(R.id.editText_account_settings_new_password);
        EditText confirm = screen.findViewById(R.id.editText_account_settings_confirm_password);
        View save = screen.findViewById(R.id.button_account_settings_save_new_password);
        // Each row is the current password, the new one, the confirmation, and the expected
        // string's resource name. Each row trips one check: an empty new password, then one too
        // short, then one of letters only, then a wrong current password, then a mismatched
        // confirmation.
        String[][] tries = {
                {"demo1234", "", "other567", "error_message_change_password_empty_message"},
                {"demo1234", "short1", "short", "error_message_change_password_not_valid_message"},
                {"demo1234", "letters", "letters", "error_message_change_password_not_valid_message"},
                {"wrong123", "other567", "other567", "error_message_change_password_current_password_wrong_message"},
                {"demo1234", "other567", "other568", "error_message_change_password_not_equal_message"}};
        int mark = StandInApp.server.requests.size();
        for (String[] attempt : tries) {
            current.setText(attempt[0]);
            next.setText(attempt[1]);
            confirm.setText(attempt[2]);
            save.performClick();
            // The resource name is looked up at run time and passed as the assert message, so a
            // failure names the row that failed.
            assertEquals(attempt[3], main.getString(main.getResources().getIdentifier(attempt[3], "string", main.getPackageName())), popupText());
        }
        // No request at all was made since the mark, so even the wrong current password was
        // refused by the app itself.
        assertEquals(List.of(), actionsSince(mark));

        // Only the confirmation changes, so the last row now passes every check and the change is
        // sent.
        confirm.setText("other567");
        save.performClick();
        waitFor(() -> main.getString(R.string.info_message_user_updated_message).equals(popupText()));
        waitFor(() -> actionsSince(mark).size() == 2);
        // The password is sent as Account.md5 of the text, not as the plain text.
        assertEquals(Account.md5("other567"), StandInApp.server.received("updateUser").get(0).get("password"));
        // the server now takes the new password
        assertEquals(Account.md5("other567"), StandInApp.server.findUser("demo@example.com").get("md5password"));
    }
}
