/*
 * Runs the sign-in page inside a WebView and ends the hosting activity with OK or CANCELED
 * depending on what the page produces. refreshView configures the WebView, builds the sign-in URL
 * from the stored query template and the session username, puts back a saved two-factor cookie,
 * and loads the page. For the oauth2 login type, navigation to the app's return scheme is
 * intercepted, and the code in that URL is exchanged for tokens by an HTTP POST. For the otds
 * login type, a failed main-frame load triggers a search of the cookies for a ticket. Connectivity
 * is rechecked in several callbacks, and being offline cancels the activity.
 */
package com.weldero.mobile.android.viewControllers;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HttpRequestResult;
import com.weldero.mobile.android.HttpRequestTask;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.OtdsWebViewActivity;
import com.weldero.mobile.android.appControllers.OAuthTokenRequestController;
import com.weldero.mobile.android.appControllers.OtdsController;
import com.weldero.mobile.android.appControllers.OtdsSsoTicketController;
import com.weldero.mobile.android.appControllers.SessionController;
import com.weldero.mobile.android.helpers.AlertDialogHelper;
import com.weldero.mobile.android.models.OtdsLoginUrlModel;

public class OtdsWebViewController extends ViewController {

    private static final String TAG = OtdsWebViewController.class.getSimpleName();
    private OAuthTokenRequestController mOtdsLoginController = new OAuthTokenRequestController();
    private OtdsWebViewActivity mActivity;
    private OtdsController mOtdsController = new OtdsController();
    /**
     * Field initializers copy the current static references when this controller is built, so a
     * later reassignment of those statics is not seen here.
     */
    private SessionController mSessionController = AWContainerApp.mSessionController;
    private OtdsLoginUrlModel mOtdsLoginUrlData = AWContainerApp.mOtdsLoginUrlData;

    /**
     * Set by refreshView and later used by handleOtdsResponse as the URL whose cookies hold the
     * ticket, so it is null until the first refresh.
     */
    private String mOtdsSignInUrl;

    /**
     * mActivity must be assigned before bindToView, because bindToView runs refreshView and
     * refreshView immediately uses mActivity for the connectivity check.
     */
    public OtdsWebViewController(OtdsWebViewActivity activity, ViewGroup view) {
        mActivity = activity;
        bindToView(view);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void refreshView() {
        // Checked before any WebView setup, so an offline device finishes the activity without
        // loading anything.
        if (endActivityIfOffline())
            return;

        WebView webView = (WebView) mView.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Cookies must be accepted because both the ticket and the two-factor cookie are later
        // read back from the CookieManager.
        CookieManager.getInstance().setAcceptCookie(true);
        // Buttons are tinted black while a page loads, and onPageFinished switches them to white.
        setButtonsTint(Color.BLACK);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false here lets the WebView keep loading the URL, even though the
                // activity is already finishing.
                if (endActivityIfOffline())
                    return false;

                Uri uri = Uri.parse(url);

                //Check if we are handling an OAuth2 request and the url has transitioned to the return URI
                if ("oauth2".equals(mSessionController.getLoginType()) &&
                        uri.getScheme().toLowerCase().equals(mOtdsController.getUrlScheme().toLowerCase())) {
                    // Returning true after stopLoading keeps the WebView from trying to open the
                    // custom-scheme return URL itself. The cookie is read for the page still
                    // shown, not for the return URL.
                    view.stopLoading();
                    store2factorCookie(view.getUrl());
                    //Exchange the authorization code from the return URI for the OAuth2 token
                    requestOAuthToken(url);
                    return true;
                }
                // Any URL that is not the oauth2 return URI is left to the default handling.
                return super.shouldOverrideUrlLoading(view, url);
            }

            @TargetApi(android.os.Build.VERSION_CODES.M)
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                // Failures of subresources such as images or scripts do not end the flow. The
                // offline check, however, runs for every error.
                if (req.isForMainFrame())
                    performFailingWebViewActions(view);
                endActivityIfOffline();
            }


            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // This overload does not check the frame, so every error it reports goes to the
                // failure handling.
                performFailingWebViewActions(view);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The default WebViewClient handling cancels the load on an SSL error, so the
                // dialog only reports the cause to the user.
                super.onReceivedSslError(view, handler, error);

