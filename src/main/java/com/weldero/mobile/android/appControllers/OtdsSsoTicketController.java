/*
 * Static helpers for getting an SSO ticket from the token endpoint and for storing the ticket and
 * refresh token. getOtdsSsoTicketParameters builds the refresh request as JSON,
 * jsonObjectToUrlEncodedString turns it into a form body, and getOtdsSsoTicketFromEndpoint POSTs
 * it with a caller-supplied task and returns the parsed reply. The ticket is kept in preferences
 * under a single key, while the refresh token lives in the session controller. getOtdsSsoTicketUrl
 * maps a login URL to the token URL and is also used by OtdsRefreshController.
 */
package com.weldero.mobile.android.appControllers;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HttpRequestResult;
import com.weldero.mobile.android.HttpRequestTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class OtdsSsoTicketController {
    static String KEY_OTDS_SSO_TICKT = "otds_sso_ticket";
    public static String REQUEST_GRANT_TYPE = "grant_type";
    public static String REQUEST_SCOPE = "scope";
    public static String REQUEST_OTDS_SSO_TICKET = "otdsssoticket";
    public static String REQUEST_CLIENT_ID = "client_id";
    public static String REQUEST_REFRESH_TOKEN = "refresh_token";

    public static String DATA_KEY_ACCESS_TOKEN = "access_token";
    public static String DATA_KEY_REFRESH_TOKEN = "refresh_token";
    public static String DATA_KEY_TOKEN_TYPE = "token_type";
    public static String TOKEN_TYPE_OTDS_SSO = "OTDSSSO";

    public static String URL_OAUTH = "oauth2/token";
    public static String URL_LOGIN = "login";

    private static String TAG = OtdsSsoTicketController.class.getSimpleName();

    public interface OtdsTicketCallback {
        void success(JSONObject data);
        void error(String error);
    }

    /**
     * Success is reported only for a 200 whose body parses as a JSON object. Any other outcome
     * goes to error, carrying either the parse message or the result's error string.
     */
    public void getOtdsSsoTicketFromEndpoint(HttpRequestTask task, String url, JSONObject parameters, final OtdsTicketCallback callback) {

        String formEncodedParams = jsonObjectToUrlEncodedString(parameters);

        task.setCallback(new HttpRequestTask.HttpRequestCallback() {
            @Override
            public void OnComplete(HttpRequestResult result) {
                if (result.getResponseCode() == 200) {
                    try {
                        JSONObject json = new JSONObject(result.getResponseBody());
                        callback.success(json);

                    } catch (JSONException e) {
                        callback.error(e.getLocalizedMessage());
                    }
                } else {
                    callback.error(result.getErrorString());
                }
            }
        });
        String contentType = "application/x-www-form-urlencoded";

        task.executeTask(url, "POST", formEncodedParams, contentType, "", "");
    }

    public static String getOtdsSsoTicketUrl (String originalLoginUrl) {
        String ticketUrl = originalLoginUrl;
        // lastIndexOf means only the final "login" is replaced, so an earlier one in the host or
        // path is kept; for example, ".../login?x=1" becomes ".../oauth2/token?x=1". With no
        // match, the URL is returned unchanged.
        int loginIndex = originalLoginUrl.lastIndexOf(URL_LOGIN);
        if (loginIndex >= 0) {
            ticketUrl = originalLoginUrl.substring(0, loginIndex) + URL_OAUTH
                    + originalLoginUrl.substring(loginIndex + URL_LOGIN.length());
        }
        return ticketUrl;
    }

    /**
     * Each key and value is URL-encoded as UTF-8 and the pairs are joined with "&" in the object's
     * key order, so {"grant_type":"refresh_token"} gives "grant_type=refresh_token". An empty
     * object gives "", and on an exception the pairs built so far are returned.
     */
    public static String jsonObjectToUrlEncodedString(JSONObject jsonParams) {
        String formParams = "";

        int cnt = 0;
        Iterator<?> keys = jsonParams.keys();
        try {
            while (keys.hasNext()) {
                String key = keys.next().toString();

                if (cnt > 0) {
                    formParams += "&";
                }

                formParams += URLEncoder.encode(key, "UTF-8") + "="
                        + URLEncoder.encode(jsonParams.get(key).toString(), "UTF-8");
                cnt++;
            }
        } catch (JSONException e) {
            DebugLog.e(TAG, e.getLocalizedMessage());
        } catch (UnsupportedEncodingException e) {
            DebugLog.e(TAG, e.getLocalizedMessage());
        }
        return formParams;
    }

    /**
     * The grant type value reuses REQUEST_REFRESH_TOKEN, that is "refresh_token". Because
     * JSONObject.put with a null value removes the key, a null client id or refresh token is left
     * out of the parameters.
     */
    public static JSONObject getOtdsSsoTicketParameters(String clientId, String refreshToken) {
        JSONObject parameters = new JSONObject();

        try {
            parameters.put(REQUEST_GRANT_TYPE, REQUEST_REFRESH_TOKEN);
            parameters.put(REQUEST_SCOPE, REQUEST_OTDS_SSO_TICKET);
            parameters.put(REQUEST_CLIENT_ID, clientId);
            parameters.put(REQUEST_REFRESH_TOKEN, refreshToken);

        } catch (JSONException e) {
            DebugLog.e(TAG, e.getLocalizedMessage());
        }

        return parameters;
    }

    public static String getOtdsSsoTicket() {
        // Returns null when no ticket has been stored.
        return AWContainerApp.mPrefsController.getPrefString(KEY_OTDS_SSO_TICKT, null);
    }

    public static String getRefreshToken() {
        return AWContainerApp.mSessionController.getRefreshToken();
    }

    public static void setOtdsSsoTicket(String ticket) {
        AWContainerApp.mPrefsController.setPrefString(KEY_OTDS_SSO_TICKT, ticket);
    }

    public static void setRefreshToken(String refreshToken) {
        AWContainerApp.mSessionController.setRefreshToken(refreshToken);
    }

    public static void removeOtdsSsoTicket() {
        AWContainerApp.mPrefsController.clearPref(KEY_OTDS_SSO_TICKT);
    }

    public static void removeRefreshToken() {
        AWContainerApp.mSessionController.clearRefreshToken();
    }
}
