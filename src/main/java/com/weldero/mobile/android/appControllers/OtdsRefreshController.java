/*
 * Renews an oauth2 session using the stored refresh token. otdsRefreshLogin builds a form body,
 * POSTs it to the token URL derived from the stored login URL, and hands the response to
 * OAuthTokenRequestController, which answers through callbacks. On success the session state
 * becomes LOGGEDIN before the caller's callback runs. canAutoAuthenticate tells callers whether
 * such a refresh can be attempted at all.
 */
package com.weldero.mobile.android.appControllers;

import android.net.Uri;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.HttpRequestResult;
import com.weldero.mobile.android.HttpRequestTask;
import com.weldero.mobile.android.models.MdmPolicyDataModel;
import com.weldero.mobile.android.models.OtdsLoginUrlModel;

public class OtdsRefreshController {
    private OAuthTokenRequestController mOAuthTokenRequestController = new OAuthTokenRequestController();
    private OtdsController mOtdsController = new OtdsController();
    /**
     * Set by otdsRefreshLogin and read by the asynchronous handlers, so it must not be null. Only
     * one pending refresh is tracked per instance.
     */
    private otdsRefreshCallback mCallback = null;

    private SessionController sessionController(){
        return AWContainerApp.mSessionController;
    }

    private OtdsLoginUrlModel otdsLoginUrlData(){
        return AWContainerApp.mOtdsLoginUrlData;
    }

    private PrefsController prefsController(){
        return AWContainerApp.mPrefsController;
    }

    private MdmPolicyDataModel mdmPolicyDataModel(){
        return AWContainerApp.mMdmPolicyDataModel;
    }

    public interface otdsRefreshCallback {
        void onRefreshComplete();
        void onRefreshError(String error);
    }

    public void otdsRefreshLogin(otdsRefreshCallback callback) {
        mCallback = callback;

        String refreshToken = refreshToken();
        if (refreshToken.length() > 0)
        {
            String username = sessionController().getUsername();
            // The last "login" in the stored login URL is swapped for "oauth2/token"; for example,
            // ".../auth/login" becomes ".../auth/oauth2/token".
            String url = OtdsSsoTicketController.getOtdsSsoTicketUrl(otdsLoginUrlData().getLoginUrl());
            // Despite its name, this string is the form-encoded POST body, and its specifiers are
            // filled in order. The return URI is inserted as getReturnUri builds it, without
            // Uri.encode.
            String header = "grant_type=%1s&client_id=%2s&username=%3s&redirect_uri=%4s&refresh_token=%5s";
            String grant_type = "refresh_token";

            header = String.format(header,
                    Uri.encode(grant_type),
                    Uri.encode(otdsLoginUrlData().getClientId()),
                    Uri.encode(username),
                    mOtdsController.getReturnUri(),
                    Uri.encode(refreshToken));

            doRefresh(url, header);
        } else {
            // A null or empty refresh token fails at once, and no request is sent.
            mCallback.onRefreshError("No refresh token");
        }
    }

    private String refreshToken(){
        String refreshToken = sessionController().getRefreshToken();
        return (refreshToken == null) ? "" : refreshToken;
    }

    private void doRefresh(String url, String headers){
        HttpRequestTask task = new HttpRequestTask();
        task.setCallback(new HttpRequestTask.HttpRequestCallback() {
            @Override
            public void OnComplete(HttpRequestResult result) {
                handlePostResponse(result);
            }
        });

        task.executeTask(url, "POST", headers, "application/x-www-form-urlencoded", "", "", "true");
    }

    private void handlePostResponse(HttpRequestResult result){
        mOAuthTokenRequestController.handlePostResponse(result, new OAuthTokenRequestController.OAuthTokenRequestCallback() {
            @Override
            public void onRequestComplete() {
                onRefreshComplete();
            }

            @Override
            public void onErrorComplete(String error) {
                mCallback.onRefreshError(error);
            }
        });
    }

    private void onRefreshComplete(){
        sessionController().setSessionState(SessionController.SessionState.LOGGEDIN);
        mCallback.onRefreshComplete();
    }

    /**
     * Each check returns false early: the session is offline, the MDM policy model forbids storing
     * passwords, the login type is not oauth2, the username is empty, or there is no refresh
     * token.
     */
    public Boolean canAutoAuthenticate(){

        if(!sessionController().isOnline()) {
            return false;
        }

        if (!mdmPolicyDataModel().canStorePassword){
            return false;
        }

        if (!"oauth2".equals(sessionController().getLoginType())){
            return false;
        }

        if (sessionController().getUsername().length() == 0){
            return false;
        }

        return isRefreshTokenValid();
    }

    private Boolean isRefreshTokenValid(){
        return (refreshToken().length() > 0);
    }
}
