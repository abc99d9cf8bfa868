/*
 * Answers two JavaScript plugin actions from shared application state: whether the current login
 * type is anonymous, and the anonymous URL held in the app configuration. Both reply at once on
 * the calling thread with an OK result.
 */
package com.weldero.mobile.android.plugins.awanonymous;

import com.weldero.mobile.android.AWContainerApp;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONException;

public class AWAnonymous extends CordovaPlugin
{
    private static final String IS_ANONYMOUS_MODE = "isAnonymousMode";
    private static final String GET_ANONYMOUS_URL = "getAnonymousUrl";

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        if (IS_ANONYMOUS_MODE.equals(action))
        {
            // Compares the login type exactly with "anonymous", so a null or differently cased
            // value yields false.
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, "anonymous".equals(AWContainerApp.mSessionController.getLoginType())));
            return true;
        }
        else if (GET_ANONYMOUS_URL.equals(action))
        {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, AWContainerApp.appConfig.getAnonymousUrl()));
            return true;
        }

        return false;
    }
}
