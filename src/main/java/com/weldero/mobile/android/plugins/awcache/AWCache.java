/*
 * Cordova plugin that lets a web view store, read and clear one cache blob per app or component,
 * keyed by the name of the activity hosting the call. execute resolves that name first and hands
 * each recognised action to Cordova's thread pool. There, a fresh AWCacheController for that name
 * does the work and the callback is answered. Unknown actions return false without a callback.
 */
package com.weldero.mobile.android.plugins.awcache;

import android.app.Activity;

import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.ModalAppWebviewActivity;
import com.weldero.mobile.android.appControllers.AWCacheController;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class AWCache extends CordovaPlugin {

    /**
     * These are the action names sent from JavaScript, and execute matches them exactly and
     * case-sensitively.
     */
    private static final String SET_ALL_CACHE_DATA = "setAllCacheData";
    private static final String GET_ALL_CACHE_DATA = "getAllCacheData";
    private static final String CLEAR_ALL_CACHE_DATA = "clearAllCacheData";

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // The name is resolved before dispatch, so the worker lambdas capture only a string and do
        // not read the activity themselves.
        String sAppName = getAppNameFromActivity(cordova.getActivity());
        switch ( action ) {
            case SET_ALL_CACHE_DATA:
                // The argument is read synchronously, so a missing or non-string first argument
                // throws JSONException out of execute before any work is queued.
                final String setData = args.getString(0);
                cordova.getThreadPool().execute(() -> setAllCacheData(sAppName, callbackContext, setData));
                break;
            case GET_ALL_CACHE_DATA:
                cordova.getThreadPool().execute(() -> getAllCacheData(sAppName, callbackContext));
                break;
            case CLEAR_ALL_CACHE_DATA:
                cordova.getThreadPool().execute(() -> clearAllCacheData(sAppName, callbackContext));
                break;
            default: return false;
        }
        return true;
    }

    /**
     * Set all the cache data
     * @param sAppName application name
     * @param callbackContext callback thread for result
     * @param sData data to set
     */
    private void setAllCacheData(final String sAppName,final  CallbackContext callbackContext,final String sData) {
        AWCacheController cacheController = new AWCacheController(sAppName);
        cacheController.setAllCacheData(sData);
        callbackContext.success();
    }

    /**
     * Get all the cache data
     * @param sAppName application name
     * @param callbackContext callback thread for result
     *
     */
    private void getAllCacheData(final String sAppName,final  CallbackContext callbackContext) {
        AWCacheController cacheController = new AWCacheController(sAppName);
        // The controller's return value becomes the payload of an OK result, which is the only way
        // the cached data reaches JavaScript.
        PluginResult result = new PluginResult(PluginResult.Status.OK, cacheController.getAllCacheData());
        callbackContext.sendPluginResult(result);
    }

    /**
     * Clear all the cache data
     * @param sAppName application name
     * @param callbackContext callback thread for result
     */
    private void clearAllCacheData(final String sAppName,final  CallbackContext callbackContext) {
        AWCacheController cacheController = new AWCacheController(sAppName);
        cacheController.clearAllCacheData();
        callbackContext.success();
    }

    /**
     * Utility function to get application/component name from activity
     */
    private String getAppNameFromActivity(Activity activity) {
        // This is an exact class comparison: a ModalAppWebviewActivity reports its own name, and
        // any other activity is cast to AppViewActivity, so the plugin expects to be hosted by one
        // of these two.
        if(activity.getClass().equals(ModalAppWebviewActivity.class)) {
            return ((ModalAppWebviewActivity) activity).getAppName();
        } else {
            return ((AppViewActivity) activity).getAppName();
        }
    }
}
