package com.weldero.mobile.android.appControllers;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.StringUtil;

/**
 * Keeps one cached string per app in preferences. Every method uses the same key, so a set
 * replaces the whole cache rather than merging into it.
 */
public class AWCacheController {
    String mAppName;

    public AWCacheController(String appName) {
        this.mAppName = appName;
    }

    /**
     * Get all of the cache data for this application
     * @return String with the cached data
     */
    public String getAllCacheData() {
        return this.getDataFromPreferences();
    }

    /**
     * Mass set the cache.  Will overwrite whatever is in there
     * @param data the data to cache; null or empty clears the cache
     */
    public void setAllCacheData(String data) {

        // Null, empty and null-valued strings remove the key, so a later read falls back to "{}".
        if (StringUtil.isNullEmptyOrNullValue(data)) {
            this.clearAllCacheData();
        }
        else {
            AWContainerApp.mPrefsController.setPrefString(makeKey(), data);
        }
    }

    /**
     * Clear all values for the cache
     */
    public void clearAllCacheData () {
        AWContainerApp.mPrefsController.clearPref(makeKey());
    }

    /**
     * Read the cached data from preferences
     * @return data from preferences, or "{}" if there is none
     */
    private String getDataFromPreferences() {
        return AWContainerApp.mPrefsController.getPrefString(makeKey(), "{}");
    }

    private String makeKey() {
        // For example, app name "notes" gives the key "notes_CACHE".
        return this.mAppName + "_CACHE";
    }
}
