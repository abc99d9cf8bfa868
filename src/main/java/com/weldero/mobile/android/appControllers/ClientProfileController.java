/*
 * Sends this client's profile to the server and reports the outcome through
 * ClientProfileControllerCallback. sendClientData first PUTs the profile to the clients path for
 * this client's id. Any status other than 200 triggers one retry as a POST to the clients
 * collection, and a second non-200 reports an error. The body is the session's login body plus the
 * client id, sent as JSON with an empty token and temp code.
 */
package com.weldero.mobile.android.appControllers;

import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HttpRequestResult;
import com.weldero.mobile.android.HttpRequestTask;

import org.json.JSONException;
import org.json.JSONObject;


public class ClientProfileController {
    private static final String TAG = ClientProfileController.class.getSimpleName();

    private static final String HTTP_POST = "POST";
    private static final String HTTP_PUT = "PUT";
    /**
     * Key under which the client id is added to the profile body.
     */
    public static final String CLIENT_ID = "clientId";

    private SessionController mSessionController;
    private HttpRequestTask mHttpRequestTask = null;
    private ClientProfileControllerCallback mCallback = null;
    private ServerController mServerController = new ServerController();
    /**
     * Counts non-200 replies; the second one ends the retry with onError.
     */
    private int mErrorCount = 0;

    public ClientProfileController(SessionController sessionController) {
        mSessionController = sessionController;
    }

    public void sendClientData(ClientProfileControllerCallback callback) {
        mCallback = callback;
        sendClientDataToGateway(getUserProfilePutUrl(getClientId()), HTTP_PUT, getClientProfile());
    }

    public String getUserProfilePostUrl() {
        return mServerController.getServer() + "/v3/admin/clients";
    }

    /**
     * Puts the client id into the path; e.g. id "abc" gives the server value followed by
     * "/v3/admin/clients/abc".
     */
    public String getUserProfilePutUrl(String clientId) {
        String url = mServerController.getServer() + "/v3/admin/clients/{clientId}";
        url = url.replace("{clientId}", clientId);
        return url;
    }

    public String getClientId() {
        return mSessionController.getClientId();
    }

    /**
     * If the login body cannot be assembled, the empty object created first is still sent,
     * carrying only the client id.
     */
    public JSONObject getClientProfile() {
        JSONObject jsonBody = new JSONObject();

        try {
            jsonBody = mSessionController.assembleLoginBody(null, null, mSessionController.getLoginType(), false);
        } catch (JSONException e) {
            DebugLog.d(TAG, "Could not build client body", e);
        }

        try {
            jsonBody.put(CLIENT_ID, getClientId());
        } catch (JSONException e) {
            DebugLog.d(TAG, "Add client Id ", e);
        }

        return jsonBody;
    }

    private void sendClientDataToGateway(String postUrl, String httpMethod, JSONObject jsonBody) {
        mHttpRequestTask = new HttpRequestTask();
        mHttpRequestTask.setCallback(new HttpRequestTask.HttpRequestCallback() {
            @Override
            public void OnComplete(HttpRequestResult result) {
                handleClientResponse(result);
            }
        });

        String otagToken = "";
        String tempCode = "";
        String httpBody = jsonBody.toString();
        String contentType = "application/json;charset=utf-8";

        mHttpRequestTask.executeTask(postUrl, httpMethod, httpBody, contentType, otagToken, tempCode);
    }

    /**
     * A negative response code reports the result's error string at once, with no retry. Trace:
     * the PUT answers 404, the count becomes 1 and a POST is sent; if that answers 200, onSuccess
     * fires, otherwise the count reaches 2 and onError fires.
     */
    private void handleClientResponse(HttpRequestResult result) {
        if (result.getResponseCode() >= 0) {
            if (200 == result.getResponseCode()) {
                if (mCallback != null) {
                    mCallback.onSuccess();
                }
            } else {
                mErrorCount++;
                if (mErrorCount >= 2) {
                    if (mCallback != null) {
                        mCallback.onError("Unable to send client profile to gateway");
                    }
                    return;
                }
                // The retry goes to the collection URL instead of the per-client URL.
                sendClientDataToGateway(getUserProfilePostUrl(), HTTP_POST, getClientProfile());
            }
        } else {
            if (mCallback != null) {
                mCallback.onError(result.getErrorString());
            }
        }
    }

    public interface ClientProfileControllerCallback {
        void onSuccess();

        void onError(String errorMessage);
    }

}
