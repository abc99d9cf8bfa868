/*
 * Holds a login URL, its query string and a client id. Each getter turns a null into "".
 */
package com.weldero.mobile.android.models;

public class OtdsLoginUrlModel {

    private static final String TAG = OtdsLoginUrlModel.class.getSimpleName();

    private String loginUrl;
    private String loginUrlQueryString;
    private String clientId;

    public OtdsLoginUrlModel () {
        reset();
    }

    public String getLoginUrl() {
        return loginUrl != null ? loginUrl : "";
    }
    public String getClientId() {
        return clientId != null ? clientId : "";
    }
    public String getLoginUrlQueryString() {
        return loginUrlQueryString != null ? loginUrlQueryString : "";
    }
    public void setLoginUrl(String str) {
        loginUrl = str;
    }
    public void setLoginUrlQueryString(String str) {
        loginUrlQueryString = str;
    }
    public void setClientId(String str) {
        clientId = str;
    }
    /**
     * Clears only the URL and the client id and leaves the query string as it was. The constructor
     * calls it so those two start as "".
     */
    public void reset() {
        loginUrl = "";
        clientId = "";
    }
}
