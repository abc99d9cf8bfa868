/*
 * Works out how the app should sign in by asking the configured server for its login URL. The
 * result is written into the shared session controller and login-URL model on AWContainerApp.
 * getOtdsLoginUrl starts an asynchronous GET, and handleLoginUrlResponse then picks a login type
 * of normal, anonymous, otds, oauth2 or offline. For otds and oauth2 it also builds a query-string
 * template, and those two types get a reachability check of the login page before the stored
 * callback hears success or error. validateOtdsUrl is a separate HEAD probe that reports only
 * whether the answer was 200.
 */
package com.weldero.mobile.android.appControllers;

import android.net.Uri;
import android.text.TextUtils;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HttpRequestResult;
import com.weldero.mobile.android.HttpRequestTask;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.models.OtdsLoginUrlModel;

import org.json.JSONException;
import org.json.JSONObject;

public class OtdsController {
    /**
     * Holds one pending callback per controller instance. A second getOtdsLoginUrl call replaces
     * it, and the asynchronous handlers read it when the response arrives.
     */
    private LoginUrlCallback mCallback = null;
    private ServerController mServerController = new ServerController();

    private SessionController sessionController(){
        return AWContainerApp.mSessionController;
    }

    // Keys of the /v3/admin/auth/loginurl response
    public static final String RESPONSE_SUPPORTS_ANONYMOUS_ACCESS = "supportsAnonymousAccess";
    public static final String RESPONSE_LOGIN_URL = "loginUrl";
    public static final String RESPONSE_CLIENT_ID = "clientId";

    /**
     * Percent-encoded return-URI template. getReturnUri fills {SCHEME} and {METHOD}, and the
     * result is placed into the {RETURN_URI} slot of the query-string templates below.
     */
    private final static String RETURN_URI = "{SCHEME}%3A%2F%2F%3Faction%3Dauth%26method%3D{METHOD}";
    /**
     * {USERNAME} is still present in both query-string templates after handleLoginUrlResponse
     * runs; it is filled only by isLoginPageReachable.
     */
    private final static String OTDS_QUERYSTRING = "username={USERNAME}&RFA=%3A{RETURN_URI}";
    private final static String OAUTH_QUERYSTRING = "response_type=code&client_id={CLIENTID}&username={USERNAME}&redirect_uri={RETURN_URI}";

    private final static String TAG = OtdsController.class.getSimpleName();

    public String getUrlScheme(){
        return AWContainerApp.Application.getResources().getString(R.string.general_build_properties_custom_uri_scheme);
    }

    /**
     * Reads the session's current login type, so it must run after setLoginType. With a login type
     * of oauth2, the {METHOD} slot becomes oauth2.
     */
    public String getReturnUri(){
        String result = RETURN_URI.replace("{SCHEME}", getUrlScheme())
                .replace("{METHOD}", sessionController().getLoginType());

        return result;
    }

    public interface LoginUrlCallback {
        void onRequestComplete();
        void onRequestError();
    }

    public interface ValidateUrlCallback {
        void onComplete(boolean complete);
    }

    private interface LoginUrlReachability {
        void onSuccess();
        void onError();
    }

    /**
     * The callback fires once the lookup and, where needed, the reachability check finish. If
     * building or starting the request throws, the exception is only logged and the callback is
     * never called.
     */
    public void getOtdsLoginUrl(LoginUrlCallback callback) {
        mCallback = callback;
        getOtdsUrl();
    }

    private void getOtdsUrl() {
        try {
            String[] list = {
                    mServerController.getServer(),
                    "/v3/admin/auth/loginurl"
            };

            HttpRequestTask task = new HttpRequestTask();
            task.setCallback(new HttpRequestTask.HttpRequestCallback() {
                @Override
                public void OnComplete(HttpRequestResult result) {
                    handleLoginUrlResponse(result);
                }
            });

            // The server address and endpoint path are joined with no separator, so the path
            // carries its own leading slash.
            task.execute(new String[]{TextUtils.join("", list), "GET", "", "", "", "", "true"});
        } catch (Exception e) {
            DebugLog.d(TAG, "GetLoginUrl", e);
        }
    }

