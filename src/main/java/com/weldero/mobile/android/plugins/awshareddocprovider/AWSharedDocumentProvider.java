/*
 * Answers "containerForCurrentApp" with the storage location of the app hosted by the current
 * activity, fetched from CommonAccess on a background thread. From Android M onward it needs both
 * external-storage read and write permissions. If either is missing it requests them, and
 * onRequestPermissionResult resumes the lookup by request code. The latest execute call's callback
 * is kept in a field, and both the permission path and the lookups answer through it.
 */
package com.weldero.mobile.android.plugins.awshareddocprovider;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.ModalAppWebviewActivity;
import com.weldero.mobile.android.helpers.CommonAccess;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONException;

public class AWSharedDocumentProvider extends CordovaPlugin {
    private CallbackContext callbackContext;
    
    private static final int GET_SHARED_ACCESS_LOCATION_REQ_CODE = 0;
    /**
     * Numeric payload of the error result sent when any permission is denied.
     */
    private static final int PERMISSION_DENIED_ERROR = 20;
    /**
     * Request codes let onRequestPermissionResult tell which lookup to resume.
     */
    private static final int GET_APP_CONTAINER_REQ_CODE = 10;

    private Activity mActivity = null;

    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    @Override
    public boolean execute(final String action, CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        this.callbackContext = callbackContext;
        mActivity = cordova.getActivity();

        // Returns false for any other action, leaving it unhandled by this plugin.
        if (!"containerForCurrentApp".equals(action)) {
            return false;
        }

        // Runtime permissions exist only from API 23. Below that, the lookup runs directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if(PermissionHelper.hasPermission(this, READ) && PermissionHelper.hasPermission(this, WRITE)) {
                containerForCurrentApp();
            } else {
                getPermission(GET_APP_CONTAINER_REQ_CODE, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE});
            }
        } else {
            containerForCurrentApp();
        }

        return true;
    }

    private void containerForCurrentApp() {
        // Exact class check: any host other than ModalAppWebviewActivity is cast to
        // AppViewActivity. Only the source of the app name differs between the branches.
        if (mActivity.getClass().equals(ModalAppWebviewActivity.class)) {
            ModalAppWebviewActivity modalAppWebviewActivity = (ModalAppWebviewActivity) mActivity;
            String appName = modalAppWebviewActivity.getAppName();
            getFileStorageLocationForApp(appName);
        } else {
            AppViewActivity appViewActivity = (AppViewActivity) mActivity;
            String appName = appViewActivity.getAppName();
            getFileStorageLocationForApp(appName);
        }
    }

    private void getFileStorageLocationForApp(final String appName) {
        // Copied into a local so the worker answers the call that started it, even if a later
        // execute replaces the field first.
        final CallbackContext callbackContext = this.callbackContext;
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
            String fileLocation = CommonAccess.getFileStorageLocationForApp(appName);

            if (fileLocation != null) {
                callbackContext.success(fileLocation);
            } else {
                callbackContext.error("No shared document container available.");
            }
            }
        });
    }

    /**
     * Unlike the method above, this reads the callback field when the task runs, not when it is
     * queued.
     */
    private void getSharedAccessLocation() {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                String accessLocation = CommonAccess.getSharedAccessLocation();
                if (accessLocation != null) {
                    callbackContext.success(accessLocation);
                } else {
                    callbackContext.error("No shared document container available.");
                }
            }
        });
    }

    private void getPermission(int action, String[] permissions) {
        PermissionHelper.requestPermissions(this, action, permissions);
    }



    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
            int[] grantResults) throws JSONException {
        boolean permissionGranted = true;
        // The first denied entry sends the error and stops the check. An empty grantResults array
        // counts as granted.
        for (int r : grantResults) {
            if (r == PackageManager.PERMISSION_DENIED) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, PERMISSION_DENIED_ERROR));
                permissionGranted = false;
                break;
            }
        }

        if (permissionGranted) {
            // Routes to the lookup that was waiting on permission. An unknown request code does
            // nothing, and the callback gets no answer.
            switch (requestCode) {
                case GET_SHARED_ACCESS_LOCATION_REQ_CODE:
                    getSharedAccessLocation();
                    break;
                case GET_APP_CONTAINER_REQ_CODE:
                    containerForCurrentApp();
                    break;
                default:
                    break;
            }
        }

    }

}
