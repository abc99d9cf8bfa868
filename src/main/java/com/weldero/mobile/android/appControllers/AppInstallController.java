package com.weldero.mobile.android.appControllers;

import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HttpDownloadTask;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.AWActivity;
import com.weldero.mobile.android.models.AppDataModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Installs an app or component. It downloads mobile.zip, checks the checksum, unzips into the
 * contents folder, copies the bundled web assets and plugins, and writes the config cache file.
 * Progress runs 0-75 while downloading, 75-95 while unzipping, and reaches 100 when the install is
 * done.
 */
public class AppInstallController {
    private final static String TAG = "AppInstallController";
    /**
     * Download progress fills 0-75. UNZIP_PHASE_PERCENT is the ceiling for unzip progress, not the
     * width of that phase.
     */
    private final static int DOWNLOAD_PHASE_PERCENT = 75;
    private final static int UNZIP_PHASE_PERCENT = 95;
    private final static int READ_BUF_SIZE = 16384;
    private AppDataModel mAppModel;
    private HttpDownloadTask mDownloadTask;
    private ServerController mServerController;
    private InstallCompleteCallback mCompleteCallback = null;
    private LocalFileInstallCompleteCallback mLocalInstallCallback = null;
    private boolean mInstallingLocalFile = false;
    private AWActivity mActivity;


    public AppInstallController(final AWActivity activity, final String appName) {
        init(activity, appName, "app");
    }

    public AppInstallController(final AWActivity activity, final String appName, final String type) {
        init(activity, appName, type);
    }

    /**
     * Leaves mActivity and mAppModel null. Only installLocalApp supplies a model here, so
     * startInstall needs one of the other constructors.
     */
    public AppInstallController() {
        mServerController = new ServerController();
    }

    private void init(final AWActivity activity, final String appName, final String type) {
        mServerController = new ServerController();
        mActivity = activity;
        // Any type other than "app" (ignoring case) is looked up as a component. A name missing
        // from either map leaves mAppModel null.
        if (type.equalsIgnoreCase("app")) {
            mAppModel = AWContainerApp.mAppsListData.get(appName);
        }
        else {
            // Must be Component
            mAppModel = AWContainerApp.mComponentsListData.get(appName);
        }
    }

    public void setCompleteCallback(InstallCompleteCallback callback) {
        this.mCompleteCallback = callback;
    }

    /**
     * The URL is "<server>/<name>/mobile.zip". The download runs in the background, and the
     * install continues in handleDownloadComplete.
     */
    public void startInstall () {
        mAppModel.installInProgress = true;

        String server = mServerController.getServer();
        String[] items = {server, mAppModel.name, "mobile.zip"};
        String downloadPath = TextUtils.join("/", items);

        // download the .zip file
        File destFile = new File(AWContainerApp.mFileManager.getAppDownloadPath(mAppModel.name));
        JSONObject headers = new JSONObject();
        AWContainerApp.mSessionController.addStandardHeaders(headers);

        mDownloadTask = new HttpDownloadTask(downloadPath, destFile, headers);
        mDownloadTask.setCompleteCallback(new HttpDownloadTask.HttpDownloadCompleteCallback() {
            public void onComplete(HttpDownloadTask.HttpDownloadResult result) {
                handleDownloadComplete(result);
            }
        });

        mDownloadTask.setProgressCallback(new HttpDownloadTask.HttpDownloadProgressCallback() {
            public void onProgressUpdate(int progressTotal, int progressMax) {
                // The float cast avoids integer division. For example, 300 of 1000 bytes gives
                // round(22.5) = 23. A zero progressMax gives Infinity (clamped to 75), or NaN for
                // 0/0, which rounds to 0.
                int scaledPercentComplete = Math.round(progressTotal * (float) DOWNLOAD_PHASE_PERCENT / progressMax);
                if (scaledPercentComplete > DOWNLOAD_PHASE_PERCENT)
                    scaledPercentComplete = DOWNLOAD_PHASE_PERCENT;

                updateViewOnProgress(scaledPercentComplete);
            }
        });

        // Start the download it is going to happen on a background thread
        mDownloadTask.executeTask();

    }

