/*
 * Cordova plugin that routes push-notification actions from the web layer to the hosting main
 * activity. execute first refuses every action, known or not, when the current activity is exactly
 * ModalAppWebviewActivity, then casts to AppViewActivity and matches the action string. Most
 * handlers post their work to the UI thread and return true at once, so the outcome reaches
 * JavaScript later through the callback context. Several actions take an optional first argument,
 * read by getIncludeSeqNo, that chooses whether results carry sequence numbers. The topic actions
 * build a new FCMNotificationController on every call.
 */
package com.weldero.mobile.android.plugins.awnotificationmanager;

import android.app.Activity;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.ModalAppWebviewActivity;
import com.weldero.mobile.android.appControllers.NotificationsController;
import com.weldero.mobile.android.fcm.FCMNotificationController;
import com.weldero.mobile.android.models.NotificationDataModel;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class regarding notifications enables/disables/get/delete all notifications.
 */
public class AWNotificationManager extends CordovaPlugin {

    private static final String TAG = AWNotificationManager.class.getSimpleName();
    private static final String METHOD_REGISTER_TOPIC = "registerForTopic";
    private static final String METHOD_UNREGISTER_TOPIC = "unregisterFromTopic";

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {

        // The check compares the exact runtime class, so only ModalAppWebviewActivity itself is
        // refused; any other activity goes on to the cast below, which throws ClassCastException
        // if it is not an AppViewActivity.
        final Activity baseActivity = cordova.getActivity();

        //AWNotificationManager is not supported in Modal windows
        if (baseActivity.getClass().equals(ModalAppWebviewActivity.class)) {
            callbackContext.error(action + " can only be used in main app view");
            return false;
        }


        final AppViewActivity activity = (AppViewActivity) cordova.getActivity();

        if ("enablePushNotifications".equals(action)) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // The flag is read inside the runnable, so a missing or non-boolean first
                    // argument quietly means false rather than failing the call.
                    boolean includeSeqNo = getIncludeSeqNo(args, 0);
                    activity.enableNotifications(callbackContext, includeSeqNo);
                }
            });
            return true;
        }

        if ("disablePushNotifications".equals(action)) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    activity.disableNotifications();
                    callbackContext.success();
                }
            });
            return true;
        }

        if ("getPushNotifications".equals(action)) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    boolean includeSeqNo = getIncludeSeqNo(args, 0);
                    JSONArray list = activity.getQueuedNotifications(includeSeqNo);
                    PluginResult result = new PluginResult(PluginResult.Status.OK, list);
                    // Keeping the callback lets later results be delivered to the same JavaScript
                    // callback instead of it being released after this first list.
                    result.setKeepCallback(true);
                    callbackContext.sendPluginResult(result);
                }
            });
            return true;
        }

        if ("getOpeningNotification".equals(action)) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    boolean includeSeqNo = getIncludeSeqNo(args, 0);
                    // With the flag set the result is an object holding message and seqNo as a
                    // string, plus title and body only when they are non-null; without it, only
                    // the bare message string is sent.
                    NotificationDataModel n = activity.getOpeningNotification();
                    if (n != null) {
                        if (includeSeqNo) {
                            JSONObject result = new JSONObject();
                            try {
                                result.put(NotificationsController.PLUGIN_RESULT_MESSAGE, n.message);
                                result.put(NotificationsController.PLUGIN_RESULT_SEQNO, n.seqNo.toString());
                                if (n.title != null) {
                                    result.put(NotificationsController.PLUGIN_RESULT_TITLE, n.title);
                                }
                                if (n.body != null) {
                                    result.put(NotificationsController.PLUGIN_RESULT_BODY, n.body);
                                }
                            } catch (JSONException je) {
                                // A put failure is only logged, and the object built so far is
                                // still sent as the success result.
                                DebugLog.d(TAG, je.getLocalizedMessage());
                            }
                            callbackContext.success(result);
                        } else {
                            callbackContext.success(n.message);
                        }
                        // The opening notification is cleared only after it has been delivered;
                        // the error branch clears nothing.
                        activity.clearOpeningNotification();
                    } else {
                        callbackContext.error("App was not opened by notification.");
                    }
                }
            });
            return true;
        }

        if ("openListener".equals(action)) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    boolean includeSeqNo = getIncludeSeqNo(args, 0);
                    activity.openNotificationListener(callbackContext, includeSeqNo);
                }
            });
            return true;
        }

        if ("removeNotification".equals(action)) {
            // isNull is true both when index 0 is absent and when it holds JSON null, so either
            // case is rejected before anything is posted.
            if (args.isNull(0)) {
                callbackContext.error("No notification seqNo provided.");
                return false;
            }

            // The string is read on the calling thread, so a JSONException here propagates out of
            // execute instead of reaching the callback.
            final String seqNo = args.getString(0);
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // The delete goes through the shared static controller, and its boolean result
                    // alone picks success or error.
                    if (AWContainerApp.mNotificationsController.deleteEventFromPlugin(seqNo))
                        callbackContext.success();
                    else
                        callbackContext.error("Failed to delete notification");
                }
            });
            return true;
        }

        if (METHOD_REGISTER_TOPIC.equals(action)) {
            if (args.isNull(0)) {
                callbackContext.error("No topic name provided.");
                return false;
            }

            final String topicName = args.getString(0);
            activity.runOnUiThread(() -> {
                // Success is sent as soon as registerForTopic returns; nothing here waits for a
                // confirmation of the subscription.
                final FCMNotificationController notificationController = new FCMNotificationController(baseActivity);
                notificationController.registerForTopic(topicName);
                callbackContext.success();
            });
            return true;
        }

        if (METHOD_UNREGISTER_TOPIC.equals(action)) {
            if (args.isNull(0)) {
                callbackContext.error("No topic name provided.");
                return false;
            }

            final String topicName = args.getString(0);
            activity.runOnUiThread(() -> {
                final FCMNotificationController fcmController = new FCMNotificationController(baseActivity);
                fcmController.unregisterFromTopic(topicName);
                callbackContext.success();
            });
            return true;
        }

        // Returning false tells Cordova the action is not handled by this plugin.
        return false;
    }

    /**
     * Returns the boolean at index, or false when args is too short or the value cannot be read as
     * a boolean; for example [] gives false, [true] gives true, and ["yes"] logs the JSONException
     * and gives false.
     */
    private boolean getIncludeSeqNo(JSONArray args, int index) {
        boolean include = false;
        if (args.length() > index) {
            try {
                include = args.getBoolean(index);
            } catch (JSONException je) {
                DebugLog.d(TAG, je.getLocalizedMessage());
            }
        }
        return include;
    }

}