    /**
     * Called from the GET callback in getOtdsUrl. A null body sets the session offline, clears the
     * client id and login URL, and reports an error; a body that is not a JSON object ends the
     * same way through the JSONException branch.
     */
    public void handleLoginUrlResponse(HttpRequestResult result){
        if (result.getResponseBody() != null) {
            boolean parsed = false;
            try {
                // Gateway visibility is set to true before parsing and is switched back to false
                // only in the JSONException branch.
                AWContainerApp.mSessionController.setCanSeeGateway(true);

                JSONObject json = new JSONObject(result.getResponseBody());
                AWContainerApp.mOtdsLoginUrlData.reset();

                // A missing key, a JSON null and the literal string "null" are all treated as no
                // login URL, which selects the normal login type.
                if ((json.isNull(RESPONSE_LOGIN_URL))||
                        (json.getString(RESPONSE_LOGIN_URL) == null)||
                        (json.getString(RESPONSE_LOGIN_URL).equals("null"))) {
                    AWContainerApp.mSessionController.setLoginType("normal");
                } else {
                    // We have a login url
                    // First check what mode...
                    AWContainerApp.mOtdsLoginUrlData.setLoginUrl(json.getString(RESPONSE_LOGIN_URL));

                    // Determine if anon access is supported
                    if (!json.isNull(RESPONSE_SUPPORTS_ANONYMOUS_ACCESS)){
                        AWContainerApp.mSessionController.setSupportsAnonymousAccess(json.getBoolean(RESPONSE_SUPPORTS_ANONYMOUS_ACCESS));
                    } else {
                        AWContainerApp.mSessionController.setSupportsAnonymousAccess(false);
                    }

                    // Anonymous login needs both the server flag and the app's anonymous-user
                    // setting. In that case no query string is stored.
                    if (AWContainerApp.mSessionController.getSupportsAnonymousAccess() && AWContainerApp.appConfig.getIsAnonymousUser()){
                        AWContainerApp.mSessionController.setLoginType("anonymous");
                    } else {
                        // Does not support anon access OR ANON is not configured...
                        String queryStr;

                        // Uses the same null rules as the login URL. Without a client id the otds
                        // template is used; with one, the oauth2 template gets {CLIENTID} filled
                        // from the stored client id.
                        if (json.isNull(RESPONSE_CLIENT_ID)||
                                (json.getString(RESPONSE_CLIENT_ID) == null)||
                                (json.getString(RESPONSE_CLIENT_ID).equals("null"))) {

                            AWContainerApp.mSessionController.setLoginType("otds");
                            queryStr = OTDS_QUERYSTRING;

                        } else {
                            AWContainerApp.mSessionController.setLoginType("oauth2");
                            AWContainerApp.mOtdsLoginUrlData.setClientId(json.getString(RESPONSE_CLIENT_ID));

                            queryStr = OAUTH_QUERYSTRING.replace("{CLIENTID}", AWContainerApp.mOtdsLoginUrlData.getClientId());
                        }

                        // Must come after the login type is set above, because getReturnUri puts
                        // that type into the {METHOD} slot.
                        queryStr = queryStr.replace("{RETURN_URI}", getReturnUri());

                        AWContainerApp.mOtdsLoginUrlData.setLoginUrlQueryString(queryStr);
                    }
                }
                // Reached only when no JSONException was thrown. The finally block uses this flag
                // to choose between reporting an error and the next step.
                parsed = true;
            } catch (JSONException e) {
                DebugLog.d(TAG, "Unable to process loginUrl:" + e.getMessage());
                e.printStackTrace();
                AWContainerApp.mSessionController.setCanSeeGateway(false);
                AWContainerApp.mSessionController.setLoginType("offline");
                AWContainerApp.mOtdsLoginUrlData.setClientId(null);
                AWContainerApp.mOtdsLoginUrlData.setLoginUrl(null);
            } finally {
                // Runs after a successful parse and after a JSONException alike. Without a
                // callback, the outcome is visible only in the shared state.
                if (mCallback != null){
                    // Check the loginUrl is valid
                    if (!parsed) {
                        mCallback.onRequestError();
                    } else if ("otds".equals(AWContainerApp.mSessionController.getLoginType()) || "oauth2".equals(AWContainerApp.mSessionController.getLoginType())){
                        isLoginPageReachable(new LoginUrlReachability() {
                            @Override
                            public void onSuccess() {
                                mCallback.onRequestComplete();
                            }

                            @Override
                            public void onError() {
                                // An unreachable login page is handled like an unreadable
                                // response: the session goes offline, the client id and login URL
                                // are cleared, and then an error is reported.
                                AWContainerApp.mSessionController.setCanSeeGateway(false);
                                AWContainerApp.mSessionController.setLoginType("offline");
                                AWContainerApp.mOtdsLoginUrlData.setClientId(null);
                                AWContainerApp.mOtdsLoginUrlData.setLoginUrl(null);
                                mCallback.onRequestError();
                            }
                        });
                    } else {
                        mCallback.onRequestComplete();
                    }
                }
            }
        } else {
            AWContainerApp.mSessionController.setCanSeeGateway(false);
            AWContainerApp.mSessionController.setLoginType("offline");
            AWContainerApp.mOtdsLoginUrlData.setClientId(null);
            AWContainerApp.mOtdsLoginUrlData.setLoginUrl(null);

            if (mCallback != null) {
                mCallback.onRequestError();
            }
        }
    }