    /**
     * This is the final step for success and failure alike. The type string is "app" if types
     * contains "app", otherwise "component". The installed list is rebuilt either way before any
     * callback runs.
     */
    private void handleAppInstalled(final boolean success) {
        mAppModel.installInProgress = false;
        if (success) {
            DebugLog.d(TAG, mAppModel.name + " installed successfully");
            AWContainerApp.mAppListController.appInstalled(mAppModel.name, (mAppModel.types.contains("app") ? "app" : "component"));
        }
        else {
            DebugLog.d(TAG, mAppModel.name + " did not install successfully");
            // Remove files for that app and reset..
            AWContainerApp.mFileManager.removeApplicationFolders(mAppModel.name, (mAppModel.types.contains("app") ? "app" : "component"));
            AWContainerApp.mAppListController.appReset(mAppModel.name, (mAppModel.types.contains("app") ? "app" : "component"));
        }

        AWContainerApp.mAppListController.buildInstalledAppList();

        if (mCompleteCallback != null) {
            mCompleteCallback.onComplete(success);
        }

        // When both callbacks are set, both fire, with the general one first.
        if (mInstallingLocalFile && mLocalInstallCallback != null) {
            mLocalInstallCallback.onComplete(success);
        }
    }

    private void handleDownloadComplete(final HttpDownloadTask.HttpDownloadResult result) {
        if (result.success) {
            // The compare ignores case. A mismatch removes the download. With a complete callback
            // set, the app is reset and only that callback hears of it; otherwise the full failure
            // path in handleAppInstalled runs.
            if (result.checksum.equalsIgnoreCase(mAppModel.mobileZipChecksum)) {
                this.installTheApp();
            }
            else {
                if (mActivity != null) {
                    mActivity.postErrorDialog(R.string.app_error_download_checksum, null, null);
                }
                DebugLog.d(TAG, "Checksum error on: " + mAppModel.name);
                cleanUpDownload();
                if (mCompleteCallback != null) {
                    mAppModel.installInProgress = false;
                    AWContainerApp.mAppListController.appReset(mAppModel.name);
                    mCompleteCallback.onComplete(false);
                }
                else {
                    handleAppInstalled(false);
                }
            }
        }
        else {
            // We didn't download the app successfully, set it back to not installing
            cleanUpDownload();
            mAppModel.installInProgress = false;

            // Apps are reset and shown an error dialog. Components take the full failure path in
            // handleAppInstalled, with no dialog.
            if (!mAppModel.types.contains("component")) {
                AWContainerApp.mAppListController.appReset(mAppModel.name);

                if (mCompleteCallback != null) {
                    mCompleteCallback.onComplete(false);
                }
            }
            else {
                handleAppInstalled(false);
            }

            if (!mAppModel.types.contains("component")) {
                mActivity.postErrorDialog(R.string.app_error_download_fail, null, null);
            }
        }

    }


    /**
     * Call this method to install a local file.  The path needs to be local to the device and will not do an HTTP download
     * The assumption is that the app will be being used for local testing and should take the config file as is from the real
     * installed test app... good idea to remove the header section to avoid conflic
     * @param config the HashMap of config params for the app
     * @param pCompleteCallback called when the install finishes
     */
    public void installLocalApp(HashMap<String, String> config, LocalFileInstallCompleteCallback pCompleteCallback) {
        // Without "name" nothing is installed. Only a callback stored by an earlier local install
        // is told; pCompleteCallback is not.
        if (!config.containsKey("name")) {
            if (mInstallingLocalFile && mLocalInstallCallback != null) {
                mLocalInstallCallback.onComplete(false);
            }
        }
        else {
            mLocalInstallCallback = pCompleteCallback;
            mInstallingLocalFile = true;

            // Set defaults of type and displayName if missing from config.  Name is required
            if (!config.containsKey("type")) {
                // The caller's map is changed in place, so the caller sees these defaults
                // afterwards.
                config.put("type", "app");
            }

            if (!config.containsKey("displayName")) {
                config.put("displayName", config.get("name"));
            }

            JSONObject configJSON = new JSONObject(config);

            mAppModel = new AppDataModel(configJSON);
            // put this new object into the apps list so that it is available
            if (mAppModel.types.contains("app"))
                AWContainerApp.mAppsListData.put(mAppModel.name, mAppModel);

            // Kick off the install process
            installTheApp();
        }
    }

