package com.weldero.mobile.android.models;

import org.json.JSONObject;

/**
 * Container for managed device policy constraints that are provided by the runtime.
 */
public class MdmPolicyDataModel {

    public boolean offlineAccessPermitted;

    public boolean alertUserOnOfflineAccessUpdate;

    public boolean canStorePassword;

    public long passwordExpiry;

    /**
     * volatile lets the double-checked lock in getInstance publish a fully built instance to other
     * threads.
     */
    private static volatile MdmPolicyDataModel mInstance;

    /**
     * Instance is only directly instantiated in the class
     */
    private MdmPolicyDataModel() {
        reset();
    }

    /**
     * Resets and clears any sensitive data stored in the container.
     */
    public void reset()
    {
        // Defaults deny offline access and password storage; -1 marks no expiry time set.
        offlineAccessPermitted = false;
        alertUserOnOfflineAccessUpdate = true;
        canStorePassword = false;
        passwordExpiry = -1;
    }

    /**
     * Load data into generic policy data model. This method defines a mapping between JSON object
     * loaded from the API.
     *
     * @param source JSON object source to use
     */
    public void loadFromJSONObject(JSONObject source) {
        // optBoolean without a default yields false for missing keys. This includes
        // alertUserOnOfflineAccessUpdate, which reset sets to true.
        offlineAccessPermitted = source.optBoolean("offlineAccessPermitted");

        alertUserOnOfflineAccessUpdate = source.optBoolean("alertUserOnOfflineAccessUpdate");

        canStorePassword = source.optBoolean("canStorePassword");

        // The expiry timeout comes in seconds and is turned into an absolute time in milliseconds.
        long passwordExpiryTimeout = source.optLong("passwordExpiry");

        // Seconds become an absolute time in milliseconds, e.g. 3600 gives now + 3,600,000. A
        // missing value gives 0, so the expiry is the current time.
        passwordExpiry = System.currentTimeMillis() + (passwordExpiryTimeout * 1000L);
    }

    /**
     * Return the singleton instance of the data model
     * @return The instance of the policy data model
     */
    public static MdmPolicyDataModel getInstance() {

        // The second null check under the lock stops two threads from each creating an instance.
        if (mInstance == null) {
            synchronized (MdmPolicyDataModel.class) {
                if (mInstance == null) {
                    mInstance = new MdmPolicyDataModel();
                }
            }
        }

        return mInstance;
    }
};
