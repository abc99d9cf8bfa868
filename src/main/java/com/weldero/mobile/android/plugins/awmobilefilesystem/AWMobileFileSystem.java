package com.weldero.mobile.android.plugins.awmobilefilesystem;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HttpDownloadTask;
import com.weldero.mobile.android.HttpUploadTask;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.ModalAppWebviewActivity;
import com.weldero.mobile.android.activities.PdfViewerActivity;
import com.weldero.mobile.android.appControllers.FileController;
import com.weldero.mobile.android.appControllers.FileShareController;
import com.weldero.mobile.android.appControllers.ServerController;
import com.weldero.mobile.android.models.FileModel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The AWMobileFileSystem Cordova plugin class
 */
public class AWMobileFileSystem extends CordovaPlugin {

    // Logging tag
    private static final String TAG = AWMobileFileSystem.class.getSimpleName();

    // Actions
    private static final String LIST = "list";
    private static final String LIST_IMPORTS = "listImports";
    private static final String MOVE_IMPORT = "moveImport";
    private static final String EXISTS = "exists";
    private static final String IS_OPEN = "isOpen";
    private static final String RENAME = "rename";
    private static final String COPY = "copy";
    private static final String MOVE = "move";
    private static final String REMOVE = "remove";
    private static final String READ = "read";
    private static final String DOWNLOAD = "download";
    private static final String UPLOAD = "upload";
    private static final String OPEN = "open";
    private static final String EDIT = "edit";
    private static final String SHARE = "share";
    private static final String QUICK_LOOK = "quicklook";
    private static final String REMOVE_DIRECTORY = "removeDirectory";

    // Other
    private static final int PERMISSION_DENIED_ERROR = 20;
    /**
     * The request code is passed with the permission request, and it is not compared when the
     * answer comes back.
     */
    private static final int PERMISSION_REQUEST_CODE = 155;
    private static final String SLASH_STRING = "/";
    private static final String EMPTY_STRING = "";
    private static final String MISSING_ARGUMENTS = "There were missing arguments";
    /**
     * This suffix is appended to the application id to form the file provider authority.
     */
    private static final String FILEPROVIDER = ".fileprovider";
    private static final String WRITE_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String READ_PERMISSION = Manifest.permission.READ_EXTERNAL_STORAGE;

    // Calls waiting for the storage permission answer (SDK 23 and above)
    private final List<Object[]> mPendingCalls = new ArrayList<>();

    /**
     * The initial method called after plugin instantiation
     * @param action The Cordova action to perform
     * @param args The action arguments
     * @param callbackContext Where to send results or errors
     * @return Whether or not the action was handled
     * @throws JSONException An exception relating to JSONObjects
     */
    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {

        // Request runtime permission from user
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                (!PermissionHelper.hasPermission(this, READ_PERMISSION)
                        || !PermissionHelper.hasPermission(this, WRITE_PERMISSION))) {
            // The call is stored so it can be replayed once the user answers. Every pending call
            // is kept, and calls made before the answer wait alongside the first.
            synchronized (mPendingCalls) {
                mPendingCalls.add(new Object[] {action, args, callbackContext});
                if (mPendingCalls.size() > 1) {
                    return true;
                }
            }
            getPermission(PERMISSION_REQUEST_CODE, new String[] {WRITE_PERMISSION, READ_PERMISSION});
            return true;
        }

        // The activity and app name are read on the calling thread and captured by the pool tasks
        // below, so the workers never query Cordova for them.
        final Activity activity = this.cordova.getActivity();
        final String appName = getAppNameFromActivity(activity);