    /**
     * Remove any previous install of the app and start installing it in the background
     *
     */
    private boolean installTheApp() {
        AWContainerApp.mFileManager.removeApplicationFolders(mAppModel.name, mAppModel.types.contains("app") ? "app" : "component");
        // Need ot make sure to blow out the apps Persistent download folder as well if it exists.. there shoudn't be one, but no harm doing an extra check
        AWContainerApp.mFileManager.removeAppDataFolder(mAppModel.name);
        AppInstaller installer = new AppInstaller();
        boolean success = true;
        try {
            // doInBackground reads these parameters by position: name, "app" or "component", then
            // the config JSON.
            installer.execute(new String[]{mAppModel.name, mAppModel.types.contains("app") ? "app" : "component", mAppModel.toJSONStr()});
        } catch (JSONException jse) {
            success = false;
            DebugLog.d(TAG, "Unable to get app model JSON", jse);
        }
        return success;
    }

    private void handleInstallComplete(final boolean success) {
        this.handleAppInstalled(success);
    }

    private void cleanUpDownload() {
        File zipFile;
        zipFile = AWContainerApp.mFileManager.getAppDownloadFile(mAppModel.name);
        if(zipFile.exists())
            zipFile.delete();
    }

    private void updateViewOnProgress(final int percentCompleted) {
        // Only apps installed from the server report progress. Components and local installs show
        // none.
        if (!mAppModel.types.contains("component") && !this.mInstallingLocalFile) {
            AWContainerApp.mAppListController.appInstallProgress(mAppModel.name, percentCompleted);
        }
    }

    /**
     * We need to run this code asynch because it takes a long time unzipping files and
     * doing the other things that we have to do to install the application
     */
    private class AppInstaller extends AsyncTask<String, Long, Boolean> {


        @Override
        protected void onPostExecute(final Boolean installSucceeded) {
            handleInstallComplete(installSucceeded);
        }

        /**
         * values holds {progress, total}. A total of 1 means progress is already a percentage, as
         * in (95, 1) and (100, 1). A larger total means bytes written against the zip size.
         */
        @Override
        protected void onProgressUpdate(final Long... values) {
            // A zero zip size would make the ratio meaningless, so nothing is reported for it.
            if (values[0] == null || values[1] == null || values[1] <= 0){
                return;
            }

            int percentComplete;
            if (values[1] > 1) {
                // Scales into 20 points over 2*total. For example, 500 of 1000 gives 75 + 5 = 80.
                // Uncompressed bytes can exceed the compressed size: 4000 of 1000 gives 115, which
                // is capped to 95.
                int scaledPercentComplete = Math.round(values[0] * (float) (100 - DOWNLOAD_PHASE_PERCENT - 5) / (2 * values[1]));
                percentComplete = DOWNLOAD_PHASE_PERCENT + scaledPercentComplete;
                if (percentComplete > UNZIP_PHASE_PERCENT)
                    percentComplete = UNZIP_PHASE_PERCENT;
            }
            else {
                percentComplete = values[0].intValue();
            }

            updateViewOnProgress(percentComplete);
        }

        @Override
        protected Boolean doInBackground(final String... params) {
            String appName = params[0];
            String appOrComponent = params[1];
            String configJSONStr = params[2];

            boolean installSuccess = true;

            try {
                // Make sure the folers for the app exist
                AWContainerApp.mFileManager.createFoldersForApp(appName, appOrComponent);

                // extract it into the client_app folder for contents
                extractFilesFromAppArchive(appName, appOrComponent);


                this.publishProgress(new Long[] {Long.valueOf(UNZIP_PHASE_PERCENT), Long.valueOf(1)});

                // Save cordova and appworks assets
                copyClientWebAssets(appName, appOrComponent);

                // Write the app cache file to disk
                saveAppCacheFile(appName, appOrComponent, configJSONStr);

                // if we made it here we are 100% done wit this app
                this.publishProgress(new Long[] {Long.valueOf(100), Long.valueOf(1)});

            } catch (Exception e) {
                installSuccess = false;
                // Other exception types get only the stack trace, with no tagged log line.
                if (e instanceof FileNotFoundException) {
                    DebugLog.d(TAG, "Zip extraction File error: " + e.getMessage());
                }
                else if (e instanceof IOException) {
                    DebugLog.d(TAG, "Zip extraction IO error:" + e.getMessage());
                }
                e.printStackTrace();
            }

            return installSuccess;
        }