    /**
     * Relies on handleLoginUrlResponse having stored a login URL and a query-string template,
     * which happens only for otds and oauth2. Example: username "a b" turns
     * "username={USERNAME}&RFA=..." into "username=a%20b&RFA=...", which is appended after the
     * login URL and "?", followed by "&otdsauth=no-sso".
     */
    private void isLoginPageReachable(final LoginUrlReachability callback) {
        final SessionController sessionController = AWContainerApp.mSessionController;
        final OtdsLoginUrlModel urlModel = AWContainerApp.mOtdsLoginUrlData;

        String queryString = urlModel.getLoginUrlQueryString();
        queryString = queryString.replace("{USERNAME}", Uri.encode(sessionController.getUsername()));
        String url = urlModel.getLoginUrl() + "?" + queryString + "&otdsauth=no-sso";

        try {
            HttpRequestTask task = new HttpRequestTask();
            task.setCallback(new HttpRequestTask.HttpRequestCallback() {
                @Override
                public void OnComplete(HttpRequestResult result) {
                    // A 401 still counts as reachable, since the page answered and only asks for
                    // credentials. Any other code is treated as an error, and both the code and
                    // the error string are logged.
                    if ((result.getResponseCode() == 200) || (result.getResponseCode() == 401)) {
                        callback.onSuccess();
                    } else {
                        callback.onError();

                        DebugLog.d(TAG, "Status: " + result.getResponseCode());
                        DebugLog.d(TAG, "Error: " + result.getErrorString());
                    }
                }
            });

            // If this throws, the exception is only logged, so neither the reachability callback
            // nor the stored LoginUrlCallback is called.
            task.execute(new String[]{url, "GET", "", "", "", "", "true"});
        } catch (Exception e) {
            DebugLog.d(TAG, "GetLoginUrl", e);
        }
    }

    /**
     * A HEAD request fetches headers only. The callback gets true only for 200, so redirects and
     * auth challenges report false; if starting the request throws, the callback is not called.
     */
    public void validateOtdsUrl(String url, final ValidateUrlCallback callback) {

        try {
            HttpRequestTask task = new HttpRequestTask();
            task.setCallback(new HttpRequestTask.HttpRequestCallback() {
                @Override
                public void OnComplete(HttpRequestResult result) {
                    callback.onComplete(result.getResponseCode() == 200);
                }
            });

            task.execute(new String[]{url, "HEAD", "", "", "", "", "true"});
        } catch (Exception e) {
            DebugLog.d(TAG, "GetLoginUrl", e);
        }
    }
}
