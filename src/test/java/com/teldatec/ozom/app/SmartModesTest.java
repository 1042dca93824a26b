package com.teldatec.ozom.app;

import static com.teldatec.ozom.app.Grid.texts;
import static com.teldatec.ozom.app.Grid.tile;
import static com.teldatec.ozom.app.Grid.titles;
import static com.teldatec.ozom.app.StandInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;

import com.teldatec.ozom.model.Account;
import com.teldatec.ozom.model.Constants;
import com.teldatec.ozom.model.Gateway;
import com.teldatec.ozom.model.Rule;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

/**
 * The smart modes page: the mode buttons show that mode's rules per device, and the rule toggles
 * and "Activate" save the rule on the stand-in server, after which the page reloads the rules.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class, qualifiers = "w400dp-h3000dp")
public class SmartModesTest {

    /**
     * Device id of the "Front door" tile and the start of its rule keys.
     */
    private static final String FRONT_DOOR = "000D6F0000A1B203";

    private static MainActivity openSmartModes() throws InterruptedException {
        MainActivity main = Grid.logIn();
        // The request count before the click, so only requests sent after opening the page are
        // examined.
        int mark = StandInApp.server.requests.size();
        main.findViewById(R.id.footer_button_smart_modes).performClick();
        // the new page asks for the gateway and its devices again; while devices are requested a
        // saved rule does not reload the rules, so the page is used once they are in
        waitFor(() -> titles(main).equals(Arrays.asList("Front door", "Back door lock", "Hall siren", "Panic button", "Garage siren", "Garden camera"))
                && devicesAskedAfterGatewayInfo(GatewaySettingsTest.actionsSince(mark)) && !Account.getSession().getWaiting());
        return main;
    }

    private static boolean devicesAskedAfterGatewayInfo(List<String> actions) {
        // lastIndexOf takes the latest gatewayInfo, so a getDevices before it does not count:
        // [getDevices, gatewayInfo] gives false, [gatewayInfo, x, getDevices] gives true.
        int gatewayInfo = actions.lastIndexOf("gatewayInfo");
        return gatewayInfo >= 0 && actions.subList(gatewayInfo, actions.size()).contains("getDevices");
    }

    /**
     * The expected tile text: the contact sensor notification text followed by the first three
     * toggle labels; fewer than three labels throw.
     */
    private static List<String> rule(MainActivity main, String... toggles) {
        return Arrays.asList(main.getString(R.string.contactSensorNotificationText), toggles[0], toggles[1], toggles[2]);
    }

    @After
    public void closeMainScreen() {
        // Closes the main screen Grid.logIn opened, after every test, failed ones too.
        Grid.close();
    }

    @Test
    public void theModeButtonsShowThatModesRulesAndTheTogglesSaveThem() throws Exception {
        MainActivity main = openSmartModes();
        assertEquals(Constants.smartModesPage, main.getCurrentPage());
        assertEquals(main.getString(R.string.title_section_smart_modes), main.getSupportActionBar().getTitle());
        // Home mode is selected on opening, shown by the blue_corp text color of its button.
        assertEquals(main.getResources().getColor(R.color.blue_corp), ((Button) main.findViewById(R.id.BtnHeaderSmartModesHome)).getCurrentTextColor());
        // Front door has no home rule yet, so its tile offers Activate; the Activate test relies
        // on this.
        assertNotNull(tile(main, "Front door").findViewById(R.id.btn_activate_smartrules));

        // the stored rules are there on the first opening
        main.findViewById(R.id.BtnHeaderSmartModesAway).performClick();
        waitFor(() -> texts(tile(main, "Front door")).equals(rule(main, "Notify on", "Snapshot off", "Siren on")));
        assertNotNull(tile(main, "Back door lock").findViewById(R.id.btn_activate_smartrules));
        main.findViewById(R.id.BtnHeaderSmartModesNight).performClick();
        waitFor(() -> texts(tile(main, "Front door")).equals(rule(main, "Notify on", "Snapshot off", "Siren off")));

        main.findViewById(R.id.BtnHeaderSmartModesAway).performClick();
        tile(main, "Front door").findViewById(R.id.btn_smart_mode_camera).performClick();
        // Turning the snapshot on saves the away rule, and the tile then shows the reloaded rule.
        waitFor(() -> texts(tile(main, "Front door")).equals(rule(main, "Notify on", "Snapshot on", "Siren on")));

        // without notifications neither siren nor snapshot is kept: the rule waits to be activated again
        tile(main, "Front door").findViewById(R.id.btn_smart_mode_alert).performClick();
        waitFor(() -> tile(main, "Front door").findViewById(R.id.btn_activate_smartrules) != null);
        // The saved away rule is left with no actions at all.
        assertEquals(0, Account.getApiClient().getCurrentGateway().findRule(FRONT_DOOR + "01away").getActions().size());
    }

    @Test
    public void activateSavesANewRuleForTheSelectedMode() throws Exception {
        MainActivity main = openSmartModes();
        View activate = tile(main, "Front door").findViewById(R.id.btn_activate_smartrules);

        activate.performClick();
        waitFor(() -> texts(tile(main, "Front door")).equals(rule(main, "Notify on", "Snapshot off", "Siren off")));
        // The key ends in "home", the mode selected on opening.
        Rule saved = Account.getApiClient().getCurrentGateway().findRule(FRONT_DOOR + "01home");
        assertEquals(Constants.homeMode, saved.getSmartModeFact());
        assertEquals(FRONT_DOOR, saved.getDeviceId());
        assertEquals(Constants.byAppMethod, saved.getActions().get(0).getAction());
        assertEquals("Contact sensor: Front door opened", saved.getNotificationText());
    }

    /** A smart button keeps a rule for being present and one for being absent beside its main rule. */
    @Test
    public void aSmartButtonsRulesAreSavedAndToggledTogetherWithItsPresenceRules() throws Exception {
        MainActivity main = openSmartModes();
        // Key prefix of the Panic button's night rules; the suffixes in the loop below pick the
        // main rule and the two presence rules.
        String button = "000D6F0000A1B207" + "01" + Constants.nightMode;
        main.findViewById(R.id.BtnHeaderSmartModesNight).performClick();

        // each of the three saves reloads the rules: the list is read once all three reloads are in
        int[] reloads = new int[1];
        // Registered before the click so no reload is missed; the count lives in an array so the
        // anonymous receiver can change it.
        LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reloads[0]++;
            }
        }, new IntentFilter("onGetRulesSuccess"));

        tile(main, "Panic button").findViewById(R.id.btn_activate_smartrules).performClick();
        // Activate saves the main rule and both presence rules, giving at least three
        // onGetRulesSuccess broadcasts.
        waitFor(() -> reloads[0] >= 3 && tile(main, "Panic button").findViewById(R.id.btn_smart_mode_alert) != null);
        Gateway gateway = Account.getApiClient().getCurrentGateway();
        assertEquals(main.getString(R.string.smartButtonNotificationTextIsPresent) + " Panic button " + main.getString(R.string.smartButtonExecutionTextOnResourceIsPresent),
                gateway.findRule(button + "is_present").getNotificationText());
        assertEquals(Constants.nightMode, gateway.findRule(button + "is_absent").getSmartModeFact());

        tile(main, "Panic button").findViewById(R.id.btn_smart_mode_siren).performClick();
        // The siren toggle saves all three rules again, so three more reloads bring the count to
        // six.
        waitFor(() -> reloads[0] >= 6);
        for (String suffix : new String[]{"", "is_present", "is_absent"}) {
            // On the main rule and both presence rules the siren toggle put warnLevel at action
            // index 1.
            assertEquals(Constants.warnLevel, gateway.findRule(button + suffix).getActions().get(1).getAction());
        }
    }
}
