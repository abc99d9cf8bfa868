/*
 * Answers the script action "getPreferredLanguage" with the device's default locale as a JSON
 * object: the bare language code, the full language tag, and that full tag again under "value".
 * Any other action returns false, so Cordova reports it as unknown.
 */
package com.weldero.mobile.android.plugins.awglobalization;

import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;
import org.json.JSONObject;

public class AWGlobalization
		extends CordovaPlugin {
	/**
	 * These are the JSON keys of the reply. They are package-visible and not final.
	 */
	static String LANGUAGE_SHORT = "short";
	static String LANGUAGE_FULL = "full";
	static String VALUE = "value";

	private static final String TAG = "AWGlobalization";

	@Override
	public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
		if ("getPreferredLanguage".equals(action)) {
			JSONObject response = new JSONObject();
			String shortLanguage = Locale.getDefault().getLanguage();
			// Locale.toLanguageTag() gives a well-formed tag such as "en-US"
			// while the short form stays "en".
			String fullLanguage = Locale.getDefault().toLanguageTag();

			response.put(LANGUAGE_SHORT, shortLanguage);
			response.put(LANGUAGE_FULL, fullLanguage);
			// "value" holds the full tag, for example "en-US", not the short "en".
			response.put(VALUE, fullLanguage);

			callbackContext.success(response);
			return true;
		}
		else {
			return false;
		}
	}
}
