/*
 * Gives page script access to launch state held by the app's session controller. The launch URL
 * and the launch data can each be read or cleared, the configured custom URI scheme can be read,
 * and a deep link listener can be registered on the hosting activity. Every known action returns
 * true. Reading a null URL or null data sends an error instead of success. Unknown actions return
 * false.
 */
package com.weldero.mobile.android.plugins.awlauncher;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.activities.AppViewActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;

public class AWLauncher
		extends CordovaPlugin {
	private final static String GET_LAUNCH_URL = "getLaunchURL";
	private final static String CLEAR_LAUNCH_URL = "clearLaunchURL";
	private final static String GET_LAUNCH_DATA = "getLaunchData";
	private final static String CLEAR_LAUNCH_DATA = "clearLaunchData";
	private final static String GET_CUSTOM_SCHEME = "getCustomScheme";
	private final static String REGISTER_LISTENER = "registerListener";

	@Override
	public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
		if (GET_LAUNCH_URL.equals(action)) {
			// A null launch URL takes the error path with "No launch url" rather than succeeding
			// with no value.
			if (AWContainerApp.mSessionController.getLaunchURL() == null) {
				callbackContext.error("No launch url");
			}
			else {
				callbackContext.success(AWContainerApp.mSessionController.getLaunchURL());
			}
			return true;
		}
		else if (CLEAR_LAUNCH_URL.equals(action)) {
			AWContainerApp.mSessionController.clearLaunchURL();
			callbackContext.success();
			return true;
		}
		else if (GET_LAUNCH_DATA.equals(action)) {
			// The launch data follows the same rule: null gives the error "No launch data".
			if (AWContainerApp.mSessionController.getLaunchData() == null) {
				callbackContext.error("No launch data");
			}
			else {
				callbackContext.success(AWContainerApp.mSessionController.getLaunchData());
			}
			return true;
		}
		else if (CLEAR_LAUNCH_DATA.equals(action)) {
			AWContainerApp.mSessionController.clearLaunchData();
			callbackContext.success();
			return true;
		}
		else if (GET_CUSTOM_SCHEME.equals(action)) {
			callbackContext.success(AWContainerApp.appConfig.getCustomUriScheme());
			return true;
		}
		else if (REGISTER_LISTENER.equals(action)) {
			((AppViewActivity) cordova.getActivity()).registerDeepLinkReceiver(callbackContext);
			// The callback context is handed to registerDeepLinkReceiver and no reply is sent
			// here, so answering it is left to the activity.
			return true;
		}
		else {
			return false;
		}
	}
}
