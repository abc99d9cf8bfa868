/*
 * Cordova plugin that drives page navigation and modal webviews from the web layer. Every action
 * except "video" posts its work to the UI thread and returns true at once; the runnable checks the
 * argument count, reads the strings and then tests whether the current activity is exactly
 * ModalAppWebviewActivity. setPageUrl and the two show actions require that it is not, and cast to
 * AppViewActivity, while setting the action callback and closing require that it is. JSON read
 * errors inside a runnable are logged and reported through the callback. "video" starts an
 * Html5Video activity directly on the calling thread.
 */
package com.weldero.mobile.android.plugins.awpage;

import android.app.Activity;
import android.content.Intent;

import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.Html5Video;
import com.weldero.mobile.android.activities.ModalAppWebviewActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class regarding page manipulation, setPageUrl, showModalExternalWebView, showModalAppWebView, closeModalAppWebView
 */
public class AWPage extends CordovaPlugin {
    private static final String TAG = AWPage.class.getSimpleName();

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {

        final Activity activity = cordova.getActivity();

        if ("setPageUrl".equals(action)) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // An empty argument list is reported as an error; otherwise index 0 is
                        // taken as the URL.
                        if (args.length() == 0) {
                            callbackContext.error("No URL provided");

                        } else {
                            String url = args.getString(0);
                            //setPageUrl is not supported in Modal windows
                            if (!activity.getClass().equals(ModalAppWebviewActivity.class)) {
                                ((AppViewActivity) activity).setPageUrl(url);
                                callbackContext.success();
                            } else {
                                callbackContext.error(action + " can only be used in main app view");
                            }
                        }
                    } catch (JSONException jex) {
                        DebugLog.d(TAG, action, jex);
                        callbackContext.error(jex.getLocalizedMessage());
                    }
                }
            });
            return true;

        } else if ("showModalExternalWebView".equals(action)) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if (args.length() < 2) {
                            callbackContext.error("No URL provided");

                        } else {
                            String url = args.getString(0);
                            String title = args.getString(1);
                            // The close button title is optional and stays null when only two
                            // arguments are given.
                            String closeButtonTitle = args.length() > 2 ? args.getString(2) : null;

                            JSONObject requestHeaders = null;
                            // An options object at index 3 may carry a "headers" object;
                            // getJSONObject throws when the key is missing, and the catch below
                            // then leaves requestHeaders null, so the page opens without extra
                            // headers.
                            if (args.length() > 3) {
                                try {
                                    JSONObject options = args.getJSONObject(3);
                                    requestHeaders = (options.getJSONObject("headers") == null) ? null : options.getJSONObject("headers");
                                } catch (JSONException je) {
                                    DebugLog.d(TAG, je.getLocalizedMessage());
                                } catch (Exception ex) {
                                    DebugLog.d(TAG, ex.getLocalizedMessage());
                                }
                            }

                            if (!activity.getClass().equals(ModalAppWebviewActivity.class)) {
                                ((AppViewActivity) activity).showModalExternalWebview(url, title, closeButtonTitle, requestHeaders);
                                // Success is reported as soon as the modal is requested, not when
                                // it is shown or closed.
                                callbackContext.success();
                            } else {
                                callbackContext.error(action + " can only be used in main app view");
                            }
                        }

                    } catch (JSONException jex) {
                        DebugLog.d(TAG, action, jex);
                        callbackContext.error(jex.getLocalizedMessage());
                    }
                }
            });
            return true;

        } else if ("showModalAppWebView".equals(action)) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if (args.length() < 2) {
                            callbackContext.error("No URL provided");

                        } else {
                            String url = args.getString(0);
                            String title = args.getString(1);
                            String closeButtonTitle = null;

                            // As with the external webview, a third argument sets the close button
                            // title and otherwise it stays null.
                            if (args.length() > 2) {
                                closeButtonTitle = args.getString(2);
                            }

                            if (!activity.getClass().equals(ModalAppWebviewActivity.class)) {
                                ((AppViewActivity) activity).showModalAppWebView(url, title, closeButtonTitle);
                                callbackContext.success();
                            } else {
                                callbackContext.error(action + " can only be used in main app view");
                            }
                        }
                    } catch (JSONException jex) {
                        DebugLog.d(TAG, action, jex);
                        callbackContext.error(jex.getLocalizedMessage());
                    }
                }
            });
            return true;

        } else if ("setModalAppWebViewActionCallback".equals(action)) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // With no argument the button title defaults to the empty string.
                        String buttonTitle = "";
                        if (args.length() > 0) {
                            buttonTitle = args.getString(0);
                        }
                        // This action runs only inside the modal activity; the callback context is
                        // handed to setActionButton, so any later result comes from the modal and
                        // no success is sent here.
                        if (activity.getClass().equals(ModalAppWebviewActivity.class)) {
                            ((ModalAppWebviewActivity) activity).setActionButton(buttonTitle, callbackContext);
                        } else {
                            callbackContext.error(action + " can only be used in main app view");
                        }
                    } catch (JSONException jex) {
                        DebugLog.d(TAG, action, jex);
                        callbackContext.error(jex.getLocalizedMessage());
                    }
                }
            });
            return true;

        } else if ("closeModalAppWebView".equals(action)) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // Only the modal activity can be closed this way; success is sent right after
                    // closeActivity returns.
                    if (activity.getClass().equals(ModalAppWebviewActivity.class)) {
                        ((ModalAppWebviewActivity) activity).closeActivity();
                        callbackContext.success();
                    } else {
                        callbackContext.error(action + " can only be used in main app view");
                    }
                }
            });
            return true;

        } else if ("video".equals(action)) {
            // This branch is not posted to the UI thread, so a JSONException from getString
            // propagates out of execute.
            if (args.length() < 1) {
                callbackContext.error("No URL provided");

            } else {
                String url = args.getString(0);

                Intent intent = new Intent(activity, Html5Video.class);
                intent.putExtra("url", url);

                // The request code is 0 and success is sent as soon as the activity is started,
                // without waiting for the video to finish.
                activity.startActivityForResult(intent, 0);
                callbackContext.success();

            }
            return true;
        }

        // Returning false tells Cordova the action is not handled by this plugin.
        return false;
    }

}
