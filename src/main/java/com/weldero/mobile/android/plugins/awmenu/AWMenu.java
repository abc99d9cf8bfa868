/*
 * Lets page script drive the menus of the main app view: push installs a list of app commands,
 * receive hands the callback to the activity for menu events, and showMenu toggles the hamburger
 * menu. Calls made from the modal webview are refused. All other calls run on the UI thread.
 */
package com.weldero.mobile.android.plugins.awmenu;

import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.ModalAppWebviewActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class AWMenu
		extends CordovaPlugin {

	private static final String TAG = AWMenu.class.getSimpleName();

	@Override
	public boolean execute(final String action, final CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
		if (cordova.getActivity().getClass().equals(ModalAppWebviewActivity.class)) {
			callbackContext.error(action + " can only be used in main app view");
			return false;
		}

		final AppViewActivity activity = (AppViewActivity) cordova.getActivity();
		if ("push".equals(action)) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// args[0] must be a JSON array. On failure, the JSONException message is
						// sent back as the error text.
						JSONArray objects = args.getJSONArray(0);
						activity.configureAppCommands(objects);
						callbackContext.success();
					} catch (JSONException E) {
						DebugLog.d(TAG, "Push menu array", E);
						callbackContext.error(E.getMessage());
					}
				}
			});
			// A kept NO_RESULT is sent right away, before the posted task replies, so the callback
			// stays open until the success or error from the UI thread arrives.
			PluginResult noResult = new PluginResult(PluginResult.Status.NO_RESULT);
			noResult.setKeepCallback(true);
			callbackContext.sendPluginResult(noResult);
		}
		else if ("receive".equals(action)) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.enableMenus(callbackContext);
				}
			});
		}
		else if ("showMenu".equals(action)) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// showMenu never sends a reply to the callback.
					activity.toggleHamburgerMenu();
				}
			});
		}
		else {
			return false;
		}
		return true;
	}
}
