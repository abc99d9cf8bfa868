/*
 * Runs one HTTP request off the main thread and hands an HttpRequestResult to a callback when it
 * finishes. Callers fill a Builder, whose buildAndExecute packs the settings into a positional
 * string array and starts the task on the thread pool. doInBackground passes that array to
 * doTheRequest, which unpacks it, adds session authentication, Accept-Language and extra headers,
 * sends the body, reads a 200 response and copies its cookies into the app and WebView cookie
 * stores. A request that gets any response marks the gateway reachable, and failures outside two
 * excluded cases mark it unreachable and start a reachability test.
 */
package com.weldero.mobile.android;

import android.os.AsyncTask;
import android.webkit.CookieManager;

import com.weldero.mobile.android.appControllers.GatewayReachabilityController;
import com.weldero.mobile.android.appControllers.ServerController;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

public class HttpRequestTask extends AsyncTask<String, Void, HttpRequestResult> {

    private static final String TAG = "HttpRequestTask";
    public static final String HTTP_POST = "POST";
    public static final String CONTENT_APPLICATION_JSON = "application/json;charset=utf-8";

    private static final String OTAG_TOKEN_HEADER = "otagtoken";
    private static final String ACCEPT_LANGUAGE = "Accept-Language";
    /**
     * Connect timeout is 15000 ms; the read timeout defaults to 10000 ms unless the request
     * supplies its own.
     */
    private static final int CONNECT_TIMEOUT = 15 * 1000;
    private static final int READ_TIMEOUT = 10 * 1000;
    /**
     * Chunk size in chars for reading the response body: 16384.
     */
    private static final int READ_BUF_SIZE = 16 * 1024;

    /**
     * Collects request settings and starts a task with them. An unset timeout, body or content
     * type is passed as null, which doTheRequest treats as absent.
     */
    public static class Builder {
        private HttpRequestTask mRequest;
        private String mReqUrl;
        private String mReqMethod;
        private String mReqContentType;
        private String mReqOTAGToken;
        private String mReqBody;
        private String mReqTimeout;
        private String mReqNoHeaders;
        private String[] mReqHeaders;

        private HttpRequestCallback mCallback;

        public Builder() {
            mRequest = new HttpRequestTask();
        }

        /**
         * Wraps a caller-supplied task; an AsyncTask can be executed only once, so that task must
         * not have been started already.
         */
        public Builder(HttpRequestTask request) {
            mRequest = request;
        }

        public Builder setUrl(final String url) {

            mReqUrl = url;
            return this;
        }

        public Builder setMethod(final String method) {
            mReqMethod = method;
            return this;
        }

        public Builder setBody(final String body) {
            mReqBody = body;
            return this;
        }

        public Builder setContentType(final String contentType) {

            mReqContentType = contentType;
            return this;
        }

        public Builder setOTAGToken(final String token) {

            mReqOTAGToken = token;
            return this;
        }

        /**
         * The value is in milliseconds, since doTheRequest hands it to setReadTimeout; it travels
         * as a string and is parsed with Integer.decode, so a value beyond int range makes the
         * request end as an error result.
         */
        public Builder setTimeout(Long timeout) {
            mReqTimeout = timeout.toString();
            return this;
        }

        /**
         * Parsed later with Boolean.parseBoolean, so only "true" in any letter case suppresses the
         * session authentication header, and null or any other text leaves it on.
         */
        public Builder setNoHeaders(final String noHeaders) {

            mReqNoHeaders = noHeaders;
            return this;
        }

        /**
         * Each entry is "name;value", split at the first semicolon: "X-Trace;a;b" gives header
         * X-Trace with value "a;b".
         */
        public Builder setExtraHeaders(String[] reqHeaders) {
            mReqHeaders = reqHeaders;
            return this;
        }

        public Builder setCallback(final HttpRequestCallback callback) {

            mCallback = callback;
            return this;
        }

        /**
         * Executes the wrapped task, so calling this twice on one builder reaches the same
         * already-started task, which AsyncTask rejects.
         */
        public HttpRequestTask buildAndExecute() {

            // The callback is attached before execution so onPostExecute can find it.
            if (mCallback != null)
                mRequest.setCallback(mCallback);

            // Seven fixed parameters, followed by the extra "name;value" headers
            int len = (mReqHeaders != null) ? (7 + mReqHeaders.length) : 7;
            // With two extra headers the array has 9 entries, the headers sitting at indexes 7 and
            // 8.
            String params[] = new String[len];

            params[0] = mReqUrl;
            params[1] = mReqMethod;
            params[2] = mReqBody;
            params[3] = mReqContentType;
            params[4] = mReqOTAGToken;
            params[5] = mReqTimeout;
            params[6] = mReqNoHeaders;

            if (mReqHeaders != null)
                System.arraycopy(mReqHeaders, 0, params, 7, mReqHeaders.length);

            mRequest.executeTask(params);

            return mRequest;
        }
    }

