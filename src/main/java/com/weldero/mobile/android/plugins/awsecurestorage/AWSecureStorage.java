/*
 * Gives web apps file access inside a per-app data directory: downloading into it, looking up a
 * file's native URL, deleting files and checking whether one exists. execute first takes the
 * plugin manager and app name from the host activity. Each action then maps a relative path into
 * that app's directory through AWContainerApp.mFileManager. "store" rewrites its arguments and
 * forwards them to the FileTransfer plugin's download action. The other three actions run on the
 * Cordova thread pool. Every action rejects paths with a ".." segment before touching the file
 * system.
 */
package com.weldero.mobile.android.plugins.awsecurestorage;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.ModalAppWebviewActivity;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AWSecureStorage extends CordovaPlugin {
    private static final String TAG = "AWSecureStorage";
    private String mAppName = null;
    private CallbackContext mCallbackContext = null;

    /**
     * Copies args into a new array but puts filePath at index 1, so the download goes to the
     * resolved local path. Every other element is copied as a string. A JSON failure stops the
     * copy early and returns whatever was already copied.
     */
    private String createFileTransferArgStr(JSONArray args, String filePath) {
        JSONArray modifiedArgs = new JSONArray();
        try {
            for (int i=0; i < args.length(); i++){
                //Enclose the following in try so that even if there's problem in retrieving any of
                // the arguments, an empty args will still be set
                if (i == 1) {
                    modifiedArgs.put(i, filePath);
                } else {
                    modifiedArgs.put(i, args.getString(i));
                }
            }
        } catch (JSONException e) {
            DebugLog.e(TAG,e.getLocalizedMessage());
        }
        return modifiedArgs.toString();

    }

    @Override
    public boolean execute(String action, JSONArray rawArgs, final CallbackContext callbackContext) throws JSONException {
        Activity currentActivity = cordova.getActivity();
        final PluginManager pluginManager;
        mCallbackContext = callbackContext;

        // Exact class match, so a subclass of ModalAppWebviewActivity takes the else branch. The
        // host must be one of these two types for the casts to hold.
        if (currentActivity.getClass().equals(ModalAppWebviewActivity.class)) {
            ModalAppWebviewActivity modalAppWebviewActivity = (ModalAppWebviewActivity) currentActivity;
            pluginManager = modalAppWebviewActivity.getPluginManager();
            mAppName = modalAppWebviewActivity.getAppName();
        } else {
            AppViewActivity appViewActivity = (AppViewActivity) currentActivity;
            pluginManager = appViewActivity.getPluginManager();
            // Get app name
            mAppName = appViewActivity.getAppName();
        }

        final JSONArray args = rawArgs;
        if ("store".equals(action)) {
            if (pluginManager != null) {
                // The second argument is URL-decoded and has one leading slash removed, so
                // "%2Fdocs%2Fa.pdf" becomes "docs/a.pdf", relative to the app directory.
                String storedFilePath = decode(args.getString(1));

                if (storedFilePath.startsWith("/")) {
                    storedFilePath = storedFilePath.substring(1);
                }

                // Runs after decoding, so an encoded "%2E%2E" segment is caught as well.
                if (hasParentReference(storedFilePath)) {
                    this.mCallbackContext.error("Unable to download file." );
                    return true;
                }

                String destinationPath = AWContainerApp.mFileManager.getAppDataFilePath(mAppName, storedFilePath);
                String downloadArgs = createFileTransferArgStr(args, destinationPath);

                // FileTransfer receives this call's callback id and answers the JavaScript side
                // directly. On this path the plugin sends no result of its own.
                pluginManager.exec("FileTransfer", "download", callbackContext.getCallbackId(), downloadArgs);
            } else {
                this.mCallbackContext.error("Unable to download file." );
            }
            return true;

        } else if ("retrieve".equals(action)) {
            // filePath is read from args when the Runnable is created, on the calling thread. A
            // bad argument therefore throws JSONException out of execute before any work is
            // queued.
            cordova.getThreadPool().execute(new Runnable() {
                String filePath = args.getString(0);
                final CallbackContext mCallbackContext = callbackContext;

                // Location where file is stored
                File sourceFile;

                @Override
                public void run() {
                    if (hasParentReference(filePath)) {
                        mCallbackContext.error("File does not exist.");
                        return;
                    }
                    sourceFile = AWContainerApp.mFileManager.getAppDataFile(mAppName, filePath);
                    PluginResult result;

                    try {
                        if (sourceFile.exists() && sourceFile.isFile()) {
                            JSONObject obj = new JSONObject();
                            obj.put("path", "/" + filePath);
                            Uri fileUri = Uri.fromFile(sourceFile);
                            obj.put("nativeURL", fileUri);

                            result = new PluginResult(PluginResult.Status.OK, obj);
                            mCallbackContext.sendPluginResult(result);
                        } else {
                            mCallbackContext.error("File does not exist.");
                        }
                    } catch (JSONException e) {
                        mCallbackContext.error("Unable to retrieve file information.");
                    }
                }
            });
            return true;

        } else if ("removeFile".equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                String filePath = args.getString(0);
                final CallbackContext mCallbackContext = callbackContext;

                @Override
                public void run() {
                    try {
                        if (hasParentReference(filePath)) {
                            Log.d(TAG, "Remove file - bad path." );
                            mCallbackContext.error("Attempt to delete non-file.");
                            return;
                        }
                        File file = AWContainerApp.mFileManager.getAppDataFile(mAppName, filePath);
                        if (file.exists() && file.isFile()) {
                            // A failed delete is only logged, and the caller still receives
                            // success.
                            if (!file.delete()) {
                                DebugLog.d(TAG, "(" + mAppName + ") Could not delete " + filePath);
                            }
                            mCallbackContext.success();
                        } else {
                            Log.d(TAG, "Attempt to delete non-file." );
                            mCallbackContext.error("Attempt to delete non-file.");

                        }
                    } catch (Exception e) {
                        Log.d(TAG, "Remove file - bad path.", e);

                    }
                }
            });
            return true;

        } else if ("fileExistsAtPath".equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                String filePath = args.getString(0);
                final CallbackContext mCallbackContext = callbackContext;

                @Override
                public void run() {
                    try {
                        if (hasParentReference(filePath)) {
                            // A path with ".." is reported as a normal "does not exist" answer (OK
                            // with false) rather than as an error.
                            mCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, false));
                            return;
                        }
                        File file = AWContainerApp.mFileManager.getAppDataFile(mAppName, filePath);
                        PluginResult pluginResult;

                        if (file.exists() && file.isFile()) {
                            pluginResult = new PluginResult(PluginResult.Status.OK, true);
                        } else {
                            pluginResult = new PluginResult(PluginResult.Status.OK, false);
                        }
                        mCallbackContext.sendPluginResult(pluginResult);

                    } catch (Exception e) {
                        Log.d(TAG, "Check file exists - bad path.", e);
                    }

                }
            });
            return true;

        } else {
            return false;
        }
    }

    /**
     * Splits on both '/' and '\' and matches only whole ".." segments. For example, "a..b/c"
     * passes while "a/../b" and "..\b" are caught. A null path counts as having no parent
     * reference.
     */
    private static boolean hasParentReference(String path) {
        if (path == null) {
            return false;
        }
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns "" for null input or when UTF-8 is unsupported. URLDecoder also turns '+' into a
     * space and throws IllegalArgumentException on a malformed % sequence.
     */
    private String decode(String source) {
        if (source == null) {
            return "";
        }

        try {
            return URLDecoder.decode(source, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            DebugLog.d(TAG, e.getMessage());
            return "";
        }
    }

}
