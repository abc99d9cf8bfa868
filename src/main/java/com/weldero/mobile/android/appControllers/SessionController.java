/*
 * Keeps one shared login session for the app: the login type, tokens, expiry and signed-in state
 * are held in memory, while the username, client id, refresh token and first-login flag are stored
 * through PrefsController. A login goes from doLogin through assembleLoginBody to an HTTP POST,
 * and its result comes back through HandleLoginResponse to onLoginSuccess or onLoginFailure, which
 * report to mLoginCallback and then clear it. beginAuthenticationRefresh decides whether the
 * current session can be reused, refreshed in the background or must be renewed through a login
 * screen; reauthenticate and testConnectionChange are built on it. Timers delay the connectivity
 * broadcasts, check that the gateway can be reached and poll for notifications, and doLogoff
 * revokes the tokens and stops polling. Each pending login, refresh and reauthentication is
 * tracked in a single field, so a newer call replaces the older one's callback.
 */
package com.weldero.mobile.android.appControllers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.AppConfig;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HttpRequestResult;
import com.weldero.mobile.android.HttpRequestTask;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.StringUtil;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.LoginActivity;
import com.weldero.mobile.android.activities.ModalAppWebviewActivity;
import com.weldero.mobile.android.activities.OtdsWebViewActivity;
import com.weldero.mobile.android.models.ClientDataModel;
import com.weldero.mobile.android.models.DeviceDataModel;
import com.weldero.mobile.android.models.MdmPolicyDataModel;
import com.weldero.mobile.android.models.UserDataModel;

import java.net.HttpURLConnection;
import java.security.InvalidParameterException;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Global controller responsible for session management functionality.
 * Authentication, login, logoff, server calls, and session state.
 */
public class SessionController {
    private final static String TAG = "SessionController";

    /**
     * Values compared against mLoginType. getLoginType reports kLoginTypeNormal when no type is
     * set, so "normal" is also the default.
     */
    public static final String kLoginTypeNormal = "normal"; //Server login
    public static final String kLoginTypeAnonymous = "anonymous";
    public static final String kLoginTypeOAuth = "oauth2";
    public static final String kLoginTypeOtds = "otds";
    public static final String kLoginTypeOffline = "offline";

    public static final int SETTINGS_REQUEST = 10;
    /**
     * Request code used by beginAuthenticationRefresh when it starts a login screen for a result.
     */
    public static final int AUTH_REFRESH_REQUEST = 2;

    /**
     * Header keys: getAuthorizationObject uses AUTHORIZATION for OAuth sessions and
     * OTAG_TOKEN_HEADER for all other sessions.
     */
    public static final String AUTHORIZATION = "Authorization";
    public static final String OTAG_TOKEN_HEADER = "otagtoken";

    /**
     * Keys of the objects nested inside clientData in the login body built by assembleLoginBody.
     */
    public final static String kUserInfo = "userInfo";
    public final static String kDeviceInfo = "deviceInfo";
    public final static String kClientInfo = "clientInfo";

    /**
     * Keys written into the login request body. The kRes keys are the fields read back from a
     * successful login response.
     */
    private final static String kClientId = "clientId";
    private static final String kUserID = "userID";
    private static final String kClientData = "clientData";
    private static final String kRuntime = "runtime";
    private static final String kUserName = "userName";
    private static final String kPassword = "password";
    private static final String kResOTDSToken = "otdsticket";
    private static final String kResOtagToken = "otagtoken";
    private static final String kResOtagTokenExpiry = "expires"; //Absolute date in the future when otag token expires
    private final static String kOtdsTicket = "otdsTicket";
    private static final String kLanguage = "language";
    /**
     * updateNetworkStatus restarts this delay on every call, so a burst of network changes
     * produces a single broadcast.
     */
    private static final int kNetworkChangeTimeout = 20000;             // 20 seconds

    /**
     * Local broadcast with no extras. Receivers have to query this controller for the new state.
     */
    public static final String ACTION_CONNECT_STATUS_CHANGED  = "com.weldero.mobile.android.sessioncontroller.connectstatus";
    /**
     * Deep-link broadcast; the URL travels in the extra named by ACTION_DEEP_LINK_URL.
     */
    public static final String ACTION_DEEP_LINK_RECEIVED = "com.weldero.mobile.android.deeplink.received";
    public static final String ACTION_DEEP_LINK_URL = "launchUrl";

    /**
     * LOGGEDIN is checked against mSessionExpires in isSessionValid, while LOGGEDINOFFLINE counts
     * as valid with no expiry check.
     */
    public enum SessionState {
        LOGGEDOUT,
        LOGGEDIN,
        LOGGEDINOFFLINE
    }

    private SessionState mSessionState = SessionState.LOGGEDOUT;  //Signed out by default
    /**
     * Held in memory only. doOtagSessionRefresh replays it to log in again, and clearPassword or
     * clearSession drops it.
     */
    private String mLegacyPassword = null;
    private JSONObject mResponseBody = null;

