/*
 * Carries out a device wipe requested by a notification Bundle. The constructor copies the
 * trigger, server address, session tokens and confirmation details from the Bundle, then starts
 * DeviceWipeTask on the thread pool. In the background the task resets files, clears all
 * preferences and deletes the encryption keys. An admin trigger also flags the remote wipe, may
 * log off and return to StartupActivity, and posts a confirmation. For any other trigger, the
 * server and session values from the Bundle are restored after the wipe; the callback then runs.
 */
package com.weldero.mobile.android.appControllers;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.HttpRequestTask;
import com.weldero.mobile.android.activities.StartupActivity;

public class WipeController {
	/**
	 * Bundle keys and trigger values; only ADMIN and NEWUSER are compared against mWipeTrigger
	 * here.
	 */
	public static final String WIPE_TRIGGER = "wipeTrigger";
	public static final String ADMIN = "admin";
	public static final String NEWUSER = "newuser";
	public static final String NEWSERVER = "newserver";
	public static final String SERVER_ADDRESS = "serverAddress";
	public static final String OTAG_TOKEN = "otagtoken";
	public static final String OTDS_TICKET = "otdsticket";
	public static final String OAUTH_TOKEN = "oauthtoken";
	public static final String OAUTH_TOKEN_TYPE = "oauthtokentype";
	public static final String OAUTH_REFRESH_TOKEN = "oauthrefreshtoken";
	public static final String SESSION_EXPIRY = "sessionexpiry";
	public static final String USERNAME = "username";

	public interface WipeCompleteCallback {
		void onComplete();
	}

	private String mWipeTrigger;
	private String mUsername;
	private String mServerAddress;
	private String mClientId;
	private String mCallbackUrl;
	private String mCallbackToken;

	private String mOtagToken;
	private String mOtdsTicket;
	private String mOauthToken;
	private String mOauthTokenType;
	private String mOauthRefreshToken;
	private long mSessionExpiry;

	private ServerController mServerController = new ServerController();
	private WipeCompleteCallback mCallback;

	public WipeController(Bundle notificationData, WipeCompleteCallback callback) {
		mWipeTrigger = notificationData.getString(WIPE_TRIGGER, null);
		mUsername = notificationData.getString(USERNAME, null);
		mServerAddress = notificationData.getString(SERVER_ADDRESS, null);
		mCallbackUrl = notificationData.getString("actionUrl", null);
		mCallbackToken = notificationData.getString("oneTimeToken", null);
		// Read before the wipe clears stored state, so the confirmation can still send the client
		// id.
		mClientId = AWContainerApp.mSessionController.getClientId();
		mCallback = callback;
		mOtagToken = notificationData.getString(OTAG_TOKEN, null);
		mOtdsTicket = notificationData.getString(OTDS_TICKET, null);
		mOauthToken = notificationData.getString(OAUTH_TOKEN, null);
		mOauthTokenType = notificationData.getString(OAUTH_TOKEN_TYPE, null);
		mOauthRefreshToken = notificationData.getString(OAUTH_REFRESH_TOKEN, null);
		mSessionExpiry = notificationData.getLong(SESSION_EXPIRY, 0);

		// The wipe starts as soon as the object is built; there is no separate start call.
		beginDeviceWipe();
	}

	private Boolean beginDeviceWipe() {
		DeviceWipeTask deviceWipeTask = new DeviceWipeTask();
		deviceWipeTask.executeTask();

		return true;
	}

	private Boolean doDeviceWipe() {
		PrefsController prefsController = AWContainerApp.mPrefsController;
		// Order matters: preferences are cleared before the keys are removed, and
		// kPrefDidRemoteWipe is set afterwards so the flag survives the clear.
		AWContainerApp.mFileManager.resetFileSystem();
		prefsController.clearAllPrefs();

		prefsController.removeEncryptionKeys();
		// Passes true only when the trigger is "newuser".
		AWContainerApp.Application.resetOnWipe(NEWUSER.equals(mWipeTrigger));

		// if an Admin wipe
		if (ADMIN.equals(mWipeTrigger)) {
			prefsController.setPrefBoolean(PrefsController.kPrefDidRemoteWipe, true);
			// if the wipe command is not from New User then logoff before being thrown back to the login page
			if (AWContainerApp.Application.isInForeground() && !mWipeTrigger.equals(NEWUSER)) {
				// Only a foreground app with an online session is logged off; StartupActivity is
				// then launched as a new task that replaces the existing activity stack.
				if (AWContainerApp.mSessionController.isSignedInOnline()) {
					AWContainerApp.mSessionController.doLogoff();
					Intent intent = new Intent(AWContainerApp.Application, StartupActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
					AWContainerApp.Application.startActivity(intent);
				}
			}
			sendWipeConfirmation(); //Send the wipe confirmation for an admin wipe.
		}
		return true;
	}


	private void sendWipeConfirmation() {
		// Each header is written as "name;value".
		String[] extraHeaders = new String[]{
				"token;" + mCallbackToken,
				"clientId;" + mClientId,
				"type;wipe"
		};

		new HttpRequestTask.Builder()
				.setUrl(mCallbackUrl)
				.setContentType("application/json")
				.setExtraHeaders(extraHeaders)
				.setNoHeaders("false")
				.setMethod("POST")
				.buildAndExecute();
	}

	private class DeviceWipeTask extends AsyncTask<Void, Void, Boolean> {

		public void executeTask(Void... params) {
			// Runs on the shared thread pool rather than on AsyncTask's default serial executor.
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean wipeSuccess = false;

			// doDeviceWipe always returns true, and onPostExecute does not read the result.
			wipeSuccess = doDeviceWipe();

			return wipeSuccess;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the main thread after the wipe, so these values are written after
			// clearAllPrefs and are kept; a null or unknown trigger also takes this branch.
			if (!ADMIN.equals(mWipeTrigger)) {
				mServerController.setServer(mServerAddress);
				AWContainerApp.mSessionController.setOtagToken(mOtagToken);
				AWContainerApp.mSessionController.setOtdsTicket(mOtdsTicket);
				AWContainerApp.mSessionController.setAccessToken(mOauthToken);
				AWContainerApp.mSessionController.setTokenType(mOauthTokenType);
				AWContainerApp.mSessionController.setSessionExpiry(mSessionExpiry);
				AWContainerApp.mSessionController.setRefreshToken(mOauthRefreshToken);
			}

			// The callback runs after the restore, on the main thread.
			if (mCallback != null) mCallback.onComplete();
		}
	}
}
