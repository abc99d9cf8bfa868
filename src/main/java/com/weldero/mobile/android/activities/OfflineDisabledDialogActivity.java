/*
 * Shows one error alert saying offline access is disabled and closes the activity when the dismiss
 * button is pressed.
 */
package com.weldero.mobile.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.weldero.mobile.android.R;
import com.weldero.mobile.android.helpers.AlertDialogHelper;

public class OfflineDisabledDialogActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showAdminDialog();
    }

    private void showAdminDialog() {
        AlertDialog.Builder builder = AlertDialogHelper.create(this);
        builder.setTitle(R.string.error_dialog_title)
               .setMessage(R.string.settings_offline_disable)
               .setPositiveButton(R.string.error_dialog_dismiss, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                       // Dismissing only closes the activity; no logoff or navigation follows.
                       finish();
                   }
               });
        builder.create();
        builder.show();
    }
}
