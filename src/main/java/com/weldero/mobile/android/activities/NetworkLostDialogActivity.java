/*
 * Shows one alert when the network connection is lost, worded by whether MDM policy permits
 * offline access. Dismissing it just closes this activity when offline use is allowed; otherwise
 * it first logs off and restarts the app at StartupActivity in a new, cleared task.
 */
package com.weldero.mobile.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.helpers.AlertDialogHelper;

public class NetworkLostDialogActivity extends Activity {
    private static final String TAG = OfflineDisabledDialogActivity.class.getSimpleName();
    private AlertDialog mDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showDialog();
    }

    private void showDialog() {
        AlertDialog.Builder builder = AlertDialogHelper.create(this);
        int messageId = R.string.net_dialog_offline;
        // Logout wording is chosen when policy forbids offline access, matching the logoff done in
        // the button handler.
        if (!AWContainerApp.mMdmPolicyDataModel.offlineAccessPermitted)
            messageId = R.string.net_dialog_logout;
        builder.setTitle(R.string.net_dialog_title)
                .setMessage(messageId)
                .setPositiveButton(R.string.error_dialog_dismiss, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Policy is read again at click time, so a change while the dialog is open
                        // decides the outcome; starting from the application context needs
                        // FLAG_ACTIVITY_NEW_TASK.
                        if (!AWContainerApp.mMdmPolicyDataModel.offlineAccessPermitted) {
                            AWContainerApp.mSessionController.doLogoff();
                            Intent start = new Intent(AWContainerApp.Application, StartupActivity.class);
                            start.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            AWContainerApp.Application.startActivity(start);
                        }
                        NetworkLostDialogActivity.this.finish();
                    }
                });
        mDialog = builder.create();
        mDialog.show();
    }
}