        /**
         * Unzip the downloaded archive of the app into its contents folder
         * @param appName
         * @param appOrComponent
         */
        private void extractFilesFromAppArchive(String appName, String appOrComponent) throws IOException {
            byte[] buffer = new byte[READ_BUF_SIZE];
            long totalBytesWritten = 0;
            File zipFile;
            ZipEntry zEntry;
            File outFile;
            File outFileFolder;

            zipFile = AWContainerApp.mFileManager.getAppDownloadFile(appName);
            // This is the compressed size, while the counts below are uncompressed bytes, so the
            // ratio can pass 1. onProgressUpdate caps it at 95.
            long totalZipSize = zipFile.length();

            String clientAppPath;
            if (appOrComponent.equalsIgnoreCase("app")) {
                clientAppPath = AWContainerApp.mFileManager.getAppContentsFolderPath(appName);
            }
            else {
                clientAppPath = AWContainerApp.mFileManager.getComponentContentsFolderPath(appName);
            }

            FileInputStream zipStream = new FileInputStream(zipFile);
            ZipInputStream zis = new ZipInputStream(zipStream);
            try {
                while ((zEntry = zis.getNextEntry()) != null) {

                    if (zEntry.getName().contains("..")) { // prevent zip attack
                        continue;
                    }

                    outFile = new File(clientAppPath, zEntry.getName());
                    // Depending on where we decide to write our zip file, we may need to
                    // create intermediate directories here.

                    // for folders... check if it exist, if not create it
                    outFileFolder = zEntry.isDirectory() ? outFile : outFile.getParentFile();
                    // A failed mkdirs, for example because a file already sits at that path, is
                    // raised as FileNotFoundException so doInBackground logs it as a file error.
                    if (!outFileFolder.isDirectory() && !outFileFolder.mkdirs()) {
                        throw new FileNotFoundException("Failed to create directory: " + outFileFolder.getAbsolutePath());
                    }
                    // see if zEntry is a folder
                    if (zEntry.isDirectory()) {
                        continue;
                    }

                    FileOutputStream fos = new FileOutputStream(outFile);

                    try {
                        int c;
                        // Returns -1 at the end of the current entry, not at the end of the
                        // archive.
                        while ((c = zis.read(buffer)) != -1) {
                            fos.write(buffer, 0, c);
                            totalBytesWritten += c;

                        }
                    }
                    finally {
                        fos.close();
                    }
                    // Progress is reported once per file, not once per buffer.
                    this.publishProgress(new Long[] {totalBytesWritten, totalZipSize});
                }
            }
            finally {
                zis.close();
            }

        }

        /**
         * Puts the six client scripts and the plugins folder into the contents folder of the app
         * or component.
         */
        private void copyClientWebAssets(String appName, String appOrComponent) throws IOException {
            AssetManager assets = AWContainerApp.Application.getAssets();
            String clientPath;
            String[] clientAPIs = {"appworks.min.js", "appworks.js", "appworks.js.map", "appworks.min.js.map", "cordova.js", "cordova_plugins.js"};
            String curAPI;

            if (appOrComponent.equalsIgnoreCase("app")) {
                clientPath = AWContainerApp.mFileManager.getAppContentsFolderPath(appName);
            }
            else {
                clientPath = AWContainerApp.mFileManager.getComponentContentsFolderPath(appName);
            }

            for (int i = 0; i < clientAPIs.length; i++) {
                curAPI = "www/" + clientAPIs[i];
                String dstFile = clientPath + "/" + clientAPIs[i];
                copyAssetToFile(assets, curAPI, dstFile);
            }
            // Extract the Cordova plugins
            unzipCordovaPluginsToFolder(assets, "plugins.zip", clientPath);
        }

        private void createFolder(String dir) {
            File d = new File(dir);
            d.mkdirs();
        }

        /**
         * Overwrites dstFile if it exists. A missing asset makes open throw an IOException.
         */
        private void copyAssetToFile(AssetManager assets, String srcFile, String dstFile) throws IOException {
            final int BUF_SIZE = 16384;  // 16k buffer

            InputStream openLib = assets.open(srcFile);
            try {
                FileOutputStream fos = new FileOutputStream(dstFile);
                try {
                    byte[] buffer = new byte[BUF_SIZE];
                    int bytesRead;

                    do {
                        bytesRead = openLib.read(buffer);
                        if (bytesRead < 0)
                            break;
                        fos.write(buffer, 0, bytesRead);
                    }
                    while (true);
                    fos.flush();
                }
                finally {
                    fos.close();
                }
            }
            finally {
                if (openLib != null)
                    openLib.close();

            }
        }

