package com.teldatec.ozom.model;

import com.teldatec.ozom.websocket.DeviceManager;

/**
 * The signed-in user as the navigation drawer reads it: the session's API client with its
 * current gateway, and the account's username.
 */
public class AppState {
    private final DeviceManager apiClient;

    private AppState(DeviceManager apiClient) {
        this.apiClient = apiClient;
    }

    /** Null until the session's API client exists. */
    public static AppState getCachedUser() {
        return Account.getApiClient() != null ? new AppState(Account.getApiClient()) : null;
    }

    public Gateway getGateway() {
        return apiClient.getCurrentGateway();
    }

    public static String getUsername() {
        return Account.getUsername();
    }
}
