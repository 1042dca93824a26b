package com.teldatec.ozom.app;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;

import com.teldatec.ozom.model.DeviceProperty;
import com.teldatec.ozom.model.PairingDevice;

import java.util.HashMap;

/**
 * The main screen, opened by LoginActivity after a login: the pages (dashboard, smart modes,
 * alerts, activity log), the navigation drawer and the settings screens above them.
 */
public class MainActivity extends AppCompatActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks,
        HomeFragment.OnFragmentInteractionListener, AlertsFragment.OnFragmentInteractionListener,
        ActivityLogFragment.OnFragmentInteractionListener {

    public com.google.android.gms.analytics.g tracker;
    public int currentIndex;
    public View footerContainer;
    public boolean reconnectingShown;
    public View popupParent;
    public View drawerPanel;
    public View contentPanel;
    public String topFragmentTag;
    public boolean alertState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.cancelCountdown();
        App.setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        App.onPause(true);
        super.onPause();
    }

    // ---- drawer and sections ----

    @Override
    public void onNavigationDrawerItemSelected(int position) {
    }

    public NavigationDrawerFragment getNavigationDrawer() {
        return null;
    }

    public NavigationDrawerFragment getNavigationDrawerFragment() {
        return getNavigationDrawer();
    }

    public void selectSection(int sectionNumber) {
    }

    public void onSectionAttached(int sectionNumber) {
    }

    public void showSection(int sectionNumber) {
    }

    public void openSectionAt(int sectionNumber) {
    }

    public void showContainer(int containerId) {
    }

    public void prepareContainer(int containerId) {
    }

    public void showFragmentContainer(int containerId) {
    }

    public boolean hasFragment(String tag) {
        return false;
    }

    public void popTopFragment() {
    }

    public boolean isPanelOpen(View panel) {
        return false;
    }

    public void openPanel(View panel) {
    }

    public void closePanel() {
    }

    public WebViewFragment getActiveFragment() {
        return null;
    }

    // ---- pages ----

    public String getCurrentPage() {
        return null;
    }

    public void setCurrentPage(String page) {
    }

    public void refreshCurrentPage() {
    }

    public void showCurrentPage() {
    }

    public void updateToolbarForPage(String page) {
    }

    public void setModeIcon(RelativeLayout footerLayout) {
    }

    public boolean canGoBack(int index) {
        return false;
    }

    public void navigateBack() {
    }

    public HomeFragment getSmartModeFragment() {
        return null;
    }

    public boolean isInAlertMode(boolean state) {
        return state;
    }

    public void onBackPressedInAlertMode() {
    }

    // ---- gateway ----

    public String getCurrentGatewayId() {
        return null;
    }

    public void setCurrentGatewayId(String gatewayId) {
    }

    public String getShownGatewayId() {
        return getCurrentGatewayId();
    }

    public String getDisplayedGatewayId() {
        return getCurrentGatewayId();
    }

    public void onGatewayChanged() {
    }

    // ---- devices ----

    public void openDeviceSettings(String deviceId) {
    }

    public void openCamera(String deviceId, String deviceName, boolean hasPanTilt, HashMap<String, String> panTiltValues, boolean hasSendAudio) {
    }

    public void playVideo(String url) {
    }

    public void showDeviceHelp(String deviceId, String deviceName, int helpTopic) {
    }

    public void showColorPicker(String deviceId) {
    }

    public void showGroups(String deviceId, String action) {
    }

    public void showPage(String deviceId, String page) {
    }

    public void showDevice(String deviceId, String action) {
    }

    public String getPendingGroupId() {
        return "";
    }

    public void setPendingGroupId(String groupId) {
    }

    public boolean isReturnToGroups() {
        return false;
    }

    public void setReturnToGroups(boolean returnToGroups) {
    }

    // ---- pairing ----

    public void startPairing() {
    }

    public void onPairingTileClick() {
    }

    public void onAddDeviceTileClick() {
    }

    public void showPairingInstructions(DeviceProperty deviceProperty, PairingDevice pairingDevice) {
    }

    // ---- analytics and messages ----

    public void trackEvent(int actionResId, int categoryResId) {
    }

    public void sendAnalyticsEvent(int actionResId, int categoryResId) {
        trackEvent(actionResId, categoryResId);
    }

    public void trackAnalyticsEvent(int actionResId, int categoryResId) {
        trackEvent(actionResId, categoryResId);
    }

    public void setErrorMessage(String message) {
    }

    public Dialog getErrorDialog() {
        return null;
    }
}
