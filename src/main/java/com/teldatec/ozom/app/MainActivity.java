package com.teldatec.ozom.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.teldatec.ozom.app.alerts.ChooseSnapshotsFragment;
import com.teldatec.ozom.app.devicesettings.CameraFragment;
import com.teldatec.ozom.app.devicesettings.ColorPickerFragment;
import com.teldatec.ozom.app.devicesettings.DeviceDetailsFragment;
import com.teldatec.ozom.app.devicesettings.DeviceHelpFragment;
import com.teldatec.ozom.app.devicesettings.DeviceSettingsFragment;
import com.teldatec.ozom.app.devicesettings.WebCommunicationFragment;
import com.teldatec.ozom.app.pairing.DevicePairingExplanationFragment;
import com.teldatec.ozom.app.pairing.DevicePairingInstructionsFragment;
import com.teldatec.ozom.app.pairing.DevicePairingWebFragment;
import com.teldatec.ozom.app.pairing.PairingExecutionFragment;
import com.teldatec.ozom.app.settings.AccountAdminFragment;
import com.teldatec.ozom.app.settings.AlertContactsFragment;
import com.teldatec.ozom.app.settings.GatewayAdminFragment;
import com.teldatec.ozom.app.settings.MyGatewaysFragment;
import com.teldatec.ozom.app.settings.NotifSettingsFragment;
import com.teldatec.ozom.app.settings.UserListFragment;
import com.teldatec.ozom.model.Account;
import com.teldatec.ozom.model.Constants;

import com.teldatec.ozom.model.DeviceProperty;
import com.teldatec.ozom.model.Gateway;
import com.teldatec.ozom.model.PairingDevice;

import java.util.HashMap;

/**
 * The main screen, opened by LoginActivity after a login: the pages (dashboard, smart modes,
 * alerts, activity log), the navigation drawer and the settings screens above them.
 */
