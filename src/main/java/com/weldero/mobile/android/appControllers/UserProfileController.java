/*
 * Fetches the signed-in user's profile over HTTP and hands the parsed UserDataModel, or an error
 * text, to one stored callback. requestUserProfile saves the callback and issues a GET. The
 * response then goes through handleUserProfileResponse into either the success or the failure
 * path. isDifferentUsername separately compares a typed username with the profile's name.
 */
package com.weldero.mobile.android.appControllers;

import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HttpRequestResult;
import com.weldero.mobile.android.HttpRequestTask;
import com.weldero.mobile.android.models.UserDataModel;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

public class UserProfileController {

	//member variables
	private static final String TAG = "UserProfileController";
	private ServerController mServerController = new ServerController();
	private HttpRequestTask mHttpRequestTask = null;
	/**
	 * Shared by all requests: a new request or setCallback replaces it, and each response goes to
	 * whichever callback is set when it arrives.
	 */
	private UserProfileControllerCallback mCallback = null;

	public interface UserProfileControllerCallback {
		void onSuccess(UserDataModel userDataModel);
		void onError(String error);
	}

	public String getUserProfileUrl() {
		// Built from the stored server address; with no address set, this is just
		// "/v3/admin/auth".
		return mServerController.getServer() + "/v3/admin/auth";
	}

	public void requestUserProfile(String url, UserProfileControllerCallback callback) {
		mCallback = callback;

		mHttpRequestTask = new HttpRequestTask();
		mHttpRequestTask.setCallback(new HttpRequestTask.HttpRequestCallback() {
			@Override
			public void OnComplete(HttpRequestResult result) {
				handleUserProfileResponse(result);
			}
		});

		mHttpRequestTask.executeTask(url, "GET", "", "", "", "");
	}

	public void handleUserProfileResponse(HttpRequestResult result) {

		// A negative code means no HTTP status was received; both that and any status other than
		// 200 go to onError with the result's error text.
		if (result.getResponseCode() >= 0) {
			if (HttpURLConnection.HTTP_OK == result.getResponseCode())
				onUserProfileSuccess(result.getResponseBody());
			else
				onUserProfileFailure(result.getErrorString());
		} else {
			onUserProfileFailure(result.getErrorString());
		}
	}

	private void onUserProfileSuccess(String response) {
		try {
			JSONObject jsonResponse = new JSONObject(response);
			UserDataModel userData = new UserDataModel();
			userData.loadFromJSONObject(jsonResponse);
			mCallback.onSuccess(userData);
		} catch (JSONException e) {
			DebugLog.d(TAG, "", e);
			// A body that is not a JSON object reports the parse message through onError instead
			// of onSuccess.
			onUserProfileFailure(e.getLocalizedMessage());
		}
	}

	private void onUserProfileFailure(String error) {
		mCallback.onError(error);
	}

	public boolean isDifferentUsername(String username, UserDataModel userData) {
		// the username set in the controller may be of the form "name@otdsdirectory" if sign up completes successfully
		// in this case, we need to check if the "name" portion matched the current user model data
		boolean changed = false;
		// A null or empty username never counts as different.
		if (username != null && username.length() != 0 && !username.equals(userData.userName))
			changed = true;

		if (changed) {
			String[] userNameSegment = userData.userName.split("@");
			// split can return an empty array
			if (userNameSegment.length > 0) {
				// Example: username "jdoe" against userName "JDoe@dir" splits to ["JDoe", "dir"];
				// "jdoe" equals "jdoe" after lowercasing, so the result is false.
				changed = !userNameSegment[0].toLowerCase().equals(username.toLowerCase());
			}
			// if username has three segments (user@otds@2fid), compare user@otds
			if (changed && userNameSegment.length == 3) {
				String majorUsername = userNameSegment[0] + "@" + userNameSegment[1];
				// Example: "a@dir" against "a@dir@2f" fails the first-segment test, then matches
				// "a@dir" ignoring case, so the result is false.
				changed = !majorUsername.equalsIgnoreCase(username);
			}
		}
		return changed;
	}

	public void setCallback(final UserProfileControllerCallback callback) {
		mCallback = callback;
	}
}
