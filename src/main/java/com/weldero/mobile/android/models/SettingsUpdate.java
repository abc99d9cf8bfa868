/*
 * Carries a server address and a user name between components as a Serializable Intent extra under
 * SETTINGS_UPDATE_DATA.
 */
package com.weldero.mobile.android.models;

import android.content.Intent;

import java.io.Serializable;

public class SettingsUpdate implements Serializable {
    public static final String SETTINGS_UPDATE_DATA = "settings.update";
    private String serverAddress;
    private String userName;
    public SettingsUpdate(String serverAddress, String userName) {
        this.serverAddress = serverAddress;
        this.userName = userName;
    }
    public String getServerAddress() { return serverAddress; }
    public String getUserName() { return userName; }
    /**
     * Returns null when the extra is missing, when it is not a SettingsUpdate, or when i is null,
     * because every exception is caught.
     */
    public static SettingsUpdate getSettingsUpdate(Intent i) {
        SettingsUpdate settings = null;
        try {
            settings = (SettingsUpdate) i.getSerializableExtra(SETTINGS_UPDATE_DATA);
        } catch (Exception e) {
            // eat it
        }
        return settings;
    }

}