                if (null != getSettingsButton())
                    getSettingsButton().setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_IN);

                AlertDialog.Builder alert = AlertDialogHelper.create(mActivity);
                // Maps the platform constant to its own name, for example SSL_EXPIRED gives
                // "SSL_EXPIRED". Any code not listed gives "UNKNOWN SSL ERROR".
                String errorMessage = getErrorCode(error.getPrimaryError());
                alert.setTitle("")
                        .setMessage(errorMessage);
                alert.create().show();
            }

            private String getErrorCode(int error) {

                switch (error) {
                    case SslError.SSL_NOTYETVALID:
                        return "SSL_NOTYETVALID";
                    case SslError.SSL_EXPIRED:
                        return "SSL_EXPIRED";
                    case SslError.SSL_IDMISMATCH:
                        return "SSL_IDMISMATCH";
                    case SslError.SSL_UNTRUSTED:
                        return "SSL_UNTRUSTED";
                    case SslError.SSL_DATE_INVALID:
                        return "SSL_DATE_INVALID";
                    case SslError.SSL_INVALID:
                        return "SSL_INVALID";
                    default:
                        return "UNKNOWN SSL ERROR";

                }
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // Cancelling means no credentials prompt is shown, and the request fails instead.
                handler.cancel();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // This runs after every page load, so the username prefill, the focus scrolling
                // and the password-reset check are applied to each page in turn.
                setButtonsTint(Color.WHITE);

                //Pre-filled username field with username - but will not do this if user has manually entered anything
                view.loadUrl("javascript:("
                        + "function(){" + getSetUsernameTextBoxJavaScript() + "})()");
                view.loadUrl("javascript:("
                        + "function(){" + getVerticalCenterJavaScript() + "})()");
                doPasswordResetPageActions(url, view);
                // The connectivity check runs again after each page, which can finish the activity
                // right after the page has been set up.
                endActivityIfOffline();
            }
        });

        //Append the username to the query string before opening the login URL
        String queryString = mOtdsLoginUrlData.getLoginUrlQueryString();
        String username = mSessionController.getUsername();
        // With the template "user={USERNAME}&lang=en" and the username "a b", the result is
        // "user=a%20b&lang=en". A null username leaves the parameter empty.
        queryString = queryString.replace("{USERNAME}", username != null ? Uri.encode(username) : "");
        mOtdsSignInUrl = mOtdsLoginUrlData.getLoginUrl() + "?" + queryString;

        //Before we load the web view, make sure that the previous 2factor cookie (if it exists) is inserted into the cookie manager
        insert2FactorCookie(mOtdsSignInUrl);

        // The cookie is inserted before this load so that it is sent with the very first request.
        webView.loadUrl(mOtdsSignInUrl);
    }

    /**
     * Only the otds login type uses a failed load as the point to look for the ticket cookie. If
     * no ticket is found, the activity stays open with the web view hidden.
     */
    private void performFailingWebViewActions(WebView webView) {

        //Only when OTDS is the login method
        if ("otds".equals(mSessionController.getLoginType())) {

            webView.setVisibility(View.INVISIBLE);
            webView.stopLoading();
            store2factorCookie(webView.getUrl());

            handleOtdsResponse();
        }

    }

    private String getSetUsernameTextBoxJavaScript() {
        //JS function to ready the username field
        String usernameFieldId = "otds_username";
        // The field is filled only when it is empty, so text the user has typed is kept. When
        // jQuery is present, the field is also marked as valid through its data.
        return "var id = '" + usernameFieldId + "';"
                + "var username = '" + escapeJsString(mSessionController.getUsername()) + "';"
                + "if(document.getElementById(id)) { "
                + "var userField = document.getElementById(id);"
                + "if(userField.value == \"\") { userField.value = username;"
                + "if(typeof $ !== 'undefined') {"
                + "$('#'+id).data('inputOK', true);"
                + "}"
                + "}}";
    }

    //Escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeJsString(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are escaped first so that the backslashes added for quotes and line breaks
        // are not doubled again. For example, O'Brien becomes O\'Brien.
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    private void doPasswordResetPageActions(String url, WebView webView) {
        //Check that we navigate to the password reset page - if we do then show the close button
        boolean containsPwReset = url.toLowerCase().contains("?pwreset");
        boolean containsDisplayResult = url.toLowerCase().contains("?displayresult");
        // The URL test ignores case. A pwreset or displayresult query shows Cancel; any other page
        // shows the settings button.
        if (!containsPwReset && !containsDisplayResult) {
            showCancelButton(false);
        } else {
            showCancelButton(true);

            try {
                enableSubmitButtonOnPage(webView);
            } catch (IllegalArgumentException e) {
                // A null WebView only logs the message, and the page stays as it is.
                DebugLog.e(TAG, e.getLocalizedMessage());
            }
        }
    }

    private void enableSubmitButtonOnPage(WebView webView) throws IllegalArgumentException {
        //Reset the submit button state on the page after a short delay
        if (null == webView) {
            throw new IllegalArgumentException("The webView was null");
        }

        // After one second, the page's resetSubmitState is called if the page defines it.
        // Otherwise nothing happens.
        String pwReset = "javascript:("
                + "function(){"
                + "var buttonTimeout = setTimeout(function(){ \n"
                + "if('function' === typeof resetSubmitState) {\n"
                + "resetSubmitState(); "
                + "\n}}, 1000);"
                + "})()";

        webView.loadUrl(pwReset);
    }

    private void showCancelButton(boolean bool) {
        if (null != getCancelButton()) {
            // The two buttons are always shown the opposite way from each other: when one is
            // visible, the other is gone.
            getCancelButton().setVisibility(bool ? View.VISIBLE : View.GONE);
        }
        if (null != getSettingsButton()) {
            getSettingsButton().setVisibility(!bool ? View.VISIBLE : View.GONE);
        }
    }

    private Button getCancelButton() {
        return (Button) mView.findViewById(R.id.otds_login_cancel);
    }

    private ImageButton getSettingsButton() {
        return (ImageButton) mView.findViewById(R.id.login_settings);
    }

    protected void addEventListeners() {
        // Both buttons must be present in the layout, because here, unlike in showCancelButton,
        // there is no null check.
        getCancelButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endActivity(Activity.RESULT_CANCELED);
            }
        });

        getSettingsButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.goToSettingsPage();
            }
        });
    }

    private void setButtonsTint(int tint) {

        getCancelButton().setTextColor(tint);
        // The tint is applied to the button's drawable itself rather than to the view.
        getSettingsButton().getDrawable().setTint(tint);
    }

    private void handleOtdsResponse() {

        //Get the OTDS ticket cookie that is saved and store it in the session controller
        String cookies = CookieManager.getInstance().getCookie(mOtdsSignInUrl);

        // => "cT=14; JSESSIONID=123; OTDSTicket=<ticket>"
        String otdsTicket = "";
        // With cookies "cT=14; JSESSIONID=123; OTDSTicket=abc", the entry " OTDSTicket=abc" is
        // split on the first "=" only, which gives "abc". If several entries match, the last one
        // wins.
        if (cookies != null) {
            String[] temp = cookies.split(";");
            for (String cookie : temp) {
                if (cookie.contains("OTDSTicket")) {
                    String[] parts = cookie.split("=", 2);
                    otdsTicket = parts.length > 1 ? parts[1] : "";
                }
            }
        }

        // With no ticket, no result is set and the activity is left open.
        if (!otdsTicket.isEmpty()) {
            mSessionController.setOtdsTicket(otdsTicket);
            endActivity(Activity.RESULT_OK);
        }
    }

    private void requestOAuthToken(final String url) {

        Uri uri = Uri.parse(url);

        String scheme = uri.getScheme();
        // This match is case-insensitive, like the one in shouldOverrideUrlLoading; on a mismatch
        // no request is sent.
        if (!scheme.equalsIgnoreCase(mOtdsController.getUrlScheme())) {
            return;
        }

        // The return URI carries the authorization code as the "code" query parameter.
        String authCode = uri.getQueryParameter("code");

        //Acquire the OAuth2 access and refresh tokens
        String tokenUrl = OtdsSsoTicketController.getOtdsSsoTicketUrl(mOtdsLoginUrlData.getLoginUrl());

        //Create the host request data
        String requestType = "POST";
        // Each %Ns sets only a minimum width of N (for example %2s), which short strings shorter
        // than that width are padded to meet, and the arguments are taken in order. A result looks
        // like grant_type=authorization_code&client_id=app&username=a%20b&redirect_uri=<return
        // uri>&code=xyz.
        String payload = String.format("grant_type=%1s&client_id=%2s&username=%3s&redirect_uri=%4s&code=%5s",
                "authorization_code", Uri.encode(mOtdsLoginUrlData.getClientId()),
                Uri.encode(mSessionController.getUsername()),
                mOtdsController.getReturnUri(), Uri.encode(authCode));
        String contentType = "application/x-www-form-urlencoded";
        String cookie = "";
        String requestTokenHeader = "";

        HttpRequestTask mOAuthPostTask = new HttpRequestTask();
        mOAuthPostTask.setCallback(new HttpRequestTask.HttpRequestCallback() {
            @Override
            public void OnComplete(HttpRequestResult result) {
                handleOAuthPostResponse(result);
            }
        });
        // The request runs asynchronously, and its result comes back through the callback above,
        // so finishing the activity is left to handleOAuthPostResponse.
        mOAuthPostTask.executeTask(tokenUrl,
                requestType,
                payload,
                contentType,
                cookie,
                requestTokenHeader);
    }

    private void handleOAuthPostResponse(HttpRequestResult response) {

        // On success the activity ends with OK. On error, all WebView cookies are removed and the
        // activity is cancelled, but the two-factor cookie saved in preferences remains and is
        // inserted again on the next refresh.
        mOtdsLoginController.handlePostResponse(response, new OAuthTokenRequestController.OAuthTokenRequestCallback() {

            @Override
            public void onRequestComplete() {
                endActivity(Activity.RESULT_OK);
            }

            @Override
            public void onErrorComplete(String errorMessage) {
                Log.d(TAG, errorMessage);
                deleteCookies();
                endActivity(Activity.RESULT_CANCELED);
            }
        });
    }

    private void deleteCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        // Passing null means no callback is run when the removal finishes.
        cookieManager.removeAllCookies(null);
    }


    private void endActivity(int resultCode) {
        // Sets the result before finishing so that the caller receives the code.
        if (mActivity != null) {
            mActivity.setResult(resultCode);
            mActivity.finish();
        }
    }

    private boolean endActivityIfOffline() {
        // Connectivity is checked through the activity's own session controller. When the device
        // is offline, the activity is cancelled and true tells callers to stop.
        if (!mActivity.getSessionController().testNetworkConnection(mActivity)) {
            endActivity(Activity.RESULT_CANCELED);
            return true;
        }
        return false;
    }

    private void store2factorCookie(String otdsSignInUrl) {
        CookieManager cookieManager = CookieManager.getInstance();
        String cookie = cookieManager.getCookie(otdsSignInUrl);
        if (cookie == null) {
            return;
        }
        // For "A=1; OTDSAUTHCOOKIE=xyz", the stored value is "OTDSAUTHCOOKIE=xyz". Storing the
        // whole name=value pair lets insert2FactorCookie pass it straight to setCookie.
        String[] cookiesArray = cookie.split("; ");

        for (String aCookie : cookiesArray) {
            if (aCookie.startsWith("OTDSAUTHCOOKIE")) {
                AWContainerApp.mPrefsController.setPrefString("2factorCookie", aCookie);
            }
        }
    }

    private void insert2FactorCookie(String otdsSignInUrl) {
        // When nothing has been saved yet, the cookie manager is left unchanged.
        String cookieFrom2Factor = AWContainerApp.mPrefsController.getPrefString("2factorCookie", null);
        if (cookieFrom2Factor != null) {
            CookieManager cookieManager = CookieManager.getInstance();
            String otdsAuthCookie = cookieManager.getCookie(otdsSignInUrl);
            cookieManager.setCookie(otdsSignInUrl, cookieFrom2Factor);
        }
    }

    //Javascript functions that check each input field and if selected to vertically center the field on the screen
    //so that the keyboard does not cover the text view on login
    private String getVerticalCenterJavaScript() {
        // findPos adds up offsetTop along the offsetParent chain. For offsets of 300 and 200, the
        // page scrolls to 500 - 120 = 380 one second after focus or click. Autocorrect,
        // autocomplete, autocapitalize and spellcheck are turned off on text inputs only.
        return "function focusEvent () {var _this = this;var t = setTimeout(function(){var obj = _this;window.scroll(0,findPos(obj)-120);}, 1000);}\n"
                + "function findPos(obj) {var curtop = 0;if (obj.offsetParent) {do {curtop += obj.offsetTop;} while (obj = obj.offsetParent);return [curtop];}}\n"
                + "Array.prototype.forEach.call(document.querySelectorAll('input[type=text]'), function (input) {input[\"autocorrect\"] = \"off\"; input[\"autocomplete\"] = \"off\"; input[\"autocapitalize\"] = \"off\"; input[\"spellcheck\"] = \"false\";input.addEventListener('focus', focusEvent);input.addEventListener('click', focusEvent);});\n"
                + "Array.prototype.forEach.call(document.querySelectorAll('input[type=password]'), function (input) {input.addEventListener('focus', focusEvent);input.addEventListener('click', focusEvent);});";
    }
}
