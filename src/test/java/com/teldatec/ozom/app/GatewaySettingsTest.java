package com.teldatec.ozom.app;

import static com.teldatec.ozom.app.DrawerTest.tapRow;
import static com.teldatec.ozom.app.StandInApp.logInToMainScreen;
import static com.teldatec.ozom.app.StandInApp.popupText;
import static com.teldatec.ozom.app.StandInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.teldatec.ozom.model.Account;
import com.teldatec.ozom.model.Gateway;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class)
public class GatewaySettingsTest {

    /** The actions the server received since then, but the keep-alive (every 55 s) */
    static List<String> actionsSince(int mark) {
        // keepAlive requests are skipped because they come on a timer and would make the counts
        // depend on timing.
        List<String> actions = new ArrayList<>();
        // The sublist runs from the mark to the log's current size, so the mark must not exceed
        // that size. For example, mark 40 with 43 requests, one of them a keepAlive, gives two
        // actions.
        for (JSONObject request : StandInApp.server.requests.subList(mark, StandInApp.server.requests.size())) {
            if (!"keepAlive".equals(request.get("action"))) {
                actions.add((String) request.get("action"));
            }
        }
        return actions;
    }

    @Test
    public void theGatewaysTimeIsShownAndItsSettingsAreSaved() throws Exception {
        MainActivity main = logInToMainScreen();
        View screen = tapRow(main, 6).getView();
        TextView time = screen.findViewById(R.id.textView_gateway_admin_time_text);
        waitFor(() -> time.getVisibility() == View.VISIBLE);
        // Only the year is checked, since the time shown keeps moving.
        assertTrue(time.getText().toString(), time.getText().toString().contains(String.valueOf(java.time.Year.now().getValue())));

        EditText name = screen.findViewById(R.id.gateway_admin_name_input);
        EditText location = screen.findViewById(R.id.gateway_admin_location_input);
        Spinner timezone = screen.findViewById(R.id.spinner_gateway_admin_timezone);
        Spinner unit = screen.findViewById(R.id.spinner_gateway_admin_temp_unit);
        assertEquals("Home", name.getText().toString());
        assertEquals("Madrid", location.getText().toString());
        assertEquals("(UTC +01) Madrid", timezone.getSelectedItem());
        assertEquals("Celsius", unit.getSelectedItem());

        // nothing changed sends nothing; then a new name and location
        int mark = StandInApp.server.requests.size();
        View save = screen.findViewById(R.id.button_gateway_admin_save);
        // This first save has no changes; the later check for exactly two actions after the mark
        // shows it sent nothing.
        save.performClick();
        name.setText("Casa");
        location.setText("Toledo");
        save.performClick();
        waitFor(() -> main.getString(R.string.info_message_gateway_updated_message).equals(popupText()));
        Gateway gateway = Account.getApiClient().getCurrentGateway();
        // Waiting for exactly two actions makes sure the update and the read-back after it have
        // both been logged before the list is compared.
        waitFor(() -> "Casa".equals(gateway.getName()) && actionsSince(mark).size() == 2);
        assertEquals(List.of("updateGateway", "gatewayInfo"), actionsSince(mark));
        assertEquals("Toledo", gateway.getLocation());

        // time zone and unit, each with its own command
        int settingsMark = StandInApp.server.requests.size();
        // determineIndexFromTimezone maps the label to its spinner position; unit position 1 is
        // stored on the gateway as F.
        timezone.setSelection(App.determineIndexFromTimezone("(UTC +02) Athens"));
        unit.setSelection(1);
        save.performClick();
        waitFor(() -> "(UTC +02) Athens".equals(gateway.getTimezone()) && "F".equals(gateway.getTempUnit()));
        // each success is shown, then the gateway read again
        waitFor(() -> Collections.frequency(actionsSince(settingsMark), "gatewayInfo") >= 2);
        assertEquals(main.getString(R.string.info_message_gateway_updated_message), popupText());

        // the server refuses a name longer than 32 characters
        name.setText("A name much longer than the server takes");
        save.performClick();
        waitFor(() -> main.getString(R.string.error_message_gateway_update_failed_message).equals(popupText()));
        assertEquals("Casa", gateway.getName());
    }
}
