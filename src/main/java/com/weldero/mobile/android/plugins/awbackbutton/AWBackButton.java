/*
 * Cordova plugin that passes a web-side "backButtonTap" action to the hosting main app view
 * activity and then reports success. A call made from the modal web view, or any other action
 * name, gets an error callback instead.
 */
package com.weldero.mobile.android.plugins.awbackbutton;

import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.ModalAppWebviewActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;

public class AWBackButton extends CordovaPlugin {
	private static final String TAG = "AWBackButton";
	AppViewActivity mActivity = null;
	CallbackContext mCallbackContext = null;
	
	public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {

		// This is an exact class match, so only ModalAppWebviewActivity itself is refused, and any
		// other activity is cast to AppViewActivity below.
		if(cordova.getActivity().getClass().equals(ModalAppWebviewActivity.class)) {
			callbackContext.error(action + " can only be used in main app view");
			return false;
		}

		mActivity = (AppViewActivity) cordova.getActivity();
		mCallbackContext = callbackContext;

		if ("backButtonTap".equals(action)) {
			mActivity.backButtonTap();
			mCallbackContext.success();
		} else {
			mCallbackContext.error("Method not found");
			return false;
		}

		return true;
	}
}