    private String mOtagToken = null;
    private String mOtdsTicket = null;
    /**
     * Stays false until testNetworkConnection or setOnline sets it, so isWorkingOffline reports
     * true before the first network test.
     */
    private boolean mIsOnline;
    /**
     * Receives the outcome of the current beginAuthenticationRefresh call. Each new call replaces
     * it.
     */
    private AuthRefreshCallback mAuthRefreshCallback = null;
    private Timer mNetworkChangedTimer = null;

    private Timer mGatewayTimer = null;
    private Timer mNotificationPollTimer = null;
    /**
     * Starts false, so isWorkingOffline stays true until a caller marks the gateway as reachable.
     */
    private boolean mCanSeeGateway = false;
    private boolean mSupportsAnonymousAccess = false;
    /**
     * Expiry as epoch milliseconds. It is 0 after clearSession and comes from the response
     * "expires" field or from setOAuthModel.
     */
    private long mSessionExpires = 0;
    private String mAccessToken = null;
    private String mTokenType = null;
    private String mLoginType = null;
    /**
     * The one in-flight login request. doLogin cancels any earlier request before storing a new
     * one here.
     */
    private HttpRequestTask mAuthReq = null;
    /**
     * Boxed Boolean, but it is initialised to false, so isReauthenticating never unboxes null.
     */
    private Boolean mIsReauthenticating = false;
    /**
     * Receives the result of the pending doLogin and is set to null once it has been notified.
     */
    private NormalLoginCompleteCallback mLoginCallback = null;
    private String mLaunchURL = null;
    private String mLaunchData = null;
    private boolean mIsClientInForeground;
    /**
     * Set by reauthenticate and cleared after its refresh reports success or failure.
     */
    private ReauthenticationCallback mReauthenticationCallback = null;

    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance to other threads.
     */
    private static volatile SessionController mInstance;

    /**
     * Creates the shared instance lazily on the first call; every later call returns that same
     * object.
     */
    public static SessionController getInstance() {
        // Quick test to prevent unnecessary synchronisation.
        if (null == mInstance)
            // Instance does not exist, so synchronise to create it.
            synchronized (SessionController.class) {
                // Now do the second test to make sure another thread hasn't got in there and created the instance first.
                if (null == mInstance)
                    mInstance = new SessionController();
            }

        return mInstance;
    }

    /**
     * These helpers look up the other controllers' singletons and the models held as static fields
     * on AWContainerApp on every call, instead of caching them here.
     */
    private PrefsController prefsController() {
        return PrefsController.getInstance();
    }

    private NotificationsController notificationsController() {
        return NotificationsController.getInstance();
    }

    private LocationController locationController() {
        return LocationController.getInstance();
    }

    private LauncherController launcherController() {
        return LauncherController.getInstance();
    }

    private AWContainerApp application() { return AWContainerApp.Application; }

    private AppConfig appConfig() {
        return AWContainerApp.appConfig;
    }

    public MdmPolicyDataModel mdmPolicyDataModel() {
        return AWContainerApp.mMdmPolicyDataModel;
    }

    private UserDataModel userDataModel() { return AWContainerApp.mUserData; }

    private ClientDataModel clientDataModel() {
        return AWContainerApp.mClientData;
    }

    private DeviceDataModel deviceDataModel() {
        return AWContainerApp.mDeviceData;
    }


    /**
     * Compared with System.currentTimeMillis in isSessionValid, so the value must be an absolute
     * time in milliseconds.
     */
    public void setSessionExpiry(long sessionExpiry) {
        this.mSessionExpires = sessionExpiry;
    }

    public long getSessionExpiry() {
        return mSessionExpires;
    }

    /**
     * OAuth access token; getAuthorizationHeader and addStandardHeaders prefix it with the token
     * type.
     */
    public void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setTokenType(String tokenType) {
        mTokenType = tokenType;
    }

    public String getTokenType() { return mTokenType; }


    /**
     * Stored in preferences under "refreshToken", unlike the in-memory access token. clearSession
     * removes it.
     */
    public void setRefreshToken(String refreshToken) {
        prefsController().setPrefString("refreshToken", refreshToken);
    }

    public String getRefreshToken() {
        return prefsController().getPrefString("refreshToken", null);
    }

    /**
     * Tests only whether the key exists; canUseRefreshToken relies on this.
     */
    public boolean hasRefreshToken() {
        return prefsController().hasPref("refreshToken");
    }

    public void clearRefreshToken() {
        prefsController().clearPref("refreshToken");
    }


    /**
     * Sets the OTAG token for authenticating with server.
     * Sets to null to remove.
     *
     * @param token string token, or null to clear
     */
    public void setOtagToken(String token) {
        mOtagToken = token;
    }

    public String getOtagToken() {
        return mOtagToken;
    }


    /**
     * Sets the OTDS ticket for authenticating with server
     * Sets to null to remove.
     *
     * @param t string token, or null to clear
     */
    public void setOtdsTicket(String t) {
        mOtdsTicket = t;
    }

    public String getOtdsTicket() {
        return mOtdsTicket;
    }


    public void setSupportsAnonymousAccess(boolean v) {
        mSupportsAnonymousAccess = v;
    }

    public boolean getSupportsAnonymousAccess() {
        return mSupportsAnonymousAccess;
    }

