/*
 * Holds the outcome of one HTTP request, namely the response code, body, error text and response
 * headers, which are filled through the constructor or setters and read back through getters and
 * has-checks.
 */
package com.weldero.mobile.android;

import java.util.List;
import java.util.Map;

public class HttpRequestResult {
    /**
     * Stays -1 until a code is given, so -1 means no response code was recorded.
     */
    private int responseCode = -1;
    private String responseBody = null;
    private String errorString = null;
    private Map<String, List<String>> responseHeaders = null;

    public final static String UNKNOWN_ERROR = "Unknown error";

    public HttpRequestResult() {

    }

    public HttpRequestResult(int responseCode, String responseBody, String errorString, Map<String, List<String>> responseHeaders) {
        this.responseCode = responseCode;
        this.responseBody = responseBody;
        this.errorString = errorString;
        this.responseHeaders = responseHeaders;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public void setResponseBody(String responseBody) {
        this.responseBody = responseBody;
    }

    /**
     * Returns the stored text unless StringUtil.isNullOrEmpty flags it, in which case
     * UNKNOWN_ERROR is returned instead.
     */
    public String getErrorString() {
        return !StringUtil.isNullOrEmpty(errorString) ? errorString : UNKNOWN_ERROR;
    }

    public void setErrorString(String errorString) {
        this.errorString = errorString;
    }

    /**
     * Relies on StringUtil.isNullEmptyOrNullValue, a different test from the one getErrorString
     * uses, so the two methods need not agree.
     */
    public boolean hasError() {
        return !StringUtil.isNullEmptyOrNullValue(errorString);
    }

    public boolean hasResponseBody () {
        return !StringUtil.isNullEmptyOrNullValue(responseBody);
    }
    public void setResponseHeaders(Map<String, List<String>> headers) {
        this.responseHeaders = headers;
    }

    public Map<String, List<String>> getResponseHeaders() {
        return responseHeaders;
    }
    /**
     * Only null counts as absent, so an empty header map still returns true.
     */
    public boolean hasResponseHeaders() {
        return responseHeaders != null;
    }
}