        // Handle each action
        if (LIST.equals(action)) {
            // Each action runs on the Cordova thread pool so file and network work stays off the
            // WebView thread. Returning true only means the action was accepted, and the outcome
            // arrives later through callbackContext.
            this.cordova.getThreadPool().execute(() -> list(activity, appName, args, callbackContext));
            return true;
        } else if (LIST_IMPORTS.equals(action)) {
            this.cordova.getThreadPool().execute(() -> listImports(activity, appName, callbackContext));
            return true;
        } else if (MOVE_IMPORT.equals(action)) {
            this.cordova.getThreadPool().execute(() -> moveImport(activity, appName, args, callbackContext));
            return true;
        } else if (EXISTS.equals(action)) {
            this.cordova.getThreadPool().execute(() -> exists(activity, appName, args, callbackContext));
            return true;
        } else if (IS_OPEN.equals(action)) {
            this.cordova.getThreadPool().execute(() -> isOpen(activity, appName, args, callbackContext));
            return true;
        } else if (RENAME.equals(action)) {
            this.cordova.getThreadPool().execute(() -> rename(activity, appName, args, callbackContext));
            return true;
        } else if (COPY.equals(action)) {
            this.cordova.getThreadPool().execute(() -> copy(activity, appName, args, callbackContext));
            return true;
        } else if (MOVE.equals(action)) {
            this.cordova.getThreadPool().execute(() -> move(activity, appName, args, callbackContext));
            return true;
        } else if (REMOVE.equals(action)) {
            this.cordova.getThreadPool().execute(() -> remove(activity, appName, args, callbackContext));
            return true;
        } else if (REMOVE_DIRECTORY.equals(action)) {
            this.cordova.getThreadPool().execute(() -> removeDirectory(activity, appName, args, callbackContext));
            return true;
        } else if (READ.equals(action)) {
            this.cordova.getThreadPool().execute(() -> read(activity, appName, args, callbackContext));
            return true;
        } else if (DOWNLOAD.equals(action)) {
            this.cordova.getThreadPool().execute(() -> download(activity, appName, args, callbackContext));
            return true;
        } else if (UPLOAD.equals(action)) {
            this.cordova.getThreadPool().execute(() -> upload(activity, appName, args, callbackContext));
            return true;
        } else if (OPEN.equals(action)) {
            this.cordova.getThreadPool().execute(() -> open(activity, appName, args, callbackContext));
            return true;
        } else if (EDIT.equals(action)) {
            this.cordova.getThreadPool().execute(() -> edit(activity, appName, args, callbackContext));
            return true;
        } else if (SHARE.equals(action)) {
            this.cordova.getThreadPool().execute(() -> share(activity, appName, args, callbackContext));
            return true;
        } else if (QUICK_LOOK.equals(action)) {
            this.cordova.getThreadPool().execute(() -> quicklook(activity, appName, args, callbackContext));
            return true;
        }

