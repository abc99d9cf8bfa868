/*
 * Holds the device management policy in AWContainerApp.mMdmPolicyDataModel and mirrors it into
 * preferences. init copies saved preference values into the model; doUpdate fetches the policy
 * from the server, and a pushed Bundle reaches the same save path through
 * savePolicyUpdates(Bundle). The private savePolicyUpdates(JSONObject) loads the model, then
 * writes it back to preferences and clears stored credentials when password storage is not
 * allowed.
 */
package com.weldero.mobile.android.appControllers;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HttpRequestResult;
import com.weldero.mobile.android.HttpRequestTask;
import com.weldero.mobile.android.models.MdmPolicyDataModel;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

public class MDMPolicyController {
    public interface MDMUpdateCallback {
        void onSuccess();
        void onError();
    }

    private static final String TAG = MDMPolicyController.class.getSimpleName();

    private static volatile MDMPolicyController mInstance;

    public static MDMPolicyController getInstance() {
        if (mInstance == null) {
            synchronized (MDMPolicyController.class) {
                if (mInstance == null) {
                    mInstance = new MDMPolicyController();
                }
            }
        }
        return mInstance;
    }

    HttpRequestTask mUpdateReq;

    private MDMPolicyController() {

    }

    /**
     * Shared by all doUpdate calls: a second call before the first answer replaces it, and it is
     * cleared after its first onSuccess or onError so it fires at most once.
     */
    private MDMUpdateCallback mCallback = null;
    private ServerController mServerController = new ServerController();

    /**
     * Preference keys differ from model fields: canLoginOffline feeds offlineAccessPermitted and
     * alertOnOffline feeds alertUserOnOfflineAccessUpdate. Missing values default to false, and to
     * -1 for passwordExpiry; nothing is read if the model or prefs is null.
     */
    public void init() {
        MdmPolicyDataModel model = AWContainerApp.mMdmPolicyDataModel;
        PrefsController prefs = AWContainerApp.mPrefsController;
        if(model != null && prefs != null) {
            model.offlineAccessPermitted = AWContainerApp.mPrefsController.getPrefBoolean("canLoginOffline", false);
            model.alertUserOnOfflineAccessUpdate = AWContainerApp.mPrefsController.getPrefBoolean("alertOnOffline", false);
            model.canStorePassword = prefs.getPrefBoolean("canStorePassword", false);
            model.passwordExpiry = prefs.getPrefLong("passwordExpiry", -1);
        }
    }

    public void doUpdate(final MDMUpdateCallback callback) {
        mCallback = callback;
        // A request is sent only while signed in online and with a stored server address;
        // otherwise the callback is not called.
        if (AWContainerApp.mSessionController.isSignedInOnline()) {
            mUpdateReq = new HttpRequestTask();
            mUpdateReq.setCallback(new HttpRequestTask.HttpRequestCallback() {
                @Override
                public void OnComplete(HttpRequestResult result) {
                    if (HttpURLConnection.HTTP_OK == result.getResponseCode()) {
                        // A 200 response with an empty body calls neither onSuccess nor onError.
                        if(result.getResponseBody().length() > 0) {
                            try {
                                JSONObject object = new JSONObject(result.getResponseBody());
                                savePolicyUpdates(object);

                                if(mCallback != null){
                                    mCallback.onSuccess();
                                    mCallback = null;
                                }

                            } catch (Exception e) {
                                // Any exception from parsing or from the save steps is reported as
                                // onError.
                                DebugLog.d(TAG, "Update MDM policy", e);

                                if(mCallback != null){
                                    mCallback.onError();
                                    mCallback = null;
                                }
                            }
                        }
                    } else {
                        DebugLog.d(TAG, "Update MDM policy error. Response code: " + result.getResponseCode());

                        if(mCallback != null){
                            mCallback.onError();
                            mCallback = null;
                        }
                    }
                }

            });

            if (AWContainerApp.mPrefsController.hasPref("ServerAddress")) {
                String[] args = new String[2];

                args[0] = mServerController.getServer();
                args[1] = "/v3/mobile/mdm/policy";

                // Server address and path are joined with no separator between them.
                String requrl = TextUtils.join("", args);

                String data = "";
                // GET with an empty body, JSON content type and the session's token.
                mUpdateReq.executeTask(requrl, "GET", data, "application/json", AWContainerApp.mSessionController.getOtagToken(), "");
            }
        }
    }

    /**
     * Decode a mdm policy bundle and save the updates to the datamodel
     *
     * @param notify The notification containing mdm policy updates.
     */
    public void savePolicyUpdates(Bundle notify) {
        // Bundle values arrive as strings and become typed JSON values so both update paths share
        // one loader. Boolean.parseBoolean gives true only for "true" in any letter case, so other
        // text or a missing string gives false.
        JSONObject json = new JSONObject();
        try {
            if (notify.containsKey("offlineAccessPermitted")) {
                json.put("offlineAccessPermitted",
                        Boolean.parseBoolean(notify.getString("offlineAccessPermitted")));
            }

            if (notify.containsKey("alertUserOnOfflineAccessUpdate")) {
                json.put("alertUserOnOfflineAccessUpdate",
                        Boolean.parseBoolean(notify.getString("alertUserOnOfflineAccessUpdate")));
            }

            if (notify.containsKey("canStorePassword")) {
                json.put("canStorePassword",
                        Boolean.parseBoolean(notify.getString("canStorePassword")));
            }

            if (notify.containsKey("passwordExpiry")) {
                // Long.parseLong throws NumberFormatException on non-numeric text, which the
                // catch below handles by skipping the update.
                json.put("passwordExpiry",
                        Long.parseLong(notify.getString("passwordExpiry")));
            }

            // Reached only when every present key converted, so one bad passwordExpiry drops the
            // whole update, booleans included.
            savePolicyUpdates(json);
        } catch (JSONException | NumberFormatException e) {
            DebugLog.d(TAG, "Decode MDM policy bundle", e);
        }
    }

    /**
     * Save mdm policy updates to the datamodel.
     *
     * @param json The json containing mdm policy updates.
     */
    private void savePolicyUpdates(JSONObject json) {
        // The model is loaded first so the preference writes below use the updated policy.
        MdmPolicyDataModel model = AWContainerApp.mMdmPolicyDataModel;
        boolean canAccessOfflineBeforeUpdate = model.offlineAccessPermitted;
        AWContainerApp.mMdmPolicyDataModel.loadFromJSONObject(json);

        AWContainerApp.mPrefsController.setPrefBoolean("canStorePassword", model.canStorePassword);
        // Expiry is kept only while password storage is allowed; otherwise the stored password,
        // encrypted password, expiry and refresh token are all cleared.
        if(model.canStorePassword) {
            AWContainerApp.mPrefsController.setPrefLong("passwordExpiry", model.passwordExpiry);
        } else {
            AWContainerApp.mSessionController.clearPassword();
            AWContainerApp.mPrefsController.clearPref("encryptedPass");
            AWContainerApp.mPrefsController.clearPref("passwordExpiry");
            AWContainerApp.mSessionController.clearRefreshToken();
        }

        // Written under the same keys init reads, so the policy carries over to the next start.
        AWContainerApp.mPrefsController.setPrefBoolean("canLoginOffline", model.offlineAccessPermitted);
        AWContainerApp.mPrefsController.setPrefBoolean("alertOnOffline", model.alertUserOnOfflineAccessUpdate);
        Log.d(TAG, "MDM Policy has been updated successfully");
    }

}
