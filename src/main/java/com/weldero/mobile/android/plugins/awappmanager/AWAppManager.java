/*
 * Serves JavaScript actions about the hosting app: closing it, reporting its name and version, and
 * tracking whether it has run before. Each execute call first refreshes the shared activity, app
 * name and callback fields, then queues the work on the UI thread. The private helpers read those
 * fields when they run, so they answer with whatever app name and callback the latest execute
 * stored. Two pairs of action names each share one helper.
 */
package com.weldero.mobile.android.plugins.awappmanager;

import android.app.Activity;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.appControllers.AppManagerController;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONException;

public class AWAppManager extends CordovaPlugin
{

    private CallbackContext     mCallbackContext;
    private Activity            mActivity;
    /**
     * Starts empty and is replaced only when the host is an AppViewActivity, so with any other
     * host it keeps its last value.
     */
    private String              mAppName = "";
    private static final String IS_FIRST_RUN = "isFirstRun";
    private static final String SET_APP_HAS_RUN = "setAppHasRun";
    private static final String CLOSE_ACTIVE_APP = "closeActiveApp";
    private static final String GET_APP_NAME = "getAppName";
    private static final String SHOULD_CLEAR_CACHE = "shouldClearCache";
    private static final String RESET_SHOULD_CLEAR_CACHE = "resetShouldClearCache";
    private static final String GET_APP_VERSION = "getAppVersion";

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException{
        mActivity = this.cordova.getActivity();
        if(mActivity instanceof AppViewActivity){
            mAppName = ((AppViewActivity)mActivity).getAppName();
        }
        mCallbackContext = callbackContext;

        if (CLOSE_ACTIVE_APP.equals(action))
        {
            // Closing happens only for an AppViewActivity; otherwise the action still returns true
            // but never calls back.
            if(mActivity instanceof AppViewActivity){
                mActivity.runOnUiThread(((AppViewActivity)mActivity)::appClosed);
            }
            return true;
        }
        else if (GET_APP_NAME.equals(action))
        {
            if(mActivity instanceof AppViewActivity){
                mActivity.runOnUiThread(()->{
                    callbackContext.success(mAppName);
                });
            }else{
                mActivity.runOnUiThread(()->{
                    callbackContext.error("No app name");
                });
            }
            return true;
        }
        else if (GET_APP_VERSION.equals(action))
        {
            mActivity.runOnUiThread(this::getAppVersion);
            return true;
        }
        else if (SHOULD_CLEAR_CACHE.equals(action) || IS_FIRST_RUN.equals(action))
        {
            // Replies with the negation of hasAppRun, so both a cache-clear query and a first-run
            // query answer true until setAppHasRun records the app.
            mActivity.runOnUiThread(this::isFirstRun);
            return true;
        }
        else if (RESET_SHOULD_CLEAR_CACHE.equals(action) || SET_APP_HAS_RUN.equals(action))
        {
            mActivity.runOnUiThread(this::setAppHasRun);
            return true;
        }

        return false;
    }

    private void isFirstRun(){
        // A fresh AppManagerController is created on each call, so no controller state carries
        // between actions.
        AppManagerController appManagerController = new AppManagerController();
        boolean hasRun = appManagerController.hasAppRun(mAppName);
        mCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, !hasRun));
    }

    private void setAppHasRun(){
        AppManagerController appManagerController = new AppManagerController();
        appManagerController.setAppHasRun(mAppName);
        mCallbackContext.success();
    }

    private void getAppVersion(){
        AppManagerController appManagerController = new AppManagerController();
        // The version is looked up by app name within the shared apps list data held by
        // AWContainerApp.
        String version = appManagerController.getAppVersion(mAppName, AWContainerApp.mAppsListData);
        mCallbackContext.success(version);
    }
}
