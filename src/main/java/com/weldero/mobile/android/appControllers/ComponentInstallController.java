/*
 * Starts installs for each component in the shared component list whose status is "installable" or
 * "updatable" and that has no install in progress. Each is handed to a new AppInstallController as
 * type "app" when its types include "app", and as "component" otherwise. The log line is written
 * after the install has been started.
 */
package com.weldero.mobile.android.appControllers;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.models.AppDataModel;
import com.weldero.mobile.android.models.AppListDataModel;

public class ComponentInstallController {

    private static final String TAG = "ComponentInstallCtrl";

    private AppListDataModel mAppList;

    public void updateComponents() {
        bindToAppList(AWContainerApp.mComponentsListData);

        for (String key : mAppList.keySet()) {
            AppDataModel app = mAppList.get(key);

            if (("installable".equals(app.installStatus) || "updatable".equals(app.installStatus)) && !app.installInProgress) {
                new AppInstallController(null, app.name, app.types.contains("app") ? "app" : "component").startInstall();
                if ("installable".equals(app.installStatus)) {
                    DebugLog.d(TAG, "Installing Component: " + app.name);
                }
                if ("updatable".equals(app.installStatus)) {
                    DebugLog.d(TAG, "Updating Component: " + app.name);
                }

            }
        }
    }

    private void bindToAppList(AppListDataModel appList) {
        mAppList = appList;
    }

}
