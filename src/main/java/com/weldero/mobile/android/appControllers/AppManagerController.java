/*
 * Records in preferences which apps have been run, as a JSON array of names under
 * "appsHasRunList", and reads an app's version from a given list. Both has-run methods load the
 * array fresh from preferences on each call and test membership through isInList.
 */
package com.weldero.mobile.android.appControllers;

import android.util.Log;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.models.AppDataModel;
import com.weldero.mobile.android.models.AppListDataModel;

import org.json.JSONArray;
import org.json.JSONException;

public class AppManagerController {

    private static final String TAG = AppManagerController.class.getSimpleName();

    public boolean hasAppRun(String appName) {
        JSONArray appsHasRunList = AWContainerApp.mPrefsController.getPrefJSONArray("appsHasRunList", new JSONArray());

        if (isInList(appName, appsHasRunList)) {
            return true;
        }
        return false;
    }

    public void setAppHasRun(String appName) {

        JSONArray appsHasRunList = AWContainerApp.mPrefsController.getPrefJSONArray("appsHasRunList", new JSONArray());

        // The name is added only when absent, so repeated calls keep one entry; the array is
        // written back either way.
        if (!isInList(appName, appsHasRunList)) {
            appsHasRunList.put(appName);
        }

        AWContainerApp.mPrefsController.setPrefJSONArray("appsHasRunList", appsHasRunList);
    }

    /**
     * Returns "" when the app is not in the list.
     */
    public String getAppVersion(String appName, AppListDataModel appList) {
        String version = "";

        AppDataModel app = appList.get(appName);

        if (app == null) {

            return version;
        }

        version = app.version;

        return version;
    }

    /* ***************************
     * PRIVATE METHODS
     * ***************************
     */

    private boolean isInList(String Value, JSONArray list) {

        // Matching is exact and case-sensitive. A null list ends the search with false, and so
        // does an element that getString cannot read, after its error is logged.
        if (list == null) {
            return false;
        }

        JSONArray apps = list;

        try {

            for (int i = 0; i < apps.length(); i++) {
                String app = apps.getString(i);
                if (Value.equals(app)) {
                    return true;
                }
            }

        } catch (JSONException e) {
            Log.e(TAG, e.getLocalizedMessage());
        }

        return false;
    }
}
