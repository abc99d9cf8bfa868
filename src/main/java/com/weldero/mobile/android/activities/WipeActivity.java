/*
 * Confirms and runs a data wipe requested through intent extras, then reports the outcome to the
 * calling activity. The "wipeTrigger" extra sets the dialog's title and text and decides whether
 * the user may cancel. An "admin" trigger starts the wipe as soon as the activity is created,
 * while the other triggers wait for the confirm button. All intent extras are passed to
 * WipeController, whose completion callback dismisses the dialog, may restart the app at
 * StartupActivity, sets RESULT_OK and finishes. Cancelling sets RESULT_CANCELED, which
 * StartupActivity treats as a declined wipe.
 */
package com.weldero.mobile.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.appControllers.WipeController;
import com.weldero.mobile.android.helpers.AlertDialogHelper;

public class WipeActivity extends Activity {
    private AlertDialog mDialog = null;
    private String mWipeTrigger;
    private WipeController mWipeController = null;
    private Bundle mWipeParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWipeParams = getIntent().getExtras();

        // Without a trigger no dialog is shown and no wipe is started.
        mWipeTrigger = mWipeParams.getString("wipeTrigger", null);

        if (mWipeTrigger != null) {
            showWipeDialog();
            if ("admin".equals(mWipeTrigger)) {
                beginDeviceWipe();
            }
        }
    }

    private void showWipeDialog() {
        // Unknown triggers keep header -1 and, like "admin", cannot be cancelled.
        int header = -1;
        boolean disableCancel = false;

        if ("admin".equals(mWipeTrigger)) {
            header = R.string.wipe_mdm_title;
            disableCancel = true;
        } else if ("newserver".equals(mWipeTrigger)) {
            header = R.string.wipe_server_title;
        } else if ("newuser".equals(mWipeTrigger)) {
            header = R.string.wipe_username_title;
        } else {
            disableCancel = true;
        }

        AlertDialog.Builder alertDialogBuilder = AlertDialogHelper.create(this);

        alertDialogBuilder.setIcon(R.mipmap.ic_launcher);

        if ("newuser".equals(mWipeTrigger)) {
            alertDialogBuilder.setTitle(header).setMessage(R.string.wipe_dialog_body_user);
        } else {
            alertDialogBuilder.setTitle(header).setMessage(R.string.wipe_dialog_body);
        }

        // For "admin" and unknown triggers no buttons are added, so the user can only wait for the
        // wipe to complete.
        if (disableCancel == false) {
            // the positive button's listener is set in the onShowListener so
            // that clicking it does not dismiss the dialog
            alertDialogBuilder.setNegativeButton(R.string.settings_cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            setResult(RESULT_CANCELED);
                            mDialog.dismiss();
                            finish();
                        }
                    }).setPositiveButton(R.string.wipe_dialog_confirm, null);
        }

        mDialog = alertDialogBuilder.create();

        // Set the wipe button click listener here so as to not dismiss the
        // dialog
        mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button wipeButton = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                wipeButton
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Both buttons are disabled so the wipe cannot be started twice or
                                // cancelled while it runs.
                                view.setEnabled(false);
                                Button cancelButton = mDialog
                                        .getButton(DialogInterface.BUTTON_NEGATIVE);
                                if (cancelButton != null) {
                                    cancelButton.setEnabled(false);
                                }

                                beginDeviceWipe();
                            }
                        });
            }
        });

        // Dismissing the dialog with back or by touching outside it is handled exactly like the
        // cancel button.
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                setResult(RESULT_CANCELED);
                mDialog.dismiss();
                finish();
            }
        });

        mDialog.show();
    }

    private Boolean beginDeviceWipe() {
        // The sign-in state is captured before the wipe, so the callback decides about signing off
        // based on the state that held before wiping.
        final boolean wasLoggedIn = AWContainerApp.mSessionController.isSignedInOnline();
        Boolean wipeStarted = false;

        // Only the first call creates the controller and returns true; later calls, such as a
        // confirm click after an admin wipe has started, return false.
        if (mWipeController == null && mWipeParams != null) {
            mWipeController = new WipeController(mWipeParams, new WipeController.WipeCompleteCallback() {
                @Override
                public void onComplete() {
                    mDialog.dismiss();
                    boolean didSignout = false;

                    // "admin" always signs off, and "newserver" signs off only if the user was
                    // signed in online beforehand. The "didSignoff" extra tells the caller that a
                    // restart was started.
                    if ("admin".equals(mWipeTrigger)) {
                        signOffApplication();
                        didSignout = true;
                    } else if ("newserver".equals(mWipeTrigger) && wasLoggedIn)  {
                        signOffApplication();
                        didSignout = true;
                    }
                    if (didSignout) {
                        Intent intent = new Intent();
                        intent.putExtra("didSignoff", true);
                        setResult(RESULT_OK, intent);
                    } else {
                        setResult(RESULT_OK);
                    }
                    finish();
                }
            });
            wipeStarted = true;
        }
        return wipeStarted;
    }

    private void signOffApplication() {
        // StartupActivity is restarted in a new task with existing activities cleared, so startup
        // begins again from the splash screen.
        Intent restartIntent = new Intent(this, StartupActivity.class);
        restartIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(restartIntent);
    }
}
