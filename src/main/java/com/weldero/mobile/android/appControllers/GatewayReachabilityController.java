/*
 * Checks whether the server gateway can be reached and records that on the shared session
 * controller. The session controller owns the reachability timer, which testGatewayReachability
 * starts and invalidate stops. searchForGateway stops that timer and sends a single login-url
 * request instead.
 */
package com.weldero.mobile.android.appControllers;

import android.text.TextUtils;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HttpRequestResult;
import com.weldero.mobile.android.HttpRequestTask;

public class GatewayReachabilityController {
    private static final String TAG = GatewayReachabilityController.class.getSimpleName();

    // Singleton
    private static volatile GatewayReachabilityController mInstance;
    private ServerController mServerController = new ServerController();

    public static GatewayReachabilityController getInstance() {
        if(mInstance == null) {
            synchronized(GatewayReachabilityController.class) {
                if(mInstance == null)
                    mInstance = new GatewayReachabilityController();
            }
        }
        return mInstance;
    }

    private SessionController sessionController(){
        return AWContainerApp.mSessionController;
    }

    public void testGatewayReachability() {
        // The timer starts only for an online sign-in; otherwise the call does nothing.
        if (sessionController().isSignedInOnline()) {
            sessionController().startGatewayReachabilityTimer();
        }
    }

    public void invalidate() {
        sessionController().stopGatewayReachabilityTimer();
    }

    public void searchForGateway() {

        invalidate();

        try {
            // Joined with an empty separator, so the path is appended directly to the server
            // string: S becomes S/v3/admin/auth/loginurl.
            String[] sub = { mServerController.getServer(), "/v3/admin/auth/loginurl" };
            HttpRequestTask task = new HttpRequestTask();
            task.setCallback(new HttpRequestTask.HttpRequestCallback() {
                @Override
                public void OnComplete(HttpRequestResult result) {
                    // Any response code other than -1 counts as reaching the gateway, including
                    // error statuses; a -1 result leaves the flag as it was rather than setting it
                    // false.
                    if (result.getResponseCode() != -1) {
                        sessionController().setCanSeeGateway(true);
                    }
                }
            });
            task.execute(TextUtils.join("", sub), "GET", "", "", "", "", "true");
        } catch (Exception e) {
            DebugLog.d(TAG, "GetLoginUrl", e);
        }
    }
}
