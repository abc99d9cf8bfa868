/*
 * Shows the server URL and lets the user change it while not signed in. Save disables the
 * controls, checks the URL's form, and then asks ServerController asynchronously whether the
 * server is valid, passing the online state and a fresh OtdsController. A valid URL is saved at
 * once, and RESULT_OK returned, when it matches the stored one or when none is stored. A different
 * URL first opens WipeActivity, and the save happens in onActivityResult only if that screen
 * returns RESULT_OK. Every failure path turns the controls back on.
 */
package com.weldero.mobile.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageButton;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.appControllers.OtdsController;
import com.weldero.mobile.android.appControllers.ServerController;
import com.weldero.mobile.android.appControllers.SessionController;

public class ServerActivity extends Activity {

    /**
     * Request code passed to startActivityForResult when opening the wipe screen.
     */
    public static int WIPE_REQUEST = 10;

    private ServerController mServerController = new ServerController();
    /**
     * The application-wide instance by default; setSessionController and setServerController put
     * another instance in its place.
     */
    private SessionController mSessionController = AWContainerApp.mSessionController;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_server);

        ImageButton cancelButton = cancelButton();
        cancelButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                closeView(false);
            }
        });

        ImageButton saveButton = saveButton();
        saveButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Disabled before the asynchronous check so the URL cannot be edited or saved
                // again while it runs. The wipe path leaves the controls disabled until
                // onActivityResult.
                enableControls(false);

                final String server = serverEditText().getText().toString();
                // The URL's form is checked locally first, so a malformed entry never reaches the
                // server check.
                if (isValidUrl(server)) {
                    OtdsController otdsController = new OtdsController();
                    mServerController.isValidServer(server, mSessionController.isOnline(), otdsController, new ServerController.ValidServerCallback() {
                        @Override
                        public void onComplete(boolean success) {
                            if (success) {
                                if (isServerChange(server)) {
                                    showServerChangeDialog(); // if user is clicking save button and the settings will result in a wipe
                                } else {
                                    enableControls(true);
                                    saveServerUrl(server); // there's no server change
                                }
                            } else {
                                enableControls(true);
                                showNonAppWorksServerError(); // if application cannot validate server settings
                            }
                        }
                    });

                } else {
                    enableControls(true);
                    showInvalidServerError(); // if the entered URL is not valid
                }
            }
        });

        configureControls();
    }

    // Replaces the SessionController used by this activity.
    void setSessionController(SessionController sessionController) {
        mSessionController = sessionController;
    }

    // Replaces the ServerController used by this activity.
    void setServerController(ServerController serverController) {
        mServerController = serverController;
    }

    void configureControls() {
        // If user cannot change the server, disable edit controls and save button.
        if (mSessionController.isSignedInOnline() || mSessionController.isSignedInOffline()) {
            // Removing both focusability and the key listener stops focusing as well as typing;
            // GONE also frees the button's layout space.
            serverEditText().setFocusable(false);
            serverEditText().setKeyListener(null);
            saveButton().setVisibility(View.GONE);
        }

        // The stored server is shown whether or not editing is allowed.
        if (mServerController.isServerSet()) {
            serverEditText().setText(mServerController.getServer());
        }
    }

    private ImageButton cancelButton() {
        return (ImageButton)findViewById(R.id.server_cancel_button);
    }

    ImageButton saveButton() {
        return (ImageButton)findViewById(R.id.server_save_button);
    }

    EditText serverEditText() {
        return (EditText)findViewById(R.id.server_edit_text);
    }

    /**
     * Cancel is disabled along with the field and Save, so the screen cannot be closed from its
     * button during the check or while the wipe screen is pending.
     */
    void enableControls(boolean enable) {
        serverEditText().setEnabled(enable);
        saveButton().setEnabled(enable);
        cancelButton().setEnabled(enable);
    }

    private void closeView(boolean success) {
        setResult(success ? RESULT_OK : RESULT_CANCELED);
        finish();
    }

    boolean isValidUrl(String serverUrl) {
        return mServerController.isValidUrl(serverUrl);
    }

    /**
     * A change exists only when a server is stored and the new text differs by String.equals,
     * which is exact; a value that differs only by a trailing slash still counts as a change and
     * leads to the wipe screen. With nothing stored the result is false, so a first save never
     * asks for a wipe.
     */
    boolean isServerChange(String newServer) {
        boolean isServerChange = false;
        if (mServerController.isServerSet()) {
            isServerChange = !mServerController.getServer().equals(newServer);
        }
        return isServerChange;
    }

    /**
     * Every save closes the screen with RESULT_OK.
     */
    private void saveServerUrl(String serverUrl) {
        mServerController.setServer(serverUrl);

        closeView(true);
    }

    // if the entered server URL is not valid
    private void showInvalidServerError() {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(getString(R.string.http_protocol_error_title));
        b.setMessage(getString(R.string.http_protocol_error_message));
        b.setNegativeButton(getString(R.string.settings_alert_ok), null);
        AlertDialog dialog = b.create();
        dialog.show();
    }

    // if the app cannot validate the entered server
    private void showNonAppWorksServerError() {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(getString(R.string.settings_server_not_found_title));
        b.setMessage(getString(R.string.settings_server_not_found_message));
        b.setNegativeButton(getString(R.string.settings_alert_ok), null);
        AlertDialog dialog = b.create();
        dialog.show();
    }

    // asks for the wipe that a server change requires
    private void showServerChangeDialog() {
        // Passes "newserver" under "wipeTrigger" to WipeActivity; its result arrives in
        // onActivityResult below.
        Intent wipeActivity = new Intent(this, WipeActivity.class);
        wipeActivity.putExtra("wipeTrigger", "newserver");
        startActivityForResult(wipeActivity, WIPE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reads the URL back from the field. The field stayed disabled while the wipe screen was
        // open, so it still holds the validated value; a cancelled wipe gives the controls back.
        if (resultCode == Activity.RESULT_OK)
            saveServerUrl(serverEditText().getText().toString());
        else
            enableControls(true);
    }
}
