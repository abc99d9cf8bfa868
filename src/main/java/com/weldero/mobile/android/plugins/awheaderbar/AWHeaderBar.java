/*
 * Lets page script read and change the header bar of the main app view: set or get its
 * configuration, set its buttons, and mask it. Every action is refused with an error while the
 * modal webview activity is showing. Otherwise the activity is cast to AppViewActivity and the
 * work is posted to the UI thread, so execute returns true before any reply is sent. For setHeader
 * and setHeaderButtons, the reply comes from the activity methods, which are given the callback
 * context.
 */
package com.weldero.mobile.android.plugins.awheaderbar;

import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.ModalAppWebviewActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AWHeaderBar
		extends CordovaPlugin {

	private static final String TAG = AWHeaderBar.class.getSimpleName();

	@Override
	public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
		// This compares exact classes, so only ModalAppWebviewActivity itself is refused here.
		if (cordova.getActivity().getClass().equals(ModalAppWebviewActivity.class)) {
			callbackContext.error(action + " can only be used in main app view");
			return false;
		}

		// Any other hosting activity is assumed to be an AppViewActivity for the cast to hold.
		final AppViewActivity activity = (AppViewActivity) cordova.getActivity();
		if ("setHeader".equals(action)) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// args[0] must be a JSON object. A missing or non-object value goes to the
						// catch and fails the call.
						JSONObject jsonObject = args.getJSONObject(0);
						activity.setTopBarConfig(jsonObject, callbackContext);
					} catch (JSONException E) {
						DebugLog.d(TAG, "SetHeader", E);
						callbackContext.error("Header configuration not provided correctly.");
					}
				}
			});
		}
		else if ("getHeader".equals(action)) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The current top bar configuration is read on the UI thread and sent as the
					// OK payload.
					PluginResult r = new PluginResult(PluginResult.Status.OK, activity.getTopBarConfig());
					callbackContext.sendPluginResult(r);
				}
			});
		}
		else if ("setHeaderButtons".equals(action)) {
			setHeaderButtons(args, callbackContext);
		}
		else if ("maskHeader".equals(action)) {
			maskHeader(args, callbackContext);
		}
		else { //Invalid action
			return false;
		}
		return true;
	}

	public void setHeaderButtons(final JSONArray args, final CallbackContext callbackContext) {
		final AppViewActivity activity = (AppViewActivity) cordova.getActivity();
		Runnable executeSetHeaderButtons = new Runnable() {
			@Override
			public void run() {
				JSONArray headerButtonItems = new JSONArray();
				try {
					// The button items are expected as a JSON array at args[0].
					headerButtonItems = args.getJSONArray(0);
				}
				catch (JSONException E) {
					DebugLog.d(TAG, "setHeaderButtons", E);

					PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, "Array of buttons not provided correctly.");
					callbackContext.sendPluginResult(pluginResult);
				}
				activity.setHeaderButtons(headerButtonItems, callbackContext);
			}
		};

		activity.runOnUiThread(executeSetHeaderButtons);

	}

	public void maskHeader(final JSONArray args, final CallbackContext callbackContext) {
		final AppViewActivity activity = (AppViewActivity) cordova.getActivity();
		Runnable maskHeader = new Runnable() {
			@Override
			public void run() {
				// args[0] is read as a boolean. When it is absent or can't be converted, the
				// default false is passed.
				boolean canNavigate = false;
				try {
					canNavigate = args.getBoolean(0);
				}
				catch (JSONException e) {//swallow it. Go with default.
				}
				activity.maskHeader(canNavigate);
				// An OK reply with no payload is sent only after the mask has been applied.
				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
				callbackContext.sendPluginResult(pluginResult);
			}
		};
		activity.runOnUiThread(maskHeader);
	}
}