        private void copyAssetsToFolder (AssetManager assets, String srcDir, String dstDir) throws IOException {
            String[] subitems = assets.list(srcDir);

            for (String sub : subitems) {
                String[] subsub = assets.list(srcDir + "/" + sub);
                if (subsub.length > 0) {
                    // copy this folder
                    createFolder(dstDir + "/" + sub);
                    copyAssetsToFolder(assets, srcDir + "/" + sub, dstDir + "/" + sub);
                }
                else {
                    copyAssetToFile(assets, srcDir + "/" + sub, dstDir + "/" + sub);
                }
            }
        }

        /**
         * Removes any existing plugins folder and earlier zip copy first, so no stale plugin files
         * remain. Always returns true; failures are thrown instead.
         */
        private boolean unzipCordovaPluginsToFolder(AssetManager assets, String assetsFile, String dstDir) throws IOException {
            ZipEntry zEntry;
            File outFileFolder;
            long totalBytesWritten = 0;
            byte[] buffer = new byte[READ_BUF_SIZE];

            // first copy the file the to destination directory with extension .zip
            File plugins = new File(dstDir + "/" + "plugins");
            String assetsFileCopyPath = dstDir + "/" + assetsFile;
            File assetsFileCopy = new File(assetsFileCopyPath);
            if (plugins.exists()) {
                AWContainerApp.mFileManager.deleteFileOrFolder(plugins);
            }
            if (assetsFileCopy.exists()) {
                AWContainerApp.mFileManager.deleteFileOrFolder(assetsFileCopy);
            }

            copyAssetToFile(assets, "www/" + assetsFile, assetsFileCopyPath);

            // The size is read only after the copy, because it comes from the copied file.
            long totalZipSize = assetsFileCopy.length();

            FileInputStream zipStream = new FileInputStream(assetsFileCopy);
            ZipInputStream zis = new ZipInputStream(zipStream);
            try {
                while ((zEntry = zis.getNextEntry()) != null) {

                    if (zEntry.getName().contains("..")) { // prevent zip attack
                        continue;
                    }

                    File outFile = new File(dstDir, zEntry.getName());
                    // Depending on where we decide to write our zip file, we may need to
                    // create intermediate directories here.

                    // for folders... check if it exist, if not create it
                    outFileFolder = zEntry.isDirectory() ? outFile : outFile.getParentFile();
                    if (!outFileFolder.isDirectory() && !outFileFolder.mkdirs()) {
                        throw new FileNotFoundException("Failed to create directory: " + outFileFolder.getAbsolutePath());
                    }
                    // see if zEntry is a folder
                    if (zEntry.isDirectory()) {
                        continue;
                    }

                    FileOutputStream fos = new FileOutputStream(outFile);

                    try {
                        int c;
                        while ((c = zis.read(buffer)) != -1) {
                            fos.write(buffer, 0, c);
                            totalBytesWritten += c;
                        }
                    }
                    finally {
                        fos.close();
                    }
                    this.publishProgress(new Long[] {totalBytesWritten, totalZipSize});
                }
            }
            finally {
                zis.close();
            }

            // when we are done with this clean up the copied zip file
            if (assetsFileCopy.exists()) {
                AWContainerApp.mFileManager.deleteFileOrFolder(assetsFileCopy);
            }

            return true;
        }

        /**
         * Writes the model JSON as UTF-8, replacing any existing cache file.
         */
        private void saveAppCacheFile(String appName, String appOrComponent, String configJSONStr) throws IOException {
            // write the file data as a utf-8 encoded byte stream

            String cacheFilePath;
            if (appOrComponent.equalsIgnoreCase("app")) {
                cacheFilePath = AWContainerApp.mFileManager.getAppCacheFilePath(appName);
            }
            else {
                cacheFilePath = AWContainerApp.mFileManager.getComponentCacheFilePath(appName);
            }

            FileOutputStream fileOutStream = new FileOutputStream(cacheFilePath);

            try{
                fileOutStream.write(configJSONStr.getBytes(StandardCharsets.UTF_8));
            }
            finally {
                fileOutStream.close();
            }

        }
    }

    /**
     * success is false after a checksum, download or unpack failure.
     */
    public interface InstallCompleteCallback {
        void onComplete(final boolean success);
    }

    /**
     * Used only by installLocalApp. It fires after InstallCompleteCallback when both are set.
     */
    public interface LocalFileInstallCompleteCallback {
        void onComplete(final boolean success);
    }


}