    public interface HttpRequestCallback {
        void OnComplete(HttpRequestResult result);
    }

    /**
     * Supplies the server URL under which response cookies are stored in the WebView cookie store.
     */
    ServerController mServerController = new ServerController();
    /**
     * While null, the finished result is dropped.
     */
    private HttpRequestCallback mCallback = null;

    public void executeTask(final String... params) {

        // Uses the thread pool executor, so several requests can be in flight at once instead of
        // queuing behind one another.
        this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    public void setCallback(final HttpRequestCallback callback) {

        mCallback = callback;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected HttpRequestResult doInBackground(final String... params) {

        // If doTheRequest throws an IOException, this fresh result carries only the error string.
        HttpRequestResult result = new HttpRequestResult();

        try {
            result = doTheRequest(params);
        } catch (IOException e1) {
            result.setErrorString(e1.getMessage());
            e1.printStackTrace();
        }

        return result;
    }

    @Override
    protected void onPostExecute(HttpRequestResult result) {

        // A cancelled task skips the callback, so callers never see a body that was cut short by
        // cancellation.
        if (mCallback != null && !isCancelled()) {
            mCallback.OnComplete(result);
        }
    }

    /**
     * Any failure is caught here. The returned result then holds what was set before the
     * failure plus an error string, and the gateway may be marked unreachable.
     */
    private HttpRequestResult doTheRequest(final String... params) throws IOException {

        HttpURLConnection conn = null;
        HashMap<String, String> reqHeaders = new HashMap<>();
        Boolean noHeaders = false;
        String strBody = null;
        InputStream responseIs = null;

        HttpRequestResult result = new HttpRequestResult();

        int paramsLen = params.length;
        String url;
        int idx;
        String timeout;
        String contentType;
        String method;

        try {
            // A URL and a method are the minimum; shorter arrays reach the else branch and end as
            // an error result.
            if (paramsLen >= 2) {
                // parameter position
                idx = 0;
                url = params[idx++];
                method = params[idx++];

                // Each optional slot is read only if the array reaches it: a 2-element array
                // leaves body, content type and timeout null and noHeaders false.
                strBody = (paramsLen >= 3) ? params[idx++] : null;
                contentType = (paramsLen >= 4) ? params[idx++] : null;
                String otagToken = (paramsLen >= 5) ? params[idx++] : null;
                timeout = (paramsLen >= 6) ? params[idx++] : null;
                // Boolean.parseBoolean returns false for null, so an unset builder value keeps
                // headers enabled.
                noHeaders = (paramsLen >= 7) ? Boolean.parseBoolean(params[idx++]) : noHeaders;

                if (paramsLen >= 8) {
                    for (int i = idx; i < paramsLen; i++) {
                        if (params[i] != null) {
                            // An entry without a semicolon gives index -1, substring throws, and
                            // the catch below turns that into an error result; null entries are
                            // skipped.
                            int semiColonIndex = params[i].indexOf(";");
                            String key = params[i].substring(0, semiColonIndex);
                            String value = params[i].substring(semiColonIndex + 1);
                            // A repeated header name keeps the last value.
                            reqHeaders.put(key, value);
                        }
                    }
                }

                DebugLog.d(TAG, "Issuing " + method + " request to " + url);

                URL targetUrl = new URL(url);
                // HTTPS connections get a TLSSocketFactory as their socket factory; plain HTTP
                // uses the default connection.
                if (targetUrl.getProtocol().equals("https")) {
                    conn = (HttpsURLConnection) targetUrl.openConnection();
                    ((HttpsURLConnection) conn).setSSLSocketFactory(new TLSSocketFactory());
                } else {
                    conn = (HttpURLConnection) targetUrl.openConnection();
                }
                // Integer.decode reads the decimal string the builder produces, e.g. "30000" gives
                // a 30-second read timeout; a null or empty string falls back to READ_TIMEOUT.
                conn.setReadTimeout((timeout != null && timeout.length() > 0) ? Integer.decode(timeout) : READ_TIMEOUT);
                conn.setConnectTimeout(CONNECT_TIMEOUT);
                conn.setRequestMethod(method);

                if (contentType != null && contentType.length() > 0)
                    conn.setRequestProperty("content-type", contentType);

                // Authentication is added only when headers are not suppressed and the session is
                // signed in online: an oauth2 login sends the Authorization header, any other
                // login sends the otagtoken header if that token is non-empty, and otherwise
                // nothing is added.
                if (!noHeaders && AWContainerApp.mSessionController.isSignedInOnline()) {
                    if ("oauth2".equals(AWContainerApp.mSessionController.getLoginType())) {
                        conn.setRequestProperty("Authorization", AWContainerApp.mSessionController.getAuthorizationHeader());
                    } else if (null != AWContainerApp.mSessionController.getOtagToken() && 0 < AWContainerApp.mSessionController.getOtagToken().length()) {
                        conn.setRequestProperty(OTAG_TOKEN_HEADER, AWContainerApp.mSessionController.getOtagToken());
                    }
                }

                // Sends only the language code of the device locale, e.g. "en".
                conn.setRequestProperty(ACCEPT_LANGUAGE, Locale.getDefault().getLanguage());

                // Extra headers are set last, so one of them replaces a same-named header set
                // above.
                for (String key : reqHeaders.keySet()) {
                    conn.setRequestProperty(key, reqHeaders.get(key));
                }

                conn.setDoInput(true);
                // Output is enabled only when there is a body to write, and it must be set before
                // connect.
                conn.setDoOutput(strBody != null && strBody.length() > 0);

                conn.connect();

                if (strBody != null && strBody.length() > 0) {

                    try (OutputStream os = conn.getOutputStream()) {

                        os.write(strBody.getBytes(StandardCharsets.UTF_8));
                        os.flush();
                    }
                }

                // Any response code is recorded, but only 200 leads to reading the body and
                // cookies.
                result.setResponseCode(conn.getResponseCode());
                DebugLog.d(TAG, "The response code: " + result.getResponseCode());

                // Other codes, 201 or 204 included, leave the response body unset.
                if (HttpURLConnection.HTTP_OK == result.getResponseCode()) {
                    responseIs = conn.getInputStream();

                    char buf[] = new char[READ_BUF_SIZE];
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(responseIs, StandardCharsets.UTF_8))) {
                        StringBuilder sb = new StringBuilder();
                        int readLen;
                        // read returns -1 at end of stream; the cancel check runs after each
                        // chunk, so a cancelled task stops early and keeps the partial body read
                        // so far.
                        while ((readLen = reader.read(buf, 0, READ_BUF_SIZE)) >= 0) {
                            sb.append(buf, 0, readLen);

                            if (isCancelled()) {
                                conn.disconnect();
                                break;
                            }
                        }

                        result.setResponseBody(sb.toString());
                    } finally {
                        if (responseIs != null)
                            responseIs.close();
                    }

                    // Only the first cookie parsed from each Set-Cookie value is kept, as a bare
                    // name=value pair, and it goes both to AWContainerApp.saveCookie and to the
                    // WebView cookie store under the server URL.
                    List<String> cookies = conn.getHeaderFields().get("Set-Cookie");
                    if (cookies != null && cookies.size() > 0) {
                        CookieManager cookieManager = CookieManager.getInstance();
                        String serverUrl = mServerController.getServer();

                        for (String cookie : cookies) {
                            List<HttpCookie> httpCookies = HttpCookie.parse(cookie);
                            HttpCookie httpCookie = httpCookies.get(0);

                            AWContainerApp.saveCookie(httpCookie.getName(), httpCookie.getValue());

                            cookieManager.setCookie(serverUrl, httpCookie.getName() + "=" + httpCookie.getValue());
                        }
                    }
                }

                // Headers are recorded for every response code, not only 200.
                result.setResponseHeaders(conn.getHeaderFields());

            } else {
                throw new InvalidParameterException("Too few parameters to form request");
            }

            // A 500 response still counts as reaching the gateway below.
            if (500 == result.getResponseCode()) {
                conn.disconnect();
            }

            //Gateway check. we got a response, so we are connected
            AWContainerApp.mSessionController.setCanSeeGateway(true);
        } catch (Exception e) {
            DebugLog.d(TAG, "Request fail", e);
            // Some exceptions carry no message, so toString is used instead.
            result.setErrorString(e.getMessage() != null ? e.getMessage() : e.toString());

            // The gateway is marked unreachable and tested again, except for URLs containing
            // "notifications" and HEAD requests.
            if (null != params[0] && !params[0].contains("notifications") && !"HEAD".equals(params[1])) {
                AWContainerApp.mSessionController.setCanSeeGateway(false);
                GatewayReachabilityController.getInstance().testGatewayReachability();
            }
        }

        return result;
    }
}
