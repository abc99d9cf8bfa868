/*
 * Bridges JavaScript requests for the gateway address, online status, authentication data and OTDS
 * single sign-on tickets to the shared session controller. Each execute call reads the app name
 * from the host activity, then runs the chosen action on the Cordova thread pool. Authentication
 * either returns the current credentials or starts a refresh through SessionController. Its
 * callbacks, or onActivityResult when the refresh launched an activity, end in sendAuthResponse.
 * That method assembles a JSON object of tokens, user details and gateway data and answers through
 * the single stored callback field.
 */
package com.weldero.mobile.android.plugins.awauth;

import android.app.Activity;
import android.content.Intent;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HttpRequestTask;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.ModalAppWebviewActivity;
import com.weldero.mobile.android.appControllers.OtdsSsoTicketController;
import com.weldero.mobile.android.appControllers.ServerController;
import com.weldero.mobile.android.appControllers.SessionController;
import com.weldero.mobile.android.helpers.CommonAccess;
import com.weldero.mobile.android.models.OtdsLoginUrlModel;
import com.weldero.mobile.android.models.UserDataModel;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class AWAuth extends CordovaPlugin {

	private Activity         mActivity = null;
	private CallbackContext  mCallbackContext = null;

	private static final String TAG = "AWAuth";

	private static final String AUTHENTICATE = "authenticate";
	private static final String AUTH_OBJECT = "authobject";
	private static final String GATEWAY = "gateway";
	private static final String ONLINE = "online";
	private static final String OTDS_SSO_TICKET = "otdsssoticket";

	/**
	 * These fields capture the shared container objects when the plugin is constructed, except the
	 * server controller, which is a new instance per plugin.
	 */
	private SessionController mSessionController = AWContainerApp.mSessionController;
	private ServerController mServerController = new ServerController();
	private UserDataModel mUserData = AWContainerApp.mUserData;
	private OtdsLoginUrlModel mOtdsLoginModel = AWContainerApp.mOtdsLoginUrlData;
	private String mAppName;

	@Override
	public boolean execute(String action, final CordovaArgs args,
						   final CallbackContext callbackContext) throws JSONException {

		mActivity = cordova.getActivity();
		// Uses an exact class match for ModalAppWebviewActivity; any other host is cast to
		// AppViewActivity, which throws ClassCastException if the host is neither.
		if(mActivity.getClass().equals(ModalAppWebviewActivity.class)){
			mAppName = ((ModalAppWebviewActivity)mActivity).getAppName();
		} else {
			mAppName = ((AppViewActivity)mActivity).getAppName();
		}

		if (GATEWAY.equals(action)) {
			// The gateway, online and ticket actions answer through the callback captured for this
			// call, unlike authentication, which uses the shared field.
			cordova.getThreadPool().execute(new Runnable() {
				public void run() {
					callbackContext.success(mServerController.getServer());
				}
			});

			return true;
		} else if (ONLINE.equals(action)) {
			cordova.getThreadPool().execute(new Runnable() {
				public void run() {
					sendOnlineStatus(callbackContext);
				}
			});

			return true;
		} else if (AUTHENTICATE.equals(action) || AUTH_OBJECT.equals(action)) {
			// This field is overwritten on each authenticate call. sendAuthResponse, the refresh
			// callbacks and onActivityResult answer whichever of them came last.
			mCallbackContext = callbackContext;
			cordova.getThreadPool().execute(new Runnable() {
				public void run() {
					authenticate(args);
				}
			});

			return true;
		} else if (OTDS_SSO_TICKET.equals(action)) {
			cordova.getThreadPool().execute(new Runnable() {
				public void run() {
					getOtdsSsoTicket(callbackContext);
				}
			});

			return true;
		}

		return false;
	}

	/**
	 * Authenticate the user, or re-authenticate immediately if requested
	 * @param args
	 */
	private void authenticate(CordovaArgs args) {
		// A first argument that is missing, null or not a boolean leaves forceRefresh false, so
		// authenticate() with no arguments reuses a valid session.
		Boolean forceRefresh = false;
		if (!args.isNull(0)) {
			try {
				forceRefresh = args.getBoolean(0);
			} catch (JSONException e) {
				DebugLog.d(TAG, String.format("AWAuth.authentication parameter exception: %s", e.getLocalizedMessage()));
				// Ignore, default forceRefresh is false if parameter is null or invalid type
			}
		}

		// no refresh; return existing credentials, if session is valid
		if (!forceRefresh && mSessionController.isSessionValid()) {
			sendAuthResponse(true);
		} else {
			// The flag is set before the refresh starts and cleared again by onRefresh, onError
			// and sendAuthResponse.
			mSessionController.setIsReauthenticating(true);
			mSessionController.beginAuthenticationRefresh(forceRefresh, new SessionController.AuthRefreshCallback() {
				@Override
				public Activity getActivity() {
					return mActivity;
				}

				@Override
				public CordovaPlugin getPlugin() {
					return AWAuth.this;
				}

				@Override
				public void onRefresh(SessionController.SessionState state) {
					mSessionController.setIsReauthenticating(false);
					// Only a LOGGEDIN state counts as success; any other state sends the generic
					// authentication error.
					sendAuthResponse(state == SessionController.SessionState.LOGGEDIN);
				}

				@Override
				public void onError(String message) {
					mSessionController.setIsReauthenticating(false);
					mCallbackContext.error(message);
				}
			});
		}
	}

	/**
	 * Send authentication response data to the calling JavaScript function
	 * @param success
	 */
	private void sendAuthResponse(boolean success) {
		// Cleared here as well because this method is also reached from onActivityResult and the
		// cached-session path, which bypass the refresh callbacks.
		mSessionController.setIsReauthenticating(false);

		if (success) {

			JSONObject result = new JSONObject();

			try {
				JSONObject authData = new JSONObject();

				// AuthResponse
				JSONObject authResponse = mSessionController.getAuthResponse();
				if (authResponse != null) {
					authData.put("authResponse", authResponse);

					// The addtl object is copied to the top level of the result, beside authData,
					// not inside it.
					if (!authResponse.isNull("addtl")) {
						result.put("addtl", authResponse.getJSONObject("addtl"));
					}
				}

				// Send token properties, where available
				setIfNonEmpty(authData, "accessToken", mSessionController.getAccessToken());
				setIfNonEmpty(authData, "tokenType", mSessionController.getTokenType());
				setIfNonEmpty(authData, "otagtoken", mSessionController.getOtagToken());

				// OAuth sessions report the cached OTDS SSO ticket, which is omitted when null;
				// other sessions report the ticket stored by the session controller.
				if( mSessionController.isOAuthSession() ) {
					setIfNonEmpty(authData, "otdsticket", OtdsSsoTicketController.getOtdsSsoTicket());
				}
				else {
					setIfNonEmpty(authData, "otdsticket", mSessionController.getOtdsTicket());
				}

				setIfNonEmpty(authData, "firstName", mUserData.firstName);
				setIfNonEmpty(authData, "lastName", mUserData.lastName);
				setIfNonEmpty(authData, "fullName", mUserData.fullName);
				setIfNonEmpty(authData, "email", mUserData.email);
				setIfNonEmpty(authData, "userId", mUserData.userID);
				setIfNonEmpty(authData, "title", mUserData.title);
				setIfNonEmpty(authData, "phone", mUserData.phone);

				// These five keys skip the emptiness check; JSONObject.put with a null value
				// removes the key instead of storing it.
				authData.put("clientId", mSessionController.getClientId());
				authData.put("gatewayUrl", mServerController.getServer());
				authData.put("sharedDocumentUrl", CommonAccess.getFileStorageLocationForApp(mAppName));
				authData.put("loginType", mSessionController.getLoginType());
				authData.put("authorizationHeader", mSessionController.getAuthorizationObject());

				result.put("authData", authData);

				// Cookies are refreshed only when the host is an AppViewActivity, not the modal
				// web view activity.
				if(cordova.getActivity() instanceof AppViewActivity) {
					AWContainerApp.updateWebViewCookies();
				}
			} catch (JSONException ex) {
				// A JSON failure is only logged, and success is still sent with whatever the
				// result held so far.
				DebugLog.d(TAG, "Authenticate", ex);
			}

			mCallbackContext.success(result);
		} else {
			mCallbackContext.error("Unable to authenticate user.");
		}
	}

	/**
	 * Send current online status to calling JavaScript function
	 */
	private void sendOnlineStatus(CallbackContext callbackContext) {
		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, isOnline()));
	}

	/**
	 * Determine whether the application is online
	 * @return
	 */
	private boolean isOnline() {
		// Both checks must pass: working offline reports false even when the controller sees a
		// connection.
		return !mSessionController.isWorkingOffline() && mSessionController.isOnline();
	}

	/**
	 * The SessionController may have launched an activity and we didn't know at the time.
	 * This will be a watchout for this. This is only called if the inherited plugin called
	 * cordova.startActivityForResult.
	 */
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only AUTH_REFRESH_REQUEST counts as an authentication result. Any other code is reported as an
		// error.
		if (requestCode == SessionController.AUTH_REFRESH_REQUEST){
			// OTDS logins are completed through doLogin
			if("otds".equals(mSessionController.getLoginType())) {
				// For OTDS logins the result code is ignored; doLogin is called with null first
				// two arguments and its outcome alone decides the response.
				mSessionController.doLogin(null, null, mSessionController.getLoginType(),new SessionController.NormalLoginCompleteCallback(){
					@Override
					public void onSuccess() {
						sendAuthResponse(true);
					}

					@Override
					public void onError(String error) {
						sendAuthResponse(false);
					}
				});

			}else {
				// Other login types succeed only when the launched activity returned RESULT_OK.
				sendAuthResponse(resultCode == Activity.RESULT_OK);
			}
		}else {
			mCallbackContext.error("Error during authentication attempt.");
		}
	}

	/**
	 * Set the specified value for the specified property on the specified object as long as value is a non-null, non-empty String
	 * @param object
	 * @param property
	 * @param value
	 * @throws JSONException
	 */
	private void setIfNonEmpty(JSONObject object, String property, String value) throws JSONException {
		if (isNonEmptyString(value)) {
			object.put(property, value);
		}
	}

	/**
	 * Returns true if the specified String is non-null, non-empty, and is not equal to the string "null"
	 * @param value
	 * @return
	 */
	private boolean isNonEmptyString(String value) {
		// For example null, "" and "null" return false, while " " returns true because whitespace
		// is not trimmed.
		return value != null && value.length() > 0 && !"null".equals(value);
	}

	/**
	 * Retrieve a new OTDS SSO Ticket for the current user
	 * @param callbackContext
	 */
	private void getOtdsSsoTicket(final CallbackContext callbackContext) {
		// Three cases: an OAuth session signed in online with a valid session uses the OTDS SSO
		// ticket controller, a non-OAuth online valid session uses the session's own ticket, and
		// anything else fails with "No online session".
		if( mSessionController.isOAuthSession() && mSessionController.isSignedInOnline() && mSessionController.isSessionValid() ) {

			String currentTicket = OtdsSsoTicketController.getOtdsSsoTicket();
			// A cached ticket is returned as is; only when none is cached is a new one requested
			// with the stored refresh token and the login model's client id.
			if( currentTicket == null ) {
				HttpRequestTask task = new HttpRequestTask();

				String ticketUrl = OtdsSsoTicketController.getOtdsSsoTicketUrl(mOtdsLoginModel.getLoginUrl());

				JSONObject parameters = OtdsSsoTicketController.getOtdsSsoTicketParameters(mOtdsLoginModel.getClientId(), OtdsSsoTicketController.getRefreshToken());

				OtdsSsoTicketController controller = new OtdsSsoTicketController();
				controller.getOtdsSsoTicketFromEndpoint(task, ticketUrl, parameters, new OtdsSsoTicketController.OtdsTicketCallback() {
					@Override
					public void success(JSONObject result) {
						try {
							// An error field in the response wins over any tokens it also carries.
							if( !result.isNull("error") ) {
								callbackContext.error(result.getString("error"));
							}
							else if( !result.isNull("token_type") && !result.isNull("refresh_token") && !result.isNull("access_token") ) {
								String tokenType = result.getString("token_type");
								// Only a response whose token_type equals TOKEN_TYPE_OTDS_SSO
								// updates the stored refresh token and cached ticket; otherwise
								// nothing is stored.
								if( OtdsSsoTicketController.TOKEN_TYPE_OTDS_SSO.equals(tokenType) ) {
									OtdsSsoTicketController.setRefreshToken(result.getString("refresh_token"));
									String ticket = result.getString("access_token");
									OtdsSsoTicketController.setOtdsSsoTicket(ticket);
									callbackContext.success(ticket);
								}
								else {
									callbackContext.error("Response ticket was not of type: " + OtdsSsoTicketController.TOKEN_TYPE_OTDS_SSO);
								}
							}
							else {
								callbackContext.error("Response did not include required properties");
							}
						}
						catch( JSONException ex ) {
							callbackContext.error(ex.getLocalizedMessage());
						}
					}

					@Override
					public void error(String message) {
						callbackContext.error(message);
					}
				});
			}
			else {
				callbackContext.success(currentTicket);
			}
		}
		else if( mSessionController.isSignedInOnline() && mSessionController.isSessionValid() ) {
			String ticket = mSessionController.getOtdsTicket();
			if( ticket != null ) {
				callbackContext.success(ticket);
			}
			else {
				callbackContext.error("No OTDS Ticket available");
			}
		}
		else {
			callbackContext.error("No online session");
		}
	}
}
