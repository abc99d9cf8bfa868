/*
 * Keeps the server address in the preference store and checks URLs against it; server validation
 * is handed off to OtdsController.
 */
package com.weldero.mobile.android.appControllers;

import android.net.Uri;

import com.weldero.mobile.android.AWContainerApp;

import java.util.Arrays;
import java.util.List;

public class ServerController {

	private List<String> VALID_PROTOCOLS =  Arrays.asList("http", "https");
	/**
	 * Same text as PrefsController.kPrefServerAddress and without "encrypted", so the address is
	 * stored as plain text.
	 */
	private String SERVER_KEY = "ServerAddress";
	private PrefsController mPrefsController = AWContainerApp.mPrefsController;

	public String getServer() {
		// Returns "" when no address has been stored.
		return mPrefsController.getPrefString(SERVER_KEY, "");
	}

	public String getServer(String defaultValue) {
		return mPrefsController.getPrefString(SERVER_KEY, defaultValue);
	}

	public boolean isServerSet() {
		return mPrefsController.hasPref(SERVER_KEY);
	}

	public void setServer(String serverAddress) {
		mPrefsController.setPrefString(SERVER_KEY, serverAddress);
	}

	public boolean isValidUrl(String url) {
		Uri uri = Uri.parse(url);
		return VALID_PROTOCOLS.contains(uri.getScheme());
	}

	/**
	 * True when url has the server's scheme, host and port, so the session's headers may go with
	 * it. For example, with the server https://gw.example.com, https://gw.example.com/files/a.pdf
	 * is the server's and https://cdn.example.com/a.pdf is not.
	 */
	public boolean isServerUrl(String url) {
		Uri server = Uri.parse(getServer());
		Uri target = Uri.parse(url);
		return server.getHost() != null && server.getHost().equalsIgnoreCase(target.getHost())
				&& server.getScheme().equalsIgnoreCase(target.getScheme()) && server.getPort() == target.getPort();
	}

	public void isValidServer(final String otdsUrl, final boolean checkOtds, OtdsController otdsController, final ValidServerCallback callback) {
		// With checkOtds false the callback gets false at once, and otdsUrl is never checked.
		if (!checkOtds) {
			callback.onComplete(false);
			return;
		}

		otdsController.validateOtdsUrl(otdsUrl, new OtdsController.ValidateUrlCallback() {
			@Override
			public void onComplete(boolean success) { callback.onComplete(success); }
		});
	}

	public interface ValidServerCallback {
		void onComplete(boolean success);
	}
}