    /**
     * Sets the response body from server sign in response.
     *
     * @param r JSONObject response body from sign in
     */
    public void setAuthResponse(JSONObject r) {
        mResponseBody = r;
    }

    public JSONObject getAuthResponse() {
        return mResponseBody;
    }


    public void setHasPreviousLogin(boolean v) {
        prefsController().setPrefBoolean("NotFirstLogin", v);
    }

    /**
     * Tests only whether the key exists, not the stored boolean. resetFirstLogin removes the key.
     */
    public boolean hasPreviousLogin() {
        return prefsController().hasPref("NotFirstLogin");
    }

    public void resetFirstLogin() {
        prefsController().clearPref("NotFirstLogin");
    }


    public void setLoginType(String type) {
        mLoginType = type;
    }


    /**
     * A null or empty type reads as kLoginTypeNormal. Some methods compare mLoginType directly and
     * so see no type at all.
     */
    public String getLoginType() {
        if (StringUtil.isNullOrEmpty(mLoginType)) {
            return kLoginTypeNormal;
        } else {
            return mLoginType;
        }
    }

    public void setIsReauthenticating(boolean flag) {
        mIsReauthenticating = flag;
    }

    public boolean isReauthenticating() {
        return mIsReauthenticating;
    }

    /**
     * For OAuth, token type "Bearer" and access token "abc" give "Bearer abc". Every other session
     * type returns the raw otag token, which is null after clearSession.
     */
    public String getAuthorizationHeader() {
        String authValue;
        if (kLoginTypeOAuth.equals(mLoginType)) {
            authValue = this.getTokenType() + " " + this.getAccessToken();
        } else {
            authValue = this.getOtagToken();
        }
        return authValue;
    }

    /**
     * Returns an auth header based on the session type.
     * @throws JSONException
     */
    public JSONObject getAuthorizationObject() throws JSONException {
        // Same value as getAuthorizationHeader, put under the header name that matches the session
        // type.
        String authValue = getAuthorizationHeader();
        JSONObject authObject = new JSONObject();

        if (isOAuthSession()) {
            authObject.put(AUTHORIZATION, authValue);
        } else {
            authObject.put(OTAG_TOKEN_HEADER, authValue);
        }
        return authObject;
    }

    /**
     * Returns true if the OAuth flow was done instead of the standard authentication
     */
    public boolean isOAuthSession() {
        return kLoginTypeOAuth.equals(mLoginType);
    }


    //Stores the username
    public void setUsername(String username) {
        prefsController().setPrefString("Username", username);
    }


    /**
     * Returns "" when no username is stored, which lets doOtagSessionRefresh call trim without a
     * null check.
     */
    public String getUsername() {
        return prefsController().getPrefString("Username", "");
    }


    public boolean isUsernameSet() {
        return prefsController().hasPref("Username");
    }

    /**
     * Returns the Unique ID assigned to this app install (used to identify app in the gateway)
     * The first time it is called it creates the ID
     *
     * @return String containing GUID identifying app install
     */
    public String getClientId() {
        // The first call generates a random UUID and stores it under "ClientID". Later calls
        // return that same value until clearClientId removes it.
        String clientId;

        if (prefsController().hasPref("ClientID")) { //has a client ID, so get it.
            clientId = prefsController().getPrefString("ClientID", "");
        } else { //it's empty, so generate one, save it, and return it.
            clientId = UUID.randomUUID().toString();
            setClientId(clientId);
        }
        return clientId;
    }


    public void setClientId(String clientId) {
        prefsController().setPrefString("ClientID", clientId);
    }


    public void clearClientId() {
        prefsController().clearPref("ClientID");
    }


    /**
     * doLogin stores each submitted password here before sending the request, so the value is kept
     * even if that login then fails.
     */
    public void setLegacyPassword(String s) {
        mLegacyPassword = s;
    }


    public String getLegacyPassword() {
        return mLegacyPassword;
    }


    /**
     * clears the stored password. Doesn't log off
     */
    public void clearPassword() {
        mLegacyPassword = null;
    }


    public void setSessionState(SessionState newState) {
        mSessionState = newState;
    }


    public SessionState getSessionState() {
        return mSessionState;
    }


    public boolean isOnline() {
        return mIsOnline;
    }


    public void setOnline(boolean b) {
        mIsOnline = b;
    }


    public boolean isSignedInOnline() {
        return getSessionState() == SessionState.LOGGEDIN;
    }


    public boolean isSignedInOffline() {
        return mSessionState == SessionState.LOGGEDINOFFLINE;
    }


    public void setCanSeeGateway(boolean canSeeGateway) {
        mCanSeeGateway = canSeeGateway;
    }


    public boolean isCanSeeGateway() {
        return mCanSeeGateway;
    }

    /**
     * Returns true if working offline. That could be because the logged in state is offline,
     * the network is disconnected, or the gateway can't be reached.
     */
    public boolean isWorkingOffline() {
        // Any single condition is enough: a LOGGEDIN session with mCanSeeGateway false still
        // counts as working offline.
        return getSessionState() == SessionState.LOGGEDINOFFLINE || !isOnline() || !isCanSeeGateway();
    }