        // Cordova reports an unknown action name to JavaScript as an invalid action.
        return false;
    }

    /**
     * Helper method to retrieve runtime permissions from the user
     * @param requestCode An arbitrary request code
     * @param permissions An array of permissions to request
     */
    private void getPermission(final int requestCode, final String[] permissions) {
        // The user's answer arrives through onRequestPermissionResult.
        PermissionHelper.requestPermissions(this, requestCode, permissions);
    }

    /**
     * Called with the result of a runtime permission request
     * @param requestCode The request code of the permission request
     * @param permissions The requested permissions
     * @param grantResults The grant result for each requested permission
     * @throws JSONException An exception relating to JSONObjects
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // A single denied permission fails the stored calls with error code 20. The request code is
        // not checked here.
        List<Object[]> pending;
        synchronized (mPendingCalls) {
            pending = new ArrayList<>(mPendingCalls);
            mPendingCalls.clear();
        }
        for (int r : grantResults) {
            if (r == PackageManager.PERMISSION_DENIED) {
                for (Object[] call : pending) {
                    ((CallbackContext) call[2]).sendPluginResult(new PluginResult(PluginResult.Status.ERROR, PERMISSION_DENIED_ERROR));
                }
                return;
            }
        }
        // Replaying goes through execute again, so the permission check repeats and the action is
        // dispatched with the stored arguments.
        for (Object[] call : pending) {
            execute((String) call[0], (JSONArray) call[1], (CallbackContext) call[2]);
        }
    }

    /**
     * Returns an array containing file information objects within the provided directory
     * @param context The current app context
     * @param appName The current app name
     * @param args The arguments supplied by the JavaScript call
     * @param callbackContext Where to send results or errors
     */
    private void list(final Context context,
                      final String appName,
                      final JSONArray args,
                      final CallbackContext callbackContext) {

        // The arguments are positional: index 0 is the path and index 1 is the boolean passed to
        // getRequestDirectory.
        if (args.length() < 2) {
            callbackContext.error(MISSING_ARGUMENTS);
            return;
        }

        try {

            String path = args.getString(0);
            // getBoolean throws JSONException for a non-boolean value, which the catch below
            // reports as the error.
            File directory = FileController.getRequestDirectory(args.getBoolean(1), appName, context);
            File requestedDirectory = resolvePath(directory, path);

            JSONArray collection = new JSONArray();
            List<FileModel> modelList = FileController.list(requestedDirectory);
            for (FileModel fileModel : modelList) {
                collection.put(fileModel.toJSON());
            }

            callbackContext.success(collection);

        } catch (JSONException e) {
            callbackContext.error(e.getLocalizedMessage());
        }
    }

    /**
     * Returns an array containing file information objects within the imports directory
     * @param context The current app context
     * @param appName The current app name
     * @param callbackContext Where to send results or errors
     */
    private void listImports(final Context context,
                             final String appName,
                             final CallbackContext callbackContext) {
        try {

            // The imports directory always sits under the base chosen with false, whatever the
            // caller wants. Its fixed name is joined directly because it needs no confinement
            // check.
            File directory = FileController.getRequestDirectory(false, appName, context);
            File requestedDirectory = new File(directory, "imports");

            JSONArray collection = new JSONArray();
            List<FileModel> modelList = FileController.list(requestedDirectory);
            for (FileModel fileModel : modelList) {
                collection.put(fileModel.toJSON());
            }

            callbackContext.success(collection);

        } catch (JSONException e) {
            callbackContext.error(e.getLocalizedMessage());
        }
    }

    /**
     * Moves a file from the imports directory to a new location
     * @param context The current app context
     * @param appName The current app name
     * @param args The arguments supplied by the JavaScript call
     * @param callbackContext Where to send results or errors
     */
    private void moveImport(final Context context,
                            final String appName,
                            final JSONArray args,
                            final CallbackContext callbackContext) {

        if (args.length() < 3) {
            callbackContext.error(MISSING_ARGUMENTS);
            return;
        }

        try {

            String source = args.getString(0);
            String destination = args.getString(1);
            boolean shared = args.getBoolean(2);

            File baseDirectory = FileController.getRequestDirectory(false, appName, context);
            File openInDirectory = new File(baseDirectory, "imports");
            // The source is confined to the imports directory, while the destination is confined
            // to the base picked by the third argument.
            File sourceFile = resolvePath(openInDirectory, source);

            // Any false result from move is reported as "Path does not exist", whatever the cause.
            File destinationDirectory = FileController.getRequestDirectory(shared, appName, context);
            File destinationFile = resolvePath(destinationDirectory, destination);
            if (FileController.move(sourceFile, destinationFile)) {
                callbackContext.success();
            } else {
                callbackContext.error("Path does not exist");
            }

        } catch (JSONException e) {
            callbackContext.error(e.getLocalizedMessage());
        }
    }

    /**
     * Checks if a path exists within the local file system
     * @param context The current app context
     * @param appName The current app name
     * @param args The arguments supplied by the JavaScript call
     * @param callbackContext Where to send results or errors
     */
    private void exists(final Context context,
                        final String appName,
                        final JSONArray args,
                        final CallbackContext callbackContext) {

        if (args.length() < 2) {
            callbackContext.error(MISSING_ARGUMENTS);
            return;
        }

        try {

            String path = args.getString(0);
            File directory = FileController.getRequestDirectory(args.getBoolean(1), appName, context);
            File requestedFile = resolvePath(directory, path);
            if (FileController.exists(requestedFile)) {
                callbackContext.success();
            } else {
                callbackContext.error("Path does not exist");
            }

        } catch (JSONException e) {
            callbackContext.error(e.getLocalizedMessage());
        }
    }

    /**
     * Checks whether an existing file in local storage can be opened for writing
     * @param context The current app context
     * @param appName The current app name
     * @param args The arguments supplied by the JavaScript call
     * @param callbackContext Where to send results or errors
     */
    private void isOpen(final Context context,
                        final String appName,
                        final JSONArray args,
                        final CallbackContext callbackContext) {

        if (args.length() < 2) {
            callbackContext.error(MISSING_ARGUMENTS);
            return;
        }

        // This flag stays true unless close succeeds, so success is sent only after the file has
        // been opened and released without error.
        boolean errored = true;
        try {

            String path = args.getString(0);
            File directory = FileController.getRequestDirectory(args.getBoolean(1), appName, context);
            File requestedFile = resolvePath(directory, path);
            if (FileController.exists(requestedFile)) {
                RandomAccessFile file;
                try {
                    // Mode "rw" would create a missing file, so the exists check above must stay
                    // ahead of this line. Opening in this mode fails with FileNotFoundException
                    // when the file cannot be opened for writing.
                    file = new RandomAccessFile(requestedFile, "rw");
                } catch (FileNotFoundException e) {
                    callbackContext.error(e.getLocalizedMessage());
                    return;
                }
                try {
                    file.close();
                    errored = false;
                } catch (Exception e) {
                    callbackContext.error(e.getLocalizedMessage());
                }
                if (!errored) {
                    // Success carries the integer 0 rather than an empty result.
                    callbackContext.success(0);
                }
            } else {
                callbackContext.error("Path does not exist");
            }

        } catch (JSONException e) {
            callbackContext.error(e.getLocalizedMessage());
        }
    }

    /**
     * Renames and returns a file path within local storage
     * @param context The current app context
     * @param appName The current app name
     * @param args The arguments supplied by the JavaScript call
     * @param callbackContext Where to send results or errors
     */
    private void rename(final Context context,
                        final String appName,
                        final JSONArray args,
                        final CallbackContext callbackContext) {

        if (args.length() < 3) {
            callbackContext.error(MISSING_ARGUMENTS);
            return;
        }

        try {

            String path = args.getString(0);
            String newName = args.getString(1);
            File directory = FileController.getRequestDirectory(args.getBoolean(2), appName, context);
            // Both names resolve against the same base, so a rename cannot move a file between
            // bases. Use move or copy for that.
            File pathFile = resolvePath(directory, path);
            File newNameFile = resolvePath(directory, newName);
            if (FileController.rename(pathFile, newNameFile)) {
                callbackContext.success();
            } else {
                callbackContext.error("Path does not exist");
            }

        } catch (JSONException e) {
            callbackContext.error(e.getLocalizedMessage());
        }
    }

    /**
     * Copies a local storage file to a new location
     * @param context The current app context
     * @param appName The current app name
     * @param args The arguments supplied by the JavaScript call
     * @param callbackContext Where to send results or errors
     */
    private void copy(final Context context,
                      final String appName,
                      final JSONArray args,
                      final CallbackContext callbackContext) {

        // The four positions are source path, source boolean, target path and target boolean.
        if (args.length() < 4) {
            callbackContext.error(MISSING_ARGUMENTS);
            return;
        }

        try {

            String source = args.getString(0);
            boolean sourceBox = args.getBoolean(1);
            String target = args.getString(2);
            boolean targetBox = args.getBoolean(3);

            // Source and target each pick their own base with their own boolean, so these calls
            // can cross between the two bases.
            File sourceDirectory = FileController.getRequestDirectory(sourceBox, appName, context);
            File sourceFile = resolvePath(sourceDirectory, source);
            File targetDirectory = FileController.getRequestDirectory(targetBox, appName, context);
            File targetFile = resolvePath(targetDirectory, target);

            try {
                FileController.copy(sourceFile, targetFile);
                callbackContext.success();
            } catch (IOException e) {
                callbackContext.error(e.getLocalizedMessage());
            }

        } catch (JSONException e) {
            callbackContext.error(e.getLocalizedMessage());
        }
    }

    /**
     * Moves a file to a new path inside local storage
     * @param context The current app context
     * @param appName The current app name
     * @param args The arguments supplied by the JavaScript call
     * @param callbackContext Where to send results or errors
     */
    private void move(final Context context,
                      final String appName,
                      final JSONArray args,
                      final CallbackContext callbackContext) {

        if (args.length() < 4) {
            callbackContext.error(MISSING_ARGUMENTS);
            return;
        }

        try {

            String source = args.getString(0);
            boolean sourceBox = args.getBoolean(1);
            String target = args.getString(2);
            boolean targetBox = args.getBoolean(3);

            File sourceDirectory = FileController.getRequestDirectory(sourceBox, appName, context);
            File sourceFile = resolvePath(sourceDirectory, source);

            File targetDirectory = FileController.getRequestDirectory(targetBox, appName, context);
            File targetFile = resolvePath(targetDirectory, target);

            if (FileController.move(sourceFile, targetFile)) {
                callbackContext.success();
            } else {
                callbackContext.error("Couldn't move file");
            }

        } catch (JSONException e) {
            callbackContext.error(e.getLocalizedMessage());
        }
    }

    /**
     * Removes a given path inside local storage
     * @param context The current app context
     * @param appName The current app name
     * @param args The arguments supplied by the JavaScript call
     * @param callbackContext Where to send results or errors
     */
    private void remove(final Context context,
                        final String appName,
                        final JSONArray args,
                        final CallbackContext callbackContext) {

        if (args.length() < 2) {
            callbackContext.error(MISSING_ARGUMENTS);
            return;
        }

        try {

            String path = args.getString(0);
            File directory = FileController.getRequestDirectory(args.getBoolean(1), appName, context);
            File file = resolvePath(directory, path);
            if (FileController.remove(file)) {
                callbackContext.success();
            } else {
                callbackContext.error("File was not removed");
            }

        } catch (JSONException e) {
            callbackContext.error(e.getLocalizedMessage());
        }
    }

    /**
     * Removes a given directory path
     * @param context The current app context
     * @param appName The current app name
     * @param args The arguments supplied by the JavaScript call
     * @param callbackContext Where to send results or errors
     */
    private void removeDirectory(final Context context,
                                 final String appName,
                                 final JSONArray args,
                                 final CallbackContext callbackContext) {

        if (args.length() < 2) {
            callbackContext.error(MISSING_ARGUMENTS);
            return;
        }

        try {

            String path = args.getString(0);
            // Prevent removing root directory
            if (EMPTY_STRING.equals(path) || SLASH_STRING.equals(path)) {
                callbackContext.error("Cannot remove root directory");
                return;
            }

            File directory = FileController.getRequestDirectory(args.getBoolean(1), appName, context);
            File folder = resolvePath(directory, path);
            if (folder.getCanonicalPath().equals(directory.getCanonicalPath())) {
                callbackContext.error("Cannot remove root directory");
                return;
            }
            if (FileController.removeDirectory(folder)) {
                callbackContext.success();
            } else {
                callbackContext.error("File was not removed");
            }

        } catch (JSONException | IOException e) {
            callbackContext.error(e.getLocalizedMessage());
        }
    }

    /**
     * Reads a given file path and returns its contents
     * @param context The current app context
     * @param appName The current app name
     * @param args The arguments supplied by the JavaScript call
     * @param callbackContext Where to send results or errors
     */
    private void read(final Context context,
                      final String appName,
                      final JSONArray args,
                      final CallbackContext callbackContext) {

        if (args.length() < 2) {
            callbackContext.error(MISSING_ARGUMENTS);
            return;
        }

        try {

            String path = args.getString(0);
            File directory = FileController.getRequestDirectory(args.getBoolean(1), appName, context);
            File file = resolvePath(directory, path);
            try {
                String contents = FileController.read(file);
                callbackContext.success(contents);
            } catch (IOException e) {
                callbackContext.error(e.getLocalizedMessage());
            }

        } catch (JSONException e) {
            callbackContext.error(e.getLocalizedMessage());
        }
    }

    /**
     * Downloads a file from a server into local storage
     * @param context The current app context
     * @param appName The current app name
     * @param args The arguments supplied by the JavaScript call
     * @param callbackContext Where to send results or errors
     */
    private void download(final Context context,
                          final String appName,
                          final JSONArray args,
                          final CallbackContext callbackContext) {

        // The four positions are URL, destination path, header object and the directory boolean.
        if (args.length() < 4) {
            callbackContext.error(MISSING_ARGUMENTS);
            return;
        }

        try {

            String urlString = args.getString(0);
            String destinationPath = args.getString(1);
            // The headers argument must be a JSON object, and anything else throws into the catch
            // below.
            JSONObject jsonHeaders = args.getJSONObject(2);
            final File directory = FileController.getRequestDirectory(args.getBoolean(3), appName, context);
            final File file = resolvePath(directory, destinationPath);
            // The parent folder is created so the task has somewhere to write. mkdirs returns
            // false when the folder already exists, so false is only skipped, not treated as an
            // error.
            final File destFolder = new File(file.getParent());
            if (destFolder.mkdirs()) {
                DebugLog.d(TAG, "Created download destination directory");
            }

            // Add the standard session headers, for the gateway server only
            if (new ServerController().isServerUrl(urlString)) {
                AWContainerApp.mSessionController.addStandardHeaders(jsonHeaders);
            }

            HttpDownloadTask task = new HttpDownloadTask(urlString, file, jsonHeaders);
            task.setCompleteCallback(resp -> {

                JSONObject errorReturnObject = new JSONObject();

                try{

                    errorReturnObject.put("success", resp.success);
                    errorReturnObject.put("status", String.valueOf(resp.responseCode));
                    if(resp.errorString != null){
                        errorReturnObject.put("error", resp.errorString);
                    }

                } catch(JSONException e){
                    Log.d(TAG, e.getLocalizedMessage());
                }
                JSONObject returnObject = new JSONObject();

                try {

                    returnObject.put("success", resp.success);
                    // The status is sent as a string, for example 200 becomes "200".
                    returnObject.put("status", "" + resp.responseCode);
                    if (resp.errorString != null) {
                        returnObject.put("error", resp.errorString);
                    }
                    if (resp.success) {
                        JSONObject dataObject = new JSONObject();
                        dataObject.put("fileName", file.getName());
                        dataObject.put("filePath", file.getPath());
                        returnObject.put("data", dataObject);
                    }
                    if (resp.responseHeaders != null) {
                        JSONObject headerJson = new JSONObject();
                        for (Map.Entry<String, List<String>> entry : resp.responseHeaders.entrySet()) {
                            // Header maps can hold a null key, which cannot become a JSON name, so
                            // those entries and the literal key "null" are dropped. Each value is
                            // the full list of values for that header.
                            if (entry.getKey() != null && !entry.getKey().equals("null")) {
                                headerJson.put(entry.getKey(), entry.getValue());
                            }
                        }
                        returnObject.put("headers", headerJson);
                    }

                } catch (JSONException e) {
                    DebugLog.d(TAG, e.getLocalizedMessage());
                }

                // On failure JavaScript receives only the error text. Status, headers and data
                // reach it only on success.
                if (resp.success) {
                    callbackContext.success(returnObject);
                } else {
                    callbackContext.error(resp.errorString);
                }
            });

            task.executeTask(urlString, destinationPath, AWContainerApp.mSessionController.getOtagToken(), null);

        } catch (JSONException e) {
            callbackContext.error(e.getLocalizedMessage());
        }
    }

    /**
     * Uploads a file in local storage to a server
     * @param context The current app context
     * @param appName The current app name
     * @param args The arguments supplied by the JavaScript call
     * @param callbackContext Where to send results or errors
     */
    private void upload(final Context context,
                        final String appName,
                        final JSONArray args,
                        final CallbackContext callbackContext) {

        // Six positions are required: source, target, file name, data object, header object and
        // the directory boolean.
        if (args.length() < 6) {
            callbackContext.error(MISSING_ARGUMENTS);
            return;
        }

        try {

            String source = args.getString(0);
            String target = args.getString(1);
            String fileName = args.getString(2);
            JSONObject jsonData = args.getJSONObject(3);
            JSONObject jsonHeaders = args.getJSONObject(4);
            File directory = FileController.getRequestDirectory(args.getBoolean(5), appName, context);
            File file = resolvePath(directory, source);

            // Add the standard session headers, for the gateway server only
            if (new ServerController().isServerUrl(target)) {
                AWContainerApp.mSessionController.addStandardHeaders(jsonHeaders);
            }

            // The target and file name travel separately from the local source, so the uploaded
            // name need not match the file on disk.
            HttpUploadTask task = new HttpUploadTask(file, target, fileName, jsonData, jsonHeaders);
            task.setCallback((success, status, data, error, headers) -> {

                JSONObject returnObject = new JSONObject();

                try {

                    returnObject.put("success", success);
                    returnObject.put("status", status);
                    if (error != null) {
                        returnObject.put("error", error);
                    }
                    if (data != null) {
                        returnObject.put("data", data);
                    }
                    if (headers != null) {
                        returnObject.put("headers", headers);
                    }

                } catch (JSONException e) {
                    DebugLog.d(TAG, e.getLocalizedMessage());
                }

                // Upload always reports through success, even when the transfer failed, so
                // JavaScript must read the "success" field.
                callbackContext.success(returnObject);
            });
            task.execute(context);

        } catch (JSONException e) {
            Log.d(TAG, e.getLocalizedMessage());
            callbackContext.error(e.getLocalizedMessage());
        }
    }

    /**
     * Opens a given file in local storage for viewing with another app
     * @param context The current app context
     * @param appName The current app name
     * @param args The arguments supplied by the JavaScript call
     * @param callbackContext Where to send results or errors
     */
    private void open(final Context context,
                      final String appName,
                      final JSONArray args,
                      final CallbackContext callbackContext) {

        if (args.length() < 2) {
            callbackContext.error(MISSING_ARGUMENTS);
            return;
        }

        Resources resources = context.getResources();
        try {

            String path = args.getString(0);
            File directory = FileController.getRequestDirectory(args.getBoolean(1), appName, context);
            File requestedFile = resolvePath(directory, path);
            FileModel fileModel = new FileModel(requestedFile);
            try {
                // The context is the Cordova activity handed in by execute, so this cast holds for
                // every dispatched call.
                Activity activity = (Activity) context;
                // The authority is the application id followed by ".fileprovider". For example,
                // com.example.app gives com.example.app.fileprovider. The MIME type comes from the
                // file extension alone.
                FileShareController.openFileWithAction(activity, Intent.ACTION_VIEW, FileShareController.getMimeTypeFromExtension(fileModel.getExtension()), fileModel, AWContainerApp.appConfig.getApplicationId() + FILEPROVIDER, resources.getString(R.string.no_app_to_view_document_body));
                callbackContext.success();
            } catch (Exception e) {
                Log.d(TAG, e.getLocalizedMessage());
                callbackContext.error(e.getLocalizedMessage());
            }

        } catch (JSONException e) {
            Log.d(TAG, e.getLocalizedMessage());
            callbackContext.error(e.getLocalizedMessage());
        }
    }

    /**
     * Opens a given file in local storage for editing with another app
     * @param context The current app context
     * @param appName The current app name
     * @param args The arguments supplied by the JavaScript call
     * @param callbackContext Where to send results or errors
     */
    private void edit(final Context context,
                      final String appName,
                      final JSONArray args,
                      final CallbackContext callbackContext) {

        if (args.length() < 2) {
            callbackContext.error(MISSING_ARGUMENTS);
            return;
        }

        Resources resources = context.getResources();
        try {

            String path = args.getString(0);
            File directory = FileController.getRequestDirectory(args.getBoolean(1), appName, context);
            File requestedFile = resolvePath(directory, path);
            FileModel fileModel = new FileModel(requestedFile);
            try {
                Activity activity = (Activity) context;
                // This matches open except for ACTION_EDIT, and it shows the same message when no
                // app can take the intent.
                FileShareController.openFileWithAction(activity, Intent.ACTION_EDIT, FileShareController.getMimeTypeFromExtension(fileModel.getExtension()), fileModel, AWContainerApp.appConfig.getApplicationId() + FILEPROVIDER, resources.getString(R.string.no_app_to_view_document_body));
                callbackContext.success();
            } catch (Exception e) {
                Log.d(TAG, e.getLocalizedMessage());
                callbackContext.error(e.getLocalizedMessage());
            }

        } catch (JSONException e) {
            Log.d(TAG, e.getLocalizedMessage());
            callbackContext.error(e.getLocalizedMessage());
        }
    }

    /**
     * Sends a given file in local storage to another app
     * @param context The current app context
     * @param appName The current app name
     * @param args The arguments supplied by the JavaScript call
     * @param callbackContext Where to send results or errors
     */
    private void share(final Context context,
                       final String appName,
                       final JSONArray args,
                       final CallbackContext callbackContext) {

        if (args.length() < 2) {
            callbackContext.error(MISSING_ARGUMENTS);
            return;
        }

        Resources resources = context.getResources();
        try {

            String path = args.getString(0);
            File directory = FileController.getRequestDirectory(args.getBoolean(1), appName, context);
            File requestedFile = resolvePath(directory, path);
            FileModel fileModel = new FileModel(requestedFile);
            try {
                Activity activity = (Activity) context;
                // This matches open except for ACTION_SEND, so the file is handed to another app
                // rather than viewed.
                FileShareController.openFileWithAction(activity, Intent.ACTION_SEND, FileShareController.getMimeTypeFromExtension(fileModel.getExtension()), fileModel, AWContainerApp.appConfig.getApplicationId() + FILEPROVIDER, resources.getString(R.string.no_app_to_view_document_body));
                callbackContext.success();
            } catch (Exception e) {
                Log.d(TAG, e.getLocalizedMessage());
                callbackContext.error(e.getLocalizedMessage());
            }

        } catch (JSONException e) {
            Log.d(TAG, e.getLocalizedMessage());
            callbackContext.error(e.getLocalizedMessage());
        }
    }

    /**
     * Generates the appropriate file preview
     * @param context The current app context
     * @param appName The current app name
     * @param args The arguments supplied by the JavaScript call
     * @param callbackContext Where to send results or errors
     */
    private void quicklook(final Context context,
                           final String appName,
                           final JSONArray args,
                           final CallbackContext callbackContext) {

        if (args.length() < 2) {
            callbackContext.error(MISSING_ARGUMENTS);
            return;
        }

        try {

            // PDF files are shown in PdfViewerActivity, everything else is opened through an Intent with ACTION_VIEW
            String path = args.getString(0);
            File directory = FileController.getRequestDirectory(args.getBoolean(1), appName, context);
            File requestedFile = resolvePath(directory, path);
            FileModel fileModel = new FileModel(requestedFile);
            Activity activity = (Activity) context;
            // The comparison ignores case, so "PDF" and "Pdf" also go to the built-in viewer.
            if (fileModel.getExtension().toLowerCase().equals("pdf")) {
                Intent displayIntent = new Intent(activity, PdfViewerActivity.class);
                displayIntent.putExtra("document_filename", fileModel.getPath());
                // Success is sent as soon as the viewer is launched, not when it closes. Request
                // code 0 is not handled in this class.
                activity.startActivityForResult(displayIntent, 0);
                callbackContext.success("File opened");
            } else {
                // The same arguments are passed on, so open parses them and resolves the path
                // again.
                open(context, appName, args, callbackContext);
            }

        } catch (JSONException e) {
            Log.d(TAG, e.getLocalizedMessage());
            callbackContext.error(e.getLocalizedMessage());
        }
    }

    /**
     * Resolves a relative path against a base directory, keeping the result inside that directory
     * @param directory The base directory
     * @param path The relative path supplied by the JavaScript call
     * @return The resolved file
     * @throws JSONException If the path resolves outside the base directory
     */
    private static File resolvePath(final File directory, final String path) throws JSONException {
        // The path is joined to the base first and then both are made canonical, which resolves
        // ".." segments and symlinks, so "docs/../../x" is judged by where it really lands rather
        // than by its text.
        File file = new File(directory, path);
        try {
            String base = directory.getCanonicalPath();
            String target = file.getCanonicalPath();
            // The trailing separator stops a sibling that shares the prefix from passing. For
            // example, base /data/app accepts /data/app/a.txt but not /data/app2/a.txt.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            // The base itself is accepted, so an empty path resolves to the base directory. The
            // returned File is the joined form, not the canonical one.
            if (target.equals(base) || target.startsWith(prefix)) {
                return file;
            }
        } catch (IOException e) {
            // Canonicalisation errors become JSONException so every caller reports them through
            // its existing JSONException catch without a separate handler.
            throw new JSONException(e.getLocalizedMessage());
        }
        // Any path outside the base is refused here, before any file operation runs. Every action
        // that takes a caller path relies on this throw to stay confined to its base.
        throw new JSONException("Path is outside the permitted directory");
    }

    /**
     * Fetches the current parent app name for use within path routing
     * @param activity The parent activity of the plugin instance
     * @return A String containing the name of the current app
     */
    private String getAppNameFromActivity(final Activity activity) {
        // The class is compared exactly, so only ModalAppWebviewActivity itself takes the first
        // branch. Any other activity, including a subclass, is cast to AppViewActivity and throws
        // ClassCastException if it is not one.
        Class clazz = activity.getClass();
        if (clazz.equals(ModalAppWebviewActivity.class)) {
            return ((ModalAppWebviewActivity) activity).getAppName();
        } else {
            return ((AppViewActivity) activity).getAppName();
        }
    }
}
