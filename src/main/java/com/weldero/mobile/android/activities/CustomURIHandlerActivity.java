/*
 * Receives VIEW intents for a custom URI scheme, stores the launch URL and data from the URI on
 * the shared session controller, then hands over to StartupActivity. The launch URL comes from the
 * launchUrl query parameter, in either spelling, or else from the whole decoded URI. When a
 * parameter URL is given and the session is already valid, the activity just closes. An action of
 * profile seeds the server and user name from JSON data; otherwise a target parameter is passed on
 * as the app name to open.
 */
package com.weldero.mobile.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.appControllers.ServerController;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONObject;

/**
 * Handles custom URI schemes.
 */
public class CustomURIHandlerActivity extends Activity {
    public final static String LAUNCH_URL = "launchUrl";
    public final static String LAUNCH_URL_LOWER  = "launchurl";
    public final static String ACTION_Q_PARAM = "action";
    public final static String TARGET_Q_PARAM = "target";
    public final static String DATA_Q_PARAM = "data";
    public final static String GATEWAY_URL_FIELD = "gatewayUrl";
    public final static String USER_NAME_FIELD = "userName";
    private final static String TAG = "CustomURIHandlerActivity";

    private final static String PROFILE_ACTION = "profile";

    private ServerController mServerController = new ServerController();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri uri = intent.getData();
            if (uri != null) {
                String qParAction = uri.getQueryParameter(ACTION_Q_PARAM);
                String url = uri.getQueryParameter(LAUNCH_URL);
                // The camel-case parameter wins when both spellings are present.
                if (url == null) {
                    url = uri.getQueryParameter(LAUNCH_URL_LOWER);
                }
                try {
                    if (url != null) {
                        String launchUrl = url;
                        AWContainerApp.mSessionController.setLaunchURL(launchUrl);
                        // With a valid session the activity closes here and skips the data, action
                        // and target handling below.
                        if (AWContainerApp.mSessionController.isSessionValid() == true) {
                            finish();
                            return;
                        }
                    } else {
                        // Without a launchUrl parameter, the full URI decoded as UTF-8 becomes the
                        // launch URL. The checked encoding exception is only logged.
                        String launchUrl = URLDecoder.decode(uri.toString(),"UTF-8");
                        AWContainerApp.mSessionController.setLaunchURL(launchUrl);
                    }
                }
                catch (UnsupportedEncodingException exc) {
                    DebugLog.d(CustomURIHandlerActivity.TAG, exc.getLocalizedMessage());
                }
                String data = uri.getQueryParameter(DATA_Q_PARAM);
                if (data != null) {
                    AWContainerApp.mSessionController.setLaunchData(data);
                }
                // For a profile action, the launch data stored just above is cleared again after
                // it has been applied.
                if (PROFILE_ACTION.equals(qParAction)) {
                    processProfileAction(data);
                    AWContainerApp.mSessionController.clearLaunchData();
                    goHome("Processed CustomURIHandler processProfileAction", null);
                } else {
                    String target = uri.getQueryParameter(TARGET_Q_PARAM);
                    if (target != null) {
                        goHome("Target to be opened", target);
                    } else {
                        goHome("Handler does not cater for the supplied path yet!", null);
                    }
                }
            } else {
                goHome("No data (URI) found in intent?", null);
            }
        }
    }

    /**
     * Each field is applied only when the current value is empty and the JSON supplies a non-empty
     * one, so existing settings are never overwritten. optString gives an empty string for a
     * missing key, and any parse failure is caught and logged.
     */
    private void processProfileAction(final String data) {
        try {
            JSONObject jsonData = new JSONObject(data);
            String userName = jsonData.optString(USER_NAME_FIELD);
            String gatewayUrl = jsonData.optString(GATEWAY_URL_FIELD);
            if ((mServerController.getServer().equals("")) && (gatewayUrl.equals("") == false)) {
                mServerController.setServer(gatewayUrl);
            }
            if ((AWContainerApp.mSessionController.getUsername().equals("")) && (userName.equals("") == false)) {
                AWContainerApp.mSessionController.setUsername(userName);
            }
        } catch (Exception exc) {
            DebugLog.e(TAG, "Failed to parse profile action data - " + data, exc);
        }
    }

    /**
     * Always starts StartupActivity and closes this activity. A non-null target is passed as the
     * launch_app_name extra.
     */
    private void goHome(final String notifyMessage, final String target) {
        DebugLog.d(CustomURIHandlerActivity.TAG, notifyMessage);
        Intent launchNewAppIntent = new Intent(getBaseContext(), StartupActivity.class);

        if (target != null) {
            launchNewAppIntent.putExtra("launch_app_name", target);
        }
        startActivity(launchNewAppIntent);
        finish();
    }
}
