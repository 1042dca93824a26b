/*
 * Checks the alert contacts screen, opened from drawer row 7. The five slots show the gateway's
 * contacts, and saving one edited slot updates the gateway. A number that isn't digits is refused,
 * and a later visit shows what was saved.
 */
package com.teldatec.ozom.app;

import static com.teldatec.ozom.app.DrawerTest.tapRow;
import static com.teldatec.ozom.app.StandInApp.logInToMainScreen;
import static com.teldatec.ozom.app.StandInApp.popupText;
import static com.teldatec.ozom.app.StandInApp.waitFor;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.teldatec.ozom.model.Account;
import com.teldatec.ozom.model.Contact;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class)
public class AlertContactsTest {

    /**
     * Each row holds one slot's name field, country prefix spinner and number field, in slot
     * order, so both the helper and the test index them as [slot][0..2].
     */
    static final int[][] SLOTS = {
            {R.id.alert_contacts_1_name_input, R.id.alert_contacts_1_phone_number_fixed, R.id.alert_contacts_1_phone_number},
            {R.id.alert_contacts_2_name_input, R.id.alert_contacts_2_phone_number_fixed, R.id.alert_contacts_2_phone_number},
            {R.id.alert_contacts_3_name_input, R.id.alert_contacts_3_phone_number_fixed, R.id.alert_contacts_3_phone_number},
            {R.id.alert_contacts_4_name_input, R.id.alert_contacts_4_phone_number_fixed, R.id.alert_contacts_4_phone_number},
            {R.id.alert_contacts_5_name_input, R.id.alert_contacts_5_phone_number_fixed, R.id.alert_contacts_5_phone_number}};

    /** Each slot as the screen shows it: name, prefix and number. */
    static List<String> shownContacts(View screen) {
        List<String> shown = new ArrayList<>();
        for (int[] slot : SLOTS) {
            // The spinner's item text holds both the prefix and the country name, so a slot reads
            // as name, then prefix and country, then number.
            shown.add(((EditText) screen.findViewById(slot[0])).getText() + " " + ((Spinner) screen.findViewById(slot[1])).getSelectedItem()
                    + " " + ((EditText) screen.findViewById(slot[2])).getText());
        }
        return shown;
    }

    @Test
    public void theFiveContactsAreShownAndSaved() throws Exception {
        MainActivity main = logInToMainScreen();
        View screen = tapRow(main, 7).getView();
        assertEquals(List.of("Neighbour +34 Spain 600000001", "Maria +34 Spain 600000002", "Security desk +34 Spain 910000003",
                "Pablo +44 United Kingdom 7700900004", "Lucia +34 Spain 600000005"), shownContacts(screen));

        ((EditText) screen.findViewById(SLOTS[3][0])).setText("Brother");
        ((Spinner) screen.findViewById(SLOTS[3][1])).setSelection(8);
        ((EditText) screen.findViewById(SLOTS[3][2])).setText("611222333");
        screen.findViewById(R.id.button_alert_contacts_save).performClick();
        waitFor(() -> main.getString(R.string.info_message_gateway_updated_message).equals(popupText()));
        // the gateway is read again after the save
        waitFor(() -> {
            // Index 3 is the fourth slot. The model keeps the prefix and the number but no country
            // name, so selection 8 shows up here as +33 alone.
            Contact saved = Account.getApiClient().getCurrentGateway().getAlertContacts().get(3);
            return "Brother +33 611222333".equals(saved.getName() + " " + saved.getCountryCode() + " " + saved.getPhoneNumber());
        });

        // the server refuses a number that isn't digits
        ((EditText) screen.findViewById(SLOTS[4][2])).setText("61x");
        // Only slot 5 is invalid, and its refusal must come back as the update-failed popup.
        screen.findViewById(R.id.button_alert_contacts_save).performClick();
        waitFor(() -> main.getString(R.string.error_message_gateway_update_failed_message).equals(popupText()));

        // the next visit shows what was saved
        main.onBackPressed();
        // Tapping row 7 again builds the screen anew from the gateway, so the saved slot reads
        // back with its country name. The refused change to slot 5 is not checked here.
        assertEquals("Brother +33 France 611222333", shownContacts(tapRow(main, 7).getView()).get(3));
    }
}
