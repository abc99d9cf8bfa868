/*
 * Launches a document-scanning activity when JavaScript calls "scanDocument" and returns the
 * scan's result string to that caller. execute stores the callback context and registers
 * onActivityResult with the hosting AppViewActivity. It then starts DocumentProjectActivity for a
 * result, and onActivityResult answers the stored callback with the string or an error. Both
 * methods share the callback field, so execute must run before a result arrives.
 */
package com.weldero.mobile.android.plugins.awscanner;

import android.app.Activity;
import android.content.Intent;

import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.DocumentProjectActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;

public class AWScanner extends CordovaPlugin {
    /**
     * Extra key read from the returned intent to get the scan result string.
     */
    public final static String DOCUMENT_SCANNER_RESULT = "document_scanner_result";
    private int DOCUMENT_SCANNER_REQUEST = 0x1F9;
    private CallbackContext mCallbackContext = null;

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        AppViewActivity currentActivity = (AppViewActivity) cordova.getActivity();

        if ("scanDocument".equals(action)) {
            // A null or missing first argument leaves mode 0, which is passed on as the
            // RESULT_TYPE extra.
            int modeIndex = 0;
            if (!args.isNull(0)) {
                modeIndex = args.getInt(0);
            }

            Intent intent = new Intent(currentActivity, DocumentProjectActivity.class);
            intent.putExtra("RESULT_TYPE", modeIndex);

            mCallbackContext = callbackContext;
            // Registered before the activity starts so that the host forwards its result to this
            // plugin.
            currentActivity.setAppWorksActivityResultCallback(this::onActivityResult);
            currentActivity.startActivityForResult(this, intent, DOCUMENT_SCANNER_REQUEST);

            return true;
        }

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent){
        // Any other request code, a non-OK result or a missing result string falls through to the
        // single error reply below.
        boolean enabled = false;
        if (requestCode == DOCUMENT_SCANNER_REQUEST && resultCode == Activity.RESULT_OK)  {
            String result = intent.getStringExtra(DOCUMENT_SCANNER_RESULT);
            if (result != null) {
                enabled = true;
                mCallbackContext.success(result);
            }
        }

        if (enabled == false) {
            mCallbackContext.error("Unable to scan document");
        }
    }

}
