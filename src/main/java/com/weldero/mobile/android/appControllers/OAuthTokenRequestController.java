/*
 * Turns the result of an OAuth token request into session state and a callback. A 200 body
 * carrying an "error" value reports its description; otherwise the refresh token (if present), the
 * access token model and the LOGGEDIN state are stored, the SSO ticket is removed, and
 * onRequestComplete is called. Non-200 codes, negative codes and unreadable bodies all end in
 * onErrorComplete.
 */
package com.weldero.mobile.android.appControllers;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HttpRequestResult;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class OAuthTokenRequestController {

  private static final String TAG = OAuthTokenRequestController.class.getSimpleName();

  /**
   * Stored by handlePostResponse for the helpers below, which call it without a null check.
   */
  private OAuthTokenRequestCallback mCallback = null;

  public interface OAuthTokenRequestCallback {
    void onRequestComplete();

    void onErrorComplete(String errorStr);
  }

  public void handlePostResponse(HttpRequestResult result,
                                 OAuthTokenRequestCallback callback) {

    mCallback = callback;
    if (result.getResponseCode() >= 0) {
      if (HttpURLConnection.HTTP_OK == result.getResponseCode()) {
        onPostSuccess(result.getResponseBody());
      }
      else // regular http error
      {
        // Uses the error string when there is one, otherwise the code, e.g. "401".
        String errStr = result.hasError() ?
            result.getErrorString() : ""+result.getResponseCode();
        onPostFailure(errStr);
      }
    } else {
      // SSL or other error occurred
      String errStr = result.hasError() ?
          result.getErrorString() : result.getResponseCode()+"";
      onPostFailure(errStr);
    }
  }

  private void onPostSuccess(String responseBody) {
    try {
      JSONObject jo = new JSONObject(responseBody);
      // isNull is true both when "error" is missing and when it is JSON null, so only a real value
      // takes the error path; a missing "error_description" then throws and reports the exception
      // text.
      if (!jo.isNull("error")) {
        String errorDescription = jo.getString("error_description");
        mCallback.onErrorComplete(errorDescription);
      } else {
        // The refresh token is stored before the access token is read, so a body missing
        // "access_token" still keeps the new refresh token and then reports failure.
        if (jo.has("refresh_token")) {
          String refreshToken = jo.getString("refresh_token");
          AWContainerApp.mSessionController.setRefreshToken(refreshToken);
        }

        String accessToken = jo.getString("access_token");
        String tokenType = jo.getString("token_type");
        long expiresIn = jo.getLong("expires_in");

        AWContainerApp.mSessionController.setOAuthModel(accessToken, tokenType, expiresIn);

        OtdsSsoTicketController.removeOtdsSsoTicket();

        // Successfully got an access token
        AWContainerApp.mSessionController.setSessionState(SessionController.SessionState.LOGGEDIN);

        // Notify the success listeners
        mCallback.onRequestComplete();
      }
    } catch (JSONException e) {
      DebugLog.d(TAG,
          "Login response JSON decode error", e);
      onPostFailure(e.toString());
    }
  }

  private void onPostFailure(String error) {
    // Notify the fail listeners
    mCallback.onErrorComplete(error);
  }
}
