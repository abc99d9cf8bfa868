/*
 * Runs the update of the configured single app behind a modal dialog that cannot be dismissed
 * until the install ends. onCreate looks up the app, shows the dialog when its status is
 * "updatable", and starts an AppInstallController. Its completion callback either enables the Done
 * button or first swaps in an error message and then enables it. Both paths mark the single app as
 * updated in the config.
 */
package com.weldero.mobile.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.appControllers.AppInstallController;
import com.weldero.mobile.android.helpers.AlertDialogHelper;
import com.weldero.mobile.android.models.AppDataModel;

/**
 * <p>
 * Displays a modal dialog while the single app is updated. This activity
 * relies on information provided by AWContainerApp.
 */
public class SingleAppUpdateActivity extends AWActivity {

    private static final String TAG = "SingleAppUpdateActivity";

    private String mAppName = null;
    private String mDisplayName = null;
    private AlertDialog mDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception in this block, such as a missing list entry leaving app null, lands in the
        // catch, which still shows the dialog, with an empty name and an error message.
        try {
            AppDataModel app = AWContainerApp.mAppsListData.get(AWContainerApp.appConfig.getSingleAppName());
            if ("updatable".equals(app.installStatus)) {
                mAppName = app.name;
                mDisplayName = app.displayName;
                createDialog();
            }

            // The controller is built even when the status is not "updatable", in which case
            // mAppName is still null.
            AppInstallController controller = new AppInstallController(this, mAppName, "app");
            controller.setCompleteCallback(new AppInstallController.InstallCompleteCallback() {
                @Override
                public void onComplete(boolean updated) {
                    if (updated) {
                        enableFinish();
                    } else {
                        postError();
                    }
                }
            });
            controller.startInstall();
        } catch (Exception e) {
            DebugLog.d(TAG, "Missing app.", e);
            createDialog();
            postError();
        }
    }

    private void createDialog() {
        AlertDialog.Builder builder = AlertDialogHelper.create(this);
        // String.replace throws on a null replacement, so a missing display name puts an empty
        // string in the "$1" slot.
        String bodyText = getResources().getString(R.string.app_update_body).replace("$1", mDisplayName == null ? "" : mDisplayName);
        builder.setTitle(R.string.app_update_title).setMessage(bodyText)
                .setPositiveButton(R.string.lib_done_starting, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                }).setCancelable(false);

        mDialog = builder.create();
        mDialog.show();
        // The positive button exists only after show(), so it is disabled here; with
        // setCancelable(false), the dialog then has no way out until enableFinish runs.
        mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    }

    private void enableFinish() {
        mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
        AppDataModel app = AWContainerApp.mAppsListData.get(AWContainerApp.appConfig.getSingleAppName());
        // This flag is set on success and, through postError, on failure too.
        AWContainerApp.appConfig.setSingleAppDidUpdate(true);
    }

    private void postError() {
        mDialog.setMessage(getResources().getString(R.string.app_install_error));
        enableFinish();
    }

    @Override
    public void activityResult(int requestCode, int resultCode, Intent data) {
        // unused
    }
}