    /**
     * Private so that only the refresh flow can replace the callback; others can read it through
     * getAuthRefreshCallback.
     */
    private void setAuthRefreshCallback(AuthRefreshCallback callback) {
        mAuthRefreshCallback = callback;
    }


    public AuthRefreshCallback getAuthRefreshCallback() {
        return mAuthRefreshCallback;
    }

    /**
     * Every set, including a null value, is broadcast at once. clearLaunchURL clears the field
     * without broadcasting.
     */
    public void setLaunchURL(String launchURL) {
        mLaunchURL = launchURL;
        broadcastLaunchUrl();
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
     * the URL.
     */
    private void broadcastLaunchUrl() {
        Intent launchUrlIntent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString(ACTION_DEEP_LINK_URL, mLaunchURL);
        launchUrlIntent.putExtras(bundle);
        launchUrlIntent.setAction(ACTION_DEEP_LINK_RECEIVED);
        LocalBroadcastManager.getInstance(application()).sendBroadcast(launchUrlIntent);
    }

    public String getLaunchURL() {
        return mLaunchURL;
    }

    public void clearLaunchURL() {
        mLaunchURL = null;
    }

    public void setLaunchData(String objectId) {
        mLaunchData = objectId;
    }

    public String getLaunchData() {
        return mLaunchData;
    }


    public void clearLaunchData() {
        mLaunchData = null;
    }


    public void setClientInForeground(boolean b) {
        mIsClientInForeground = b;
    }


    public boolean isClientInForeground() {
        return mIsClientInForeground;
    }


    /**
     * An anonymous login is valid in any state. For LOGGEDIN, an expiry one hour ahead stays valid
     * for an hour, while 0 after clearSession, or the -1 stored when the response has no
     * "expires", is already past.
     */
    public boolean isSessionValid() {
        if( kLoginTypeAnonymous.equals(getLoginType())) return true;

        switch (mSessionState) {
            case LOGGEDIN:
                if (System.currentTimeMillis() >= mSessionExpires) return false;
                return true;

            case LOGGEDINOFFLINE:
                return true;

            case LOGGEDOUT:
            default:
                return false;
        }
    }


    /**
     * Affects only the login request in mAuthReq. Clearing the field makes a repeated call do
     * nothing.
     */
    public void cancelPendingRequests() {
        if (mAuthReq != null) {
            mAuthReq.cancel(true);
            mAuthReq = null;
        }
    }


    /**
     * Sends the latest client profile to the server.
     */
    public void sendClientProfile() {
        // The outcome is only logged; callers get no success or error notice.
        ClientProfileController client = new ClientProfileController(this);
        ClientProfileController.ClientProfileControllerCallback callback = new ClientProfileController.ClientProfileControllerCallback() {
            @Override
            public void onSuccess() {
                DebugLog.d(TAG, "sendClientProfile sent successfully");
            }

            @Override
            public void onError(String reason) {
                DebugLog.d(TAG, "sendClientProfile error: " + reason);
            }
        };
        client.sendClientData(callback);
    }


    /**
     * Fetches the gateway API version and stores it in the preferences.
     */
    public void updateGatewayVersion() {
        // The URL is the stored server address followed directly by "/version/api". An empty
        // preference leaves just the path.
        String serverAddress = AWContainerApp.mPrefsController.getPrefString("ServerAddress", "");

        String[] s = {serverAddress, "/version/api"};
        HttpRequestTask req = new HttpRequestTask();

        req.setCallback(httpRequestResult -> {
            // A body without a "version" key throws JSONException, which is logged; an empty
            // version is not saved.
            if (httpRequestResult.getResponseBody() != null) {
                try {
                    JSONObject responseObj = new JSONObject(httpRequestResult.getResponseBody());
                    String apiVersion =  responseObj.getString("version");
                    if (!apiVersion.isEmpty())
                        AWContainerApp.mPrefsController.setPrefString("apiVersion", apiVersion);

                } catch (JSONException e) {
                    DebugLog.d(TAG, "Unable to process gateway api." + e.getMessage());
                }
            }
        });

        // TextUtils.join with an empty separator concatenates the address and the path unchanged.
        req.execute(TextUtils.join("", s), "GET", "", "", "", "","true");

    }


    /**
     * A login reports through exactly one of these methods, after which doLogin drops the
     * callback.
     */
    public interface NormalLoginCompleteCallback {
        void onSuccess();


        void onError(String errorMessage);
    }


    /**
     * Performs login to a normal server using credentials.
     *
     * @param username Users username
     * @param password Users password
     * @param loginType     login type, "otds" sends the OTDS ticket instead of the credentials
     * @param callback callback notified of the login result, or null to keep the current one.
     */
    public void doLogin(String username, String password, String loginType, NormalLoginCompleteCallback callback) {

        // A null callback keeps the existing mLoginCallback, so the result goes to whichever
        // callback is still registered.
        if (callback != null) {
            mLoginCallback = callback;
        }

        try {
            // Rejects the call only when username, password and OTDS ticket are all null; a null
            // username with a password passes.
            if (username == null && password == null && getOtdsTicket() == null)
                throw new InvalidParameterException("Login attempted with a missing user input.");

            // addMetadata true wraps the device and client data under clientData beside the
            // credentials.
            JSONObject bodyObj = assembleLoginBody(username, password, loginType, true);

            setLegacyPassword(password);

            String body = bodyObj.toString();
            // Any earlier login request is cancelled before mAuthReq is replaced, leaving one
            // tracked request.
            cancelPendingRequests();

            mAuthReq = new HttpRequestTask();
            mAuthReq.setCallback(new HttpRequestTask.HttpRequestCallback() {
                @Override
                public void OnComplete(HttpRequestResult result) {
                    HandleLoginResponse(result);
                }
            });

            ServerController serverController = new ServerController();
            // The server base comes from ServerController, and the credentials are posted as UTF-8
            // JSON to /v3/admin/auth.
            mAuthReq.executeTask(serverController.getServer() + "/v3/admin/auth", "POST", body, "application/json;charset=utf-8", "", "");

        } catch (JSONException e) {
            DebugLog.d(TAG, "JSON Exception forming login body ", e);
            if (mLoginCallback != null) {
                mLoginCallback.onError(e.getLocalizedMessage());
                mLoginCallback = null;
            }
        } catch (InvalidParameterException invE) {
            DebugLog.d(TAG, "Login attempt with invalid parameter", invE);
            if (mLoginCallback != null) {
                mLoginCallback.onError(invE.getLocalizedMessage());
                mLoginCallback = null;
            }
        }
    }


    /**
     * Tokens, the expiry, the in-memory password and the stored refresh token are dropped. The
     * username, client id, login type and session state are left as they are.
     */
    public void clearSession() {
        setOtdsTicket(null);
        setOtagToken(null);
        setAccessToken(null);
        setTokenType(null);
        setSessionExpiry(0);
        clearPassword();
        clearRefreshToken();
    }


    /**
     * The login type and username survive logoff, so a later refresh still chooses the same login
     * screen.
     */
    public void doLogoff() {
        setSessionState(SessionState.LOGGEDOUT);  // No longer signed in
        //We leave the user/client/device info, but revoke the tokens
        clearSession();

        launcherController().reset();
        application().cancelPendingRequests();
        stopNotificationPollTimer();
        clearCookies();
    }

    /**
     * Reuses the session when it is valid or offline. For example, LOGGEDINOFFLINE with a working
     * network sets networkRestored, which forces a refresh even when forceRefresh is false.
     */
    public void beginAuthenticationRefresh(Boolean forceRefresh, AuthRefreshCallback callback) {
        // keep the delegate for the results
        setAuthRefreshCallback(callback);

        // Because of the short-circuit, the network is tested, and mIsOnline updated, only while
        // signed in offline.
        boolean networkRestored = isSignedInOffline() && testNetworkConnection(application().getApplicationContext());

        // a valid session, or working offline, is reused unless the network has just come back while signed in offline
        boolean validSession = (isSessionValid() || isWorkingOffline()) && !networkRestored;

        if (forceRefresh || !validSession) {
            // Background refresh is possible for OAuth with a usable refresh token, or for a
            // normal login with stored credentials.
            if (canDoBackgroundRefresh()) {
                doBackgroundAuthRefresh();
            } else {
                // prompt for authentication with the login screen matching the login type

                Activity activity = getAuthRefreshCallback().getActivity();
                // Anonymous and offline login types have no login screen, so the refresh fails
                // here with the callback left registered.
                Intent intent = intentForLoginType();
                if( intent == null ){
                    getAuthRefreshCallback().onError("No intent for login type");
                    return;
                }

                // The app's webview activities take the plugin from the callback through their own
                // startActivityForResult overload; any other activity uses the standard call. The
                // refresh callback stays in mAuthRefreshCallback.
                if( activity instanceof AppViewActivity){
                    AppViewActivity appViewActivity = (AppViewActivity)activity;
                    appViewActivity.startActivityForResult(getAuthRefreshCallback().getPlugin(), intent, SessionController.AUTH_REFRESH_REQUEST);
                } else if( activity instanceof ModalAppWebviewActivity){
                    ModalAppWebviewActivity modalActivity = (ModalAppWebviewActivity)activity;
                    modalActivity.startActivityForResult(getAuthRefreshCallback().getPlugin(), intent, SessionController.AUTH_REFRESH_REQUEST);
                } else {
                    activity.startActivityForResult(intent, SessionController.AUTH_REFRESH_REQUEST);
                }
            }
        } else { // return current actual logged in state as we have a valid session
            // Reports the current state without a network call and then clears the callback.
            getAuthRefreshCallback().onRefresh(mSessionState);
            setAuthRefreshCallback(null);
        }
    }

    /**
     * OAuth and OTDS both use OtdsWebViewActivity, normal or unset types use LoginActivity, and
     * other types return null. A registered refresh callback is needed for its activity.
     */
    public Intent intentForLoginType(){
        if( kLoginTypeOAuth.equals(getLoginType()) || kLoginTypeOtds.equals(getLoginType())){
            return new Intent(getAuthRefreshCallback().getActivity(), OtdsWebViewActivity.class);
        } else if(kLoginTypeNormal.equals(getLoginType())){
            return new Intent(getAuthRefreshCallback().getActivity(), LoginActivity.class);
        } else {
            //No login requested so return
            return null;
        }
    }

    /**
     * Unlike the immediate path in beginAuthenticationRefresh, these callbacks leave
     * mAuthRefreshCallback set after they report.
     */
    private void doBackgroundAuthRefresh() {
        if(kLoginTypeOAuth.equals(getLoginType())){
            OtdsRefreshController otdsRefreshController = new OtdsRefreshController();
            otdsRefreshController.otdsRefreshLogin(new OtdsRefreshController.otdsRefreshCallback() {
                @Override
                public void onRefreshComplete() {
                    getAuthRefreshCallback().onRefresh(getSessionState());
                }

                @Override
                public void onRefreshError(String msg) {
                    getAuthRefreshCallback().onError(msg);
                }
            });

        }else if(hasStoredCredentials()){
            // Replays the stored username and password through doLogin with the same login type.
            doOtagSessionRefresh(new NormalLoginCompleteCallback() {
                @Override
                public void onSuccess() {
                    getAuthRefreshCallback().onRefresh(getSessionState());
                }

                @Override
                public void onError(String errorMessage) {
                    getAuthRefreshCallback().onError("Failed to refresh login");
                }
            });
        }
    }

    /**
     * Reached only after hasStoredCredentials confirmed a non-null password. A blank username or
     * password skips the login, and no callback fires.
     */
    private void doOtagSessionRefresh(NormalLoginCompleteCallback callback) {
        String u = getUsername();
        String p = getLegacyPassword();
        if (u.trim().length() > 0 && p.trim().length() > 0) {
            doLogin(u, p, getLoginType(), callback);
        }
    }

    /**
     * Compares mLoginType directly, so an unset type returns false and leads to the LoginActivity
     * screen.
     */
    private boolean canDoBackgroundRefresh() {
        boolean retVal = false;

        if( kLoginTypeOAuth.equals(mLoginType)){
            retVal = canUseRefreshToken();
        } else if (kLoginTypeNormal.equals(mLoginType)){
            retVal = hasStoredCredentials();
        }

        return retVal;
    }

    /**
     * Needs the MDM policy to allow storing passwords, plus an in-memory password and a saved
     * username.
     */
    public boolean hasStoredCredentials() {
        boolean canStoreCreds = mdmPolicyDataModel().canStorePassword;
        boolean credsPresent = (getLegacyPassword() != null && isUsernameSet());
        return (canStoreCreds && credsPresent);
    }

    /**
     * Also gated on the MDM password-storage policy, not on the presence of a refresh token alone.
     */
    public boolean canUseRefreshToken(){
        return (mdmPolicyDataModel().canStorePassword && hasRefreshToken());
    }


    /**
     * expires_in of 3600 gives an expiry of now plus 3,600,000 ms. The login type itself is not
     * changed here.
     */
    public void setOAuthModel(String access_token, String token_type, long expires_in) { //expires_in in seconds
        setAccessToken(access_token);
        setTokenType(token_type);
        setSessionExpiry((System.currentTimeMillis()) + (expires_in * 1000));
        setSessionState(SessionController.SessionState.LOGGEDIN);
    }

    /**
     * Changes only the state; the expiry and tokens keep their current values.
     */
    public void completeSigninProcess() {
        setSessionState(SessionController.SessionState.LOGGEDIN);
    }


    /**
     * Builds the credentials (or an OTDS ticket) plus runtime "client" and clientData holding
     * clientId, userInfo, clientInfo and deviceInfo. With addMetadata false only the clientData
     * object is returned. loginType must not be null.
     */
    public JSONObject assembleLoginBody(String username, String password, String loginType, boolean addMetadata)
            throws JSONException {
        JSONObject bodyObj = new JSONObject();
        JSONObject user = new JSONObject();
        JSONObject clientData = new JSONObject();

        // An OTDS login sends the stored ticket in place of the username and password.
        if (loginType.equals(kLoginTypeOtds)) {
            bodyObj.put(kOtdsTicket, getOtdsTicket());
        } else {
            if (username != null) {
                bodyObj.put(kUserName, username);
            }

            if (password != null) {
                bodyObj.put(kPassword, password);
            }
        }

        bodyObj.put(kRuntime, "client");

        clientData.put(kClientId, getClientId());

        if (username != null) {
            user.put(kUserID, username);
        }

        // Add the following values, even if nil.
        user.put(kLanguage, Locale.getDefault().getLanguage());
        // Replaces the userID put above with the stored username, which is "" when none is saved.
        user.put(kUserID, this.getUsername());
        clientData.put(kUserInfo, user);

        JSONObject clientInfo = new JSONObject();
        // Takes fresh coordinates for the client data before it is serialised, then stops location
        // monitoring.
        clientDataModel().location = locationController().getCoordinates();  //Make sure its current
        locationController().stopMonitoring();
        clientDataModel().toJSONObject(clientInfo);

        // Remove the extraneous wipe status for preauth calls
        if( username == null ) {
            clientInfo.remove("wipeStatus");
        }

        clientData.put(kClientInfo, clientInfo);

        JSONObject deviceInfo = new JSONObject();
        deviceDataModel().toJSONObject(deviceInfo);
        clientData.put(kDeviceInfo, deviceInfo);

        DebugLog.d(TAG, "ClientId: " + getClientId());
        DebugLog.d(TAG, "Cloud Push Key: " + deviceDataModel().cloudPushKey);

        // Without metadata, the credentials and runtime fields are discarded and only the client
        // data is sent.
        if (addMetadata) {
            bodyObj.put(kClientData, clientData);
        } else {
            bodyObj = clientData;
        }

        return bodyObj;
    }


    /**
     * A negative code means no connection was made; 200 is success and any other status, such as
     * 401, is a rejected login.
     */
    private void HandleLoginResponse(HttpRequestResult result) {
        if (result.getResponseCode() >= 0) { //Successful connection error code reported
            if (HttpURLConnection.HTTP_OK == result.getResponseCode()) {
                onLoginSuccess(result.getResponseBody());
            } else {
                onLoginFailure(result.getResponseCode());
            }
        } else {
            onLoginFailure(result.getResponseCode());
        }
    }


    /**
     * Both otagtoken and otdsticket must be present. A missing key throws, and the failure is
     * reported as a credentials error.
     */
    private void onLoginSuccess(String response) {
        if (StringUtil.isNullOrEmpty(mLoginType)) {
            setLoginType(kLoginTypeNormal);
        }

        try {
            JSONObject loginResponse = new JSONObject(response);

            setOtagToken(loginResponse.getString(kResOtagToken));
            setOtdsTicket(loginResponse.getString(kResOTDSToken));
            // When "expires" is absent, -1 is stored and isSessionValid treats it as already
            // expired.
            setSessionExpiry(loginResponse.optLong(kResOtagTokenExpiry, -1));
            setSessionState(SessionState.LOGGEDIN);

            //Parse response and store into user data
            userDataModel().loadFromJSONObject(loginResponse);
            // Saves the parsed first name to preferences so it is available outside the session.
            prefsController().setPrefString("firstName", userDataModel().firstName);

            setAuthResponse(loginResponse);

            mLoginCallback.onSuccess();
            mLoginCallback = null;

        } catch (JSONException je) {
            DebugLog.d(TAG, "Login response JSON decode error on " + response, je);
            onLoginFailure(HttpURLConnection.HTTP_OK);
        }
    }


    /**
     * A 200 caused by a bad response body is reported as a credentials error; only a negative code
     * gives the connection error.
     */
    private void onLoginFailure(int responseCode) {
        String errorMessage;
        if (responseCode >= 0) {
            errorMessage = application().getResources().getString(R.string.app_error_login_credentials);
        } else {
            errorMessage = application().getResources().getString(R.string.app_error_login_connect);
        }
        mLoginCallback.onError(errorMessage);
        mLoginCallback = null;
    }


    /**
     * Same header choice as getAuthorizationObject, but unset types fall to the otag branch
     * through getLoginType. JSON errors are only logged.
     */
    public void addStandardHeaders(JSONObject requestObj) {
        try {
            if(kLoginTypeOAuth.equals(getLoginType())){
                requestObj.put("Authorization", getTokenType() + " " + getAccessToken());
            } else {
                requestObj.put(kResOtagToken, getOtagToken());
            }
        } catch (JSONException e) {
            DebugLog.d(TAG, e.getLocalizedMessage());
        }
    }


    /**
     * Removes every WebView cookie; the null callback means the caller is not told when removal
     * has finished.
     */
    public void clearCookies() {
        CookieManager cm = CookieManager.getInstance();
        cm.removeAllCookies(null);
    }


    /**
     * Calls at 0 s and 5 s cancel the first timer and give a single broadcast at 25 s. The
     * broadcast runs on the Timer's own thread.
     */
    public void updateNetworkStatus() {
        if (mNetworkChangedTimer != null) mNetworkChangedTimer.cancel();
        mNetworkChangedTimer = new Timer();
        mNetworkChangedTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                broadcastConnectStateChange();
            }
        }, kNetworkChangeTimeout);
    }


    private void broadcastConnectStateChange() {
        Intent connectIntent = new Intent();
        connectIntent.setAction(ACTION_CONNECT_STATUS_CHANGED);
        LocalBroadcastManager.getInstance(application()).sendBroadcast(connectIntent);
    }

    /**
     * Starts a timer that checks that the gateway is still reachable by the client.
     * This is only running when we are online.
     */
    public void startGatewayReachabilityTimer() {

        // With no network the gateway is marked unreachable and no check is scheduled.
        if (isOnline() == false) {
            stopGatewayReachabilityTimer();
            setCanSeeGateway(false);
            return;
        }

        stopGatewayReachabilityTimer();
        mGatewayTimer = new Timer();
        // Runs one gateway search 30 seconds from now; it does not repeat on its own.
        mGatewayTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                GatewayReachabilityController.getInstance().searchForGateway();
            }
        }, 30000);
    }

    public void stopGatewayReachabilityTimer() {
        if (mGatewayTimer != null) {
            mGatewayTimer.cancel();
            mGatewayTimer = null;
        }
    }

    /**
     * Restarting first stops any existing poll. A 5 minute setting gives 300000 ms, with the first
     * poll after one full interval and repeats at that rate.
     */
    private void startNotificationPollTimer() {
        stopNotificationPollTimer();
        final int notificationIntervalMinutes = appConfig().getNotificationIntervalMinutes();

        // If the config is set to 0 or below no polling interval
        if( notificationIntervalMinutes <= 0) return;

        mNotificationPollTimer = new Timer();
        long intervalInMs = (notificationIntervalMinutes * 60) * 1000;
        mNotificationPollTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Poll results are ignored; a failed poll does not stop the timer.
                notificationsController().loadListFromGateway(new NotificationsController.NotificationsLoadedCallback() {
                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError() {
                    }
                });
            }
        }, intervalInMs, intervalInMs);
    }

    public void stopNotificationPollTimer() {
        if (mNotificationPollTimer != null) {
            mNotificationPollTimer.cancel();
            mNotificationPollTimer = null;
        }
    }

    /**
     * The startup callback completes after the first list load whether it succeeds or fails. Only
     * a successful gateway load after that starts the poll timer.
     */
    public void loadNotifications(NotificationsController.NotificationsLoadedCallback startupCallback){
        final SessionController sessionController = this;
        final NotificationsController.NotificationsLoadedCallback callback = new NotificationsController.NotificationsLoadedCallback() {
            @Override
            public void onComplete() {
                sessionController.startNotificationPollTimer();
            }

            @Override
            public void onError() {
            }
        };

        notificationsController().loadNotificationList(new NotificationsController.NotificationsLoadedCallback() {
            @Override
            public void onComplete() {
                // Call the callback so client knows we've loaded notifications
                startupCallback.onComplete();
                notificationsController().loadListFromGateway(callback);
            }

            @Override
            public void onError() {
                startupCallback.onComplete();
            }

        });
    }

    /**
     * Also updates mIsOnline as a side effect. Without a ConnectivityManager it returns false and
     * leaves mIsOnline unchanged.
     */
    public boolean testNetworkConnection(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMgr != null) {
            NetworkInfo info = conMgr.getActiveNetworkInfo();
            boolean networkEnabled = calculateNetworkState(info);

            setOnline(networkEnabled);

            return networkEnabled;
        }
        return false;
    }

    /**
     * Only an active Wi-Fi or mobile network counts as online; other network types and a null info
     * return false.
     */
    public boolean calculateNetworkState(NetworkInfo info) {
        if ((info != null) &&
                (info.getType() == ConnectivityManager.TYPE_WIFI ||
                info.getType() == ConnectivityManager.TYPE_MOBILE)) {

            return true;
        }
        return false;
    }

    public interface TestConnectionCallback {
        void onComplete();
    }

    /**
     * Only a session signed in offline whose network has come back tries to sign in again, after
     * fetching the OTDS login URL. The callback completes on success, on failure, on a URL error
     * and when no reconnection is needed.
     */
    public void testConnectionChange(Activity activity, TestConnectionCallback callback){
        SessionController sessionController = this;
        boolean connected = testNetworkConnection(activity);
        if (isSignedInOffline() && connected) {
            OtdsController otdsController = new OtdsController();
            otdsController.getOtdsLoginUrl(new OtdsController.LoginUrlCallback() {
                @Override
                public void onRequestComplete() {

                    sessionController.reauthenticate(activity, new ReauthenticationCallback() {
                        @Override
                        public void onSuccess() {
                            (new ClientProfileController(sessionController)).sendClientData(null);
                            callback.onComplete();
                        }

                        @Override
                        public void onFail() {
                            callback.onComplete();
                        }
                    });
                }

                @Override
                public void onRequestError() {
                    callback.onComplete();
                }
            });
        } else {
            callback.onComplete();
        }
    }

    public interface ReauthenticationCallback {
        void onSuccess();
        void onFail();
    }

    /**
     * Calls beginAuthenticationRefresh without forcing; after a network return from offline it
     * refreshes anyway. The plugin is null, so the webview activities receive a null plugin.
     */
    public void reauthenticate(Activity activity, ReauthenticationCallback reauthenticationCallback){
        mReauthenticationCallback = reauthenticationCallback;

        final Activity finalActivity = activity;

        beginAuthenticationRefresh(false, new AuthRefreshCallback() {
            @Override
            public Activity getActivity() {
                return finalActivity;
            }

            @Override
            public CordovaPlugin getPlugin() {
                return null;
            }

            @Override
            public void onRefresh(SessionState sessionState) {
                mReauthenticationCallback.onSuccess();
                mReauthenticationCallback = null;
            }

            @Override
            public void onError(String message) {
                mReauthenticationCallback.onFail();
                mReauthenticationCallback = null;
            }
        });
    }

    /**
     * getActivity builds and launches the login intent, and getPlugin is passed to the webview
     * activities' startActivityForResult.
     */
    public interface AuthRefreshCallback {
        Activity getActivity();
        CordovaPlugin getPlugin();
        void onRefresh(SessionState sessionState);
        void onError(String message);
    }
}