public class MainActivity extends AppCompatActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks,
        HomeFragment.OnFragmentInteractionListener, AlertsFragment.OnFragmentInteractionListener,
        ActivityLogFragment.OnFragmentInteractionListener {

    public com.google.android.gms.analytics.Tracker tracker;
    public int currentIndex;
    public View footerContainer;
    public boolean reconnectingShown;
    public View popupParent;
    public View drawerPanel;
    public View contentPanel;
    /** The fragment that the alert page shows above its list: an alert's recordings. */
    public String topFragmentTag = ChooseSnapshotsFragment.class.getSimpleName();
    public boolean alertState;

    private NavigationDrawerFragment navigationDrawer;
    private String currentPage;
    private String currentGatewayId;
    private String pendingGroupId = "";
    private boolean returnToGroups;
    private Dialog errorDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        tracker = App.getTracker(App.TrackerType.APP_TRACKER);
        if (savedInstanceState != null) {
            setCurrentPage(savedInstanceState.getString("currentPage", Constants.dashboardPage));
        }
        super.onCreate(savedInstanceState);
        LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver, new IntentFilter("onDeviceListUpdated"));
        LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver, new IntentFilter("updateStatus"));
        setContentView(R.layout.activity_main);

        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationDrawer = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        navigationDrawer.setUp(R.id.navigation_drawer, drawerLayout);
        drawerPanel = findViewById(R.id.navigation_drawer);
        contentPanel = findViewById(R.id.container);
        footerContainer = findViewById(R.id.footer_container);
        popupParent = findViewById(R.id.container);
        showPageOnClick(R.id.footer_button_dashboard, Constants.dashboardPage);
        showPageOnClick(R.id.footer_button_smart_modes, Constants.smartModesPage);
        showPageOnClick(R.id.footer_button_alerts, Constants.alertPage);
        showPageOnClick(R.id.footer_button_activity_log, Constants.activityLogPage);

        if (savedInstanceState == null) {
            setCurrentPage(Constants.dashboardPage);
            refreshCurrentPage();
        }
    }

    /**
     * The back key is handled by the shown screens, which listen for the "onBackPressed" broadcast.
     */
    @Override
    public void onBackPressed() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("onBackPressed"));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(modeReceiver, new IntentFilter("onGatewayModeChanged"));
        App.cancelCountdown();
        App.setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(modeReceiver);
        App.onPause(true);
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("currentPage", currentPage);
    }

    /** The footer's mode icon follows the gateway's mode. */
    private final BroadcastReceiver modeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setModeIcon((RelativeLayout) footerContainer.findViewById(R.id.home_fragment_footer));
        }
    };

    /** The gateway whose alerts and events were last asked for. */
    private String listsGatewayId;

    /**
     * The alert, activity-log and smart-mode pages show the gateway's lists, asked for once its
     * devices are loaded (an event of a device not yet known is dropped); the pages' pulls ask
     * again. An alert's push message while the app is in front is shown here, and the main
     * screen is in alert mode until back closes it.
     */
    private final BroadcastReceiver alertReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Gateway gateway = Account.getApiClient().getCurrentGateway();
            if (intent.getAction().equals("updateStatus")) {
                alertState = true;
                App.showInfoPopup(getString(R.string.title_section_alerts), intent.getStringExtra("message"), popupParent);
            } else if (gateway != null && gateway.getGatewayId().equals(intent.getStringExtra("gatewayId"))
                    && !gateway.getGatewayId().equals(listsGatewayId)) {
                listsGatewayId = gateway.getGatewayId();
                gateway.requestAlertList();
                gateway.requestEventList();
                gateway.requestRuleList();
            }
        }
    };

    private void showPageOnClick(int buttonId, final String page) {
        footerContainer.findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSection(0);
                setCurrentPage(page);
                refreshCurrentPage();
            }
        });
    }

    // ---- drawer and sections ----

    /**
     * Shows the screen of a drawer row (rows as NavigationDrawerFragment.fillDrawerAdapter adds
     * them; on tablets a back row comes first). Section 0 is the main content.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position) {
        int row = App.isTablet() ? position - 1 : position;
        Fragment fragment;
        switch (row) {
            case 2:
                fragment = MyGatewaysFragment.newInstance(position);
                break;
            case 5:
                fragment = UserListFragment.newInstance(position);
                break;
            case 6:
                fragment = GatewayAdminFragment.newInstance(position);
                break;
            case 7:
                fragment = AlertContactsFragment.newInstance(position);
                break;
            case 10:
                fragment = AccountAdminFragment.newInstance(position);
                break;
            case 11:
                fragment = NotifSettingsFragment.newInstance(position);
                break;
            default:
                if (row <= 0) {
                    showSection(0);
                }
                return;
        }
        currentIndex = position;
        showContainer(R.id.settingsContainer);
        getSupportFragmentManager().beginTransaction().replace(R.id.settingsContainer, fragment, fragment.getClass().getSimpleName()).commit();
    }

    public NavigationDrawerFragment getNavigationDrawer() {
        return navigationDrawer;
    }

    /**
     * A page fragment was attached: its section number names it in the action bar.
     */
    public void onSectionAttached(int sectionNumber) {
        updateToolbarForPage(currentPage);
    }

    /**
     * Leaves the settings screens for the main content (section 0), or opens a drawer row.
     */
    public void showSection(int sectionNumber) {
        if (sectionNumber != 0) {
            onNavigationDrawerItemSelected(sectionNumber);
            return;
        }
        currentIndex = 0;
        View settingsContainer = findViewById(R.id.settingsContainer);
        if (settingsContainer == null) {
            return;
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment settings;
        // a removed fragment that is still animating out, or that a back-stack entry holds, is
        // still found (after every added one): the loop ends there
        while ((settings = fragmentManager.findFragmentById(R.id.settingsContainer)) != null && settings.isAdded()) {
            fragmentManager.beginTransaction().remove(settings).commitNow();
        }
        settingsContainer.setVisibility(View.GONE);
        refreshCurrentPage();
    }

    /**
     * Makes the container visible before a fragment is put into it.
     */
    public void showContainer(int containerId) {
        findViewById(containerId).setVisibility(View.VISIBLE);
    }

    public boolean hasFragment(String tag) {
        return tag != null && getSupportFragmentManager().findFragmentByTag(tag) != null;
    }

    /**
     * Pops the fragment above the page; an emptied settings container no longer covers the page.
     */
    public void popTopFragment() {
        getSupportFragmentManager().popBackStackImmediate();
        Fragment top = getSupportFragmentManager().findFragmentById(R.id.settingsContainer);
        if (top == null || top.isRemoving()) {
            findViewById(R.id.settingsContainer).setVisibility(View.GONE);
        }
    }

    public boolean isPanelOpen(View panel) {
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        return panel == drawerPanel ? drawerLayout.isDrawerOpen(panel) : panel != null && panel.getVisibility() == View.VISIBLE;
    }

    public void openPanel(View panel) {
        if (panel == drawerPanel) {
            ((DrawerLayout) findViewById(R.id.drawer_layout)).openDrawer(panel);
        } else if (panel != null) {
            panel.setVisibility(View.VISIBLE);
        }
    }

    public void closePanel() {
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(drawerPanel);
    }

    /** The web app shown in the content panel, or null while another page is shown. */
    public WebViewFragment getActiveFragment() {
        Fragment page = getSupportFragmentManager().findFragmentById(R.id.container);
        return page instanceof WebViewFragment ? (WebViewFragment) page : null;
    }

    // ---- pages ----

    public String getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(String page) {
        currentPage = page;
    }

    /**
     * Shows the fragment of the current page: dashboard and smart modes are HomeFragment, the
     * alert page AlertsFragment, the activity log ActivityLogFragment.
     */
    public void refreshCurrentPage() {
        Fragment page;
        String tag;
        if (Constants.alertPage.equals(currentPage)) {
            page = AlertsFragment.newInstance(1);
            tag = "AlertsFragment";
        } else if (Constants.activityLogPage.equals(currentPage)) {
            page = ActivityLogFragment.newInstance(2);
            tag = "ActivityLogFragment";
        } else if (Account.getApiClient().getCurrentGateway() != null && "gps".equalsIgnoreCase(Account.getApiClient().getCurrentGateway().getKind())) {
            // a car box has no devices: its web app fills the content panel
            page = WebViewFragment.newInstance(0);
            tag = "WebViewFragment";
        } else {
            page = HomeFragment.newInstance(0);
            tag = "HomeFragment";
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.container, page, tag).commit();
    }

    /**
     * Names the page in the action bar.
     */
    public void updateToolbarForPage(String page) {
        if (getSupportActionBar() == null) {
            return;
        }
        int title = R.string.app_name;
        if (Constants.dashboardPage.equals(page)) {
            title = R.string.title_section_dashboard;
        } else if (Constants.smartModesPage.equals(page)) {
            title = R.string.title_section_smart_modes;
        } else if (Constants.alertPage.equals(page)) {
            title = R.string.title_section_alerts;
        } else if (Constants.activityLogPage.equals(page)) {
            title = R.string.title_section_activity_log;
        }
        // the drawer's setUp leaves only the custom view shown
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(title);
    }

    /**
     * Shows the current gateway's mode (off, home, away, night) in the footer.
     */
    public void setModeIcon(RelativeLayout footerLayout) {
        String mode = Account.getApiClient().getCurrentGateway() == null ? null : Account.getApiClient().getCurrentGateway().getMode();
        int icon = R.drawable.smart_mode_off;
        if (Constants.homeMode.equals(mode)) {
            icon = R.drawable.sb_home;
        } else if (Constants.awayMode.equals(mode)) {
            icon = R.drawable.sb_away;
        } else if (Constants.nightMode.equals(mode)) {
            icon = R.drawable.smart_mode_night;
        }
        ((ImageView) footerLayout.findViewById(R.id.footer_mode_icon)).setImageResource(icon);
    }

    /**
     * True when a settings screen stands above the pages (index: the drawer row shown, 0 for none).
     */
    public boolean canGoBack(int index) {
        return index != 0;
    }

    public void navigateBack() {
        showSection(0);
    }

    /**
     * The page fragment while the smart modes page is shown, else null.
     */
    public HomeFragment getSmartModeFragment() {
        Fragment page = getSupportFragmentManager().findFragmentById(R.id.container);
        return Constants.smartModesPage.equals(currentPage) && page instanceof HomeFragment ? (HomeFragment) page : null;
    }

    public boolean isInAlertMode(boolean state) {
        return state;
    }

    /**
     * Back closes the alert's message and leaves alert mode.
     */
    public void onBackPressedInAlertMode() {
        alertState = false;
        if (App.errorPopup != null) {
            App.errorPopup.dismiss();
        }
    }

    // ---- gateway ----

    public String getCurrentGatewayId() {
        return currentGatewayId;
    }

    public void setCurrentGatewayId(String gatewayId) {
        currentGatewayId = gatewayId;
    }

    /**
     * Another gateway became the current one: the drawer's rows follow the user's level there, and
     * the pages show it.
     */
    public void onGatewayChanged() {
        if (Account.getApiClient().getCurrentGateway() != null) {
            currentGatewayId = Account.getApiClient().getCurrentGateway().getGatewayId();
        }
        navigationDrawer.applyUserLevelRestrictions();
        navigationDrawer.updateAdapterItems();
        setCurrentPage(Constants.dashboardPage);
    }

    // ---- devices ----

    /** The dashboard tile's settings: the device's web page with its menu. */
    public void openDeviceSettings(String deviceId) {
        showDeviceScreen(new DeviceSettingsFragment(), "deviceId", deviceId);
    }

    /**
     * Shows the camera's live view and asks the server for its stream; the camera fragment plays
     * the stream URL of the reply.
     */
    public void openCamera(String deviceId, String deviceName, boolean hasPanTilt, HashMap<String, String> panTiltValues, boolean hasSendAudio) {
        Bundle args = new Bundle();
        args.putString("deviceId", deviceId);
        args.putString("deviceName", deviceName);
        args.putString("hasPanTiltCluster", String.valueOf(hasPanTilt));
        args.putSerializable("panTiltValues", panTiltValues);
        args.putString("hasSendAudioCapability", String.valueOf(hasSendAudio));
        showCamera(args).requestStreamStart();
    }

    /**
     * Plays an alert's recording in the camera view.
     */
    public void playVideo(String url) {
        Bundle args = new Bundle();
        args.putString("url", url);
        showCamera(args);
    }

    private CameraFragment showCamera(Bundle args) {
        CameraFragment camera = new CameraFragment();
        camera.setArguments(args);
        camera.show(getSupportFragmentManager(), CameraFragment.class.getSimpleName());
        getSupportFragmentManager().executePendingTransactions();
        return camera;
    }

    /** helpTopic: the string resource holding the help page's path on the docs site. */
    public void showDeviceHelp(String deviceId, String deviceName, int helpTopic) {
        showDeviceScreen(new DeviceHelpFragment(), "url", docsUrl(helpTopic), "deviceId", deviceId, "deviceName", deviceName);
    }

    /** A help or video topic's page: its path on the docs site, the help center's on its own site. */
    private String docsUrl(int topic) {
        return (topic == R.string.helpCenterUrlDashboardHelpResource ? App.getHelpUrl() : App.getDocsUrl()) + getString(topic);
    }

    public void showColorPicker(String deviceId) {
        showDeviceScreen(new ColorPickerFragment(), "deviceId", deviceId);
    }

    /** A device web page: page is its task. */
    public void showPage(String deviceId, String page) {
        showDeviceScreen(new WebCommunicationFragment(), "deviceId", deviceId, "task", page);
    }

    public void showDevice(String deviceId, String action) {
        showDeviceScreen(new DeviceDetailsFragment(), "deviceId", deviceId);
    }

    /** Shows a device screen as a dialog; arguments are key, value pairs. */
    private void showDeviceScreen(DialogFragment fragment, String... arguments) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < arguments.length; i += 2) {
            bundle.putString(arguments[i], arguments[i + 1]);
        }
        fragment.setArguments(bundle);
        fragment.show(getSupportFragmentManager(), fragment.getClass().getSimpleName());
    }

    public String getPendingGroupId() {
        return pendingGroupId;
    }

    public void setPendingGroupId(String groupId) {
        pendingGroupId = groupId;
    }

    public boolean isReturnToGroups() {
        return returnToGroups;
    }

    public void setReturnToGroups(boolean returnToGroups) {
        this.returnToGroups = returnToGroups;
    }

    // ---- pairing ----

    /** The landing page's pair button: the same add-device flow as the dashboard's add tile. */
    public void startPairing() {
        onAddDeviceTileClick();
    }

    /** The add tile while the gateway pairs: the progress of the joining devices. */
    public void onPairingTileClick() {
        new PairingExecutionFragment().show(getSupportFragmentManager(), "fragment_pairing_execution");
    }

    /**
     * The add tile: the list of device types to pair, or on a gateway of a "roc-" branch ("add
     * device or service") the pairing web page.
     */
    public void onAddDeviceTileClick() {
        Gateway gateway = Account.getApiClient().getCurrentGateway();
        if (gateway != null && gateway.getRocBranchFlag()) {
            new DevicePairingWebFragment().show(getSupportFragmentManager(), "fragment_pairing_web");
        } else {
            new DevicePairingExplanationFragment().show(getSupportFragmentManager(), "fragment_pairing_explanation");
        }
    }

    /** A device type of the pairing list: its help page, with its video when it has one. */
    public void showPairingInstructions(DeviceProperty deviceProperty, PairingDevice pairingDevice) {
        trackEvent(pairingDevice.getAnalyticsActionResource(), R.string.google_analytics_category_pairing);
        Bundle args = new Bundle();
        args.putString("url", docsUrl(pairingDevice.getUrlHelpResource()));
        args.putString("deviceName", getString(pairingDevice.getTitleResource()));
        args.putString("videoUrl", pairingDevice.getUrlVideoResource() == 0 ? "" : docsUrl(pairingDevice.getUrlVideoResource()));
        DevicePairingInstructionsFragment instructions = new DevicePairingInstructionsFragment();
        instructions.setArguments(args);
        instructions.show(getSupportFragmentManager(), "fragment_device_pairing_instructions");
    }

    // ---- analytics and messages ----

    public void trackEvent(int actionResId, int categoryResId) {
        tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                .setCategory(getString(categoryResId))
                .setAction(getString(actionResId))
                .setLabel(getString(R.string.google_analytics_label_empty))
                .build());
    }

    /**
     * Text of the error dialog that getErrorDialog() returns next.
     */
    public void setErrorMessage(String message) {
        errorDialog = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, null).create();
    }

    public Dialog getErrorDialog() {
        return errorDialog;
    }
}
