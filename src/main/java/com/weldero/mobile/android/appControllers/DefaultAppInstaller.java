package com.weldero.mobile.android.appControllers;

import android.content.res.AssetManager;
import android.text.TextUtils;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HttpRequestResult;
import com.weldero.mobile.android.HttpRequestTask;
import com.weldero.mobile.android.helpers.AppCompareHelper;
import com.weldero.mobile.android.models.AppDataModel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Installs an app bundled as assets/defaultApps/<name>_<version>.zip. isDefaultAppAvailable or
 * getDefaultAppVersion must run first, because they set mAppName, mVersion and mFilename, which
 * every later step reads.
 */
public class DefaultAppInstaller {
    private final static String TAG = "DefaultAppInstaller";
    private static final String EMPTY_STRING = "";
    private final static String defaultAppDirectory = "defaultApps";
    private static final int READ_BUF_SIZE = 16384;
    private static final String PROPERTIES_KEY_VALUE_DELIMETER = "=";

    private defaultInstallVersionCallback mDefaultInstallerVersionCallback = null;
    private defaultInstallerCallback mDefaultInstallerCallback = null;
    private String mAppName = null;
    private String mVersion = null;
    private String mFilename = null;
    private File mExtractFolder = null;

    private ServerController mServerController = new ServerController();

    public DefaultAppInstaller() {
    }

    public interface defaultInstallerCallback {
        void complete();

        void appInstalled(String appName);

        void error(ErrorCode error);
    }


    public interface defaultInstallVersionCallback {
        void useLocal();

        void useRemote();

        void error(ErrorCode error);
    }

    public enum ErrorCode {
        GATEWAY_VERSION_NOT_AVAILABLE,
        INSTALLATION_ERROR
    }

    /**
     * Search for the zipped app in assets directory
     *
     * @param appName
     * @return
     */
    public Boolean isDefaultAppAvailable(String appName) {
        String[] apps = getAllDefaultApps();
        for (int i = 0; i < apps.length; i++) {
            // A file name must contain "_" after the app name. For "myapp_1.2.0.zip" the name is
            // "myapp" and the version is "1.2.0". For "myapp_1_2.zip" the version is "1", because
            // only the second part is kept. Names of one character never match. If several files
            // match, the last one listed wins.
            String[] split = apps[i].split("_");
            if (split[0].length() > 1 && split[0].equals(appName)) {
                mAppName = split[0];
                mVersion = split[1].replace(".zip", "");
                mFilename = apps[i];
            }
        }
        return (mVersion != null);
    }

    /**
     * Find the version of a bundled default app from its zip file name
     *
     * @param appName
     * @return version string
     */
    public String getDefaultAppVersion(String appName) {
        String[] apps = getAllDefaultApps();
        for (int i = 0; i < apps.length; i++) {
            String[] split = apps[i].split("_");
            if (split[0].length() > 1 && split[0].equals(appName)) {
                mAppName = split[0];
                mVersion = split[1].replace(".zip", "");
                mFilename = apps[i];
            }
        }
        return mVersion;
    }

    /**
     * Gets a list of all the default apps which are in assets directory
     *
     * @return
     */
    private String[] getAllDefaultApps() {
        // If the asset listing fails, the result is an empty array rather than null, so callers
        // loop zero times.
        String[] list = new String[0];
        try {
            list = AWContainerApp.Application.getAssets().list(defaultAppDirectory);
        } catch (IOException e) {
            DebugLog.d(TAG, e.getLocalizedMessage());
        }
        return list;
    }

    /**
     * Compare versions with the ones from Gateway
     * Use the remote version if it is newer.
     *
     * @param callback
     */
    public void compareVersions(defaultInstallVersionCallback callback) {
        // The callback is answered later, from handleAppResponse, once the request completes.
        mDefaultInstallerVersionCallback = callback;
        requestGatewayAppData();
    }

    /**
     * Get the app info from the Gateway
     */
    private void requestGatewayAppData() {
        try {
            String serverUrl = mServerController.getServer();
            String urlPath = "/v3/admin/apps/{appname}";
            // mAppName must already be set. If it is null, replace throws, the catch below only
            // logs it, and the callback is never called.
            urlPath = urlPath.replace("{appname}", mAppName);
            String[] url = new String[]{serverUrl, urlPath};

            // Setup call back
            HttpRequestTask httpRequestTask = new HttpRequestTask();
            httpRequestTask.setCallback(new HttpRequestTask.HttpRequestCallback() {
                @Override
                public void OnComplete(HttpRequestResult result) {
                    handleAppResponse(result);
                }
            });
            // Execute request task
            httpRequestTask.execute(new String[]{TextUtils.join(EMPTY_STRING, url), "GET", "", "", AWContainerApp.mSessionController.getOtagToken(), ""});
        } catch (Exception e) {
            DebugLog.d(TAG, "Unable to load app list:", e);
        }
    }

    /**
     * Handler for the app info request
     */
    public void handleAppResponse(HttpRequestResult result) {
        try {
            if (result.hasResponseBody()) {
                JSONObject json = new JSONObject(result.getResponseBody());
                AppDataModel responseApp = new AppDataModel(json);
                // When the app is not viewable, the error callback reports the version as unavailable.
                if (responseApp.isViewable()) {
                    // The remote version is chosen only when AppCompareHelper reports it newer
                    // than the bundled mVersion. Otherwise the local copy is used.
                    if (AppCompareHelper.isNewerVersion(responseApp.version, this.mVersion)) {
                        mDefaultInstallerVersionCallback.useRemote();
                    } else {
                        mDefaultInstallerVersionCallback.useLocal();
                    }
                } else {
                    mDefaultInstallerVersionCallback.error(ErrorCode.GATEWAY_VERSION_NOT_AVAILABLE);
                }
            } else {
                mDefaultInstallerVersionCallback.error(ErrorCode.GATEWAY_VERSION_NOT_AVAILABLE);
            }
        } catch (JSONException e) {
            DebugLog.d(TAG, e.getLocalizedMessage());
            mDefaultInstallerVersionCallback.error(ErrorCode.GATEWAY_VERSION_NOT_AVAILABLE);
        } catch (Exception e) {
            DebugLog.d(TAG, "No app list data received.", e);
            mDefaultInstallerVersionCallback.error(ErrorCode.GATEWAY_VERSION_NOT_AVAILABLE);
        }
    }

    /**
     * Install the bundled default app from the assets zip, setting the required properties
     */
    public void installDefaultApp(defaultInstallerCallback callback) {
        mDefaultInstallerCallback = callback;

        // Order matters: copy the asset zip, unzip it, then read app.properties from the extracted
        // files. A failed copy or unzip ends the install with an error. A missing app.properties
        // gives an empty map, and the install continues with just the keys set below.
        prepareForExtraction();
        if (!unzipAppZip()) {
            cleanup(mExtractFolder);
            mDefaultInstallerCallback.error(ErrorCode.INSTALLATION_ERROR);
            return;
        }

        //retrieve & modify properties
        File appProperties = new File(this.mExtractFolder, "app.properties");
        HashMap<String, String> properties = getProperties(appProperties);

        // These values replace whatever the archive's app.properties holds for the same keys.
        properties.put("name", mAppName);
        properties.put("isEnabled", "true");
        properties.put("isInstalled", "true");
        properties.put("deleted", "false");
        properties.put("deploymentState", "DEPLOYED");
        properties.put("mobileZipChecksum", "1234567abcde");

        int error = 0;
        try {
            // mobile.zip from the extracted archive must reach the download location before
            // installing. If it is missing, the FileNotFoundException lands here and takes the
            // error path.
            prepareMobileZip();
        } catch (IOException e) {
            DebugLog.e(TAG, e.getLocalizedMessage());
            error = 1;
        }

        if (error == 0) {
            // everything seems fine, start the install
            AppInstallController installer = new AppInstallController();
            installer.installLocalApp(properties, new AppInstallController.LocalFileInstallCompleteCallback() {
                @Override
                public void onComplete(boolean success) {
                    // The extract folder is cleaned up before either outcome is reported.
                    cleanup(mExtractFolder);
                    if (success) {
                        mDefaultInstallerCallback.complete();
                    } else {
                        mDefaultInstallerCallback.error(ErrorCode.INSTALLATION_ERROR);
                    }
                }
            });
        } else {
            cleanup(mExtractFolder);
            mDefaultInstallerCallback.error(ErrorCode.INSTALLATION_ERROR);
        }
    }


    /**
     * Prepare the mobile.zip inside unzipped folder.
     *
     * @throws IOException
     */
    private void prepareMobileZip() throws IOException {
        File mobileZip = new File(this.mExtractFolder, "mobile.zip");

        //prepare the donwloaded location for the mobile.zip
        File appDownloadFile = AWContainerApp.mFileManager.getAppDownloadFile(this.mAppName);

        // copy the extracted mobile.zip to the download location
        try (InputStream in = new FileInputStream(mobileZip); OutputStream out = new FileOutputStream(appDownloadFile)) {
            byte[] buffer = new byte[READ_BUF_SIZE];
            int read;
            while ((read = in.read(buffer)) >= 0) {
                out.write(buffer, 0, read);
            }
        }

    }

    /**
     * Prepare the folders for extraction
     */
    private void prepareForExtraction() {
        File appworksFolder = AWContainerApp.mFileManager.getBaseFolder();
        mExtractFolder = new File(appworksFolder, "extract");
        // An existing extract folder is removed together with its contents before it is created anew.
        if (mExtractFolder.canRead()) {
            if (!FileController.removeDirectory(mExtractFolder)) {
                DebugLog.d(TAG, "Failed to delete extract folder");
            }
        }
        if (!mExtractFolder.mkdir()) {
            DebugLog.d(TAG, "Failed to create extract folder");
        }
        try {
            /**
             * Copy from assets to extract folder
             */
            copyAssetFile();
        } catch (IOException e) {
            DebugLog.e(TAG, e.getLocalizedMessage());
            new File(this.mExtractFolder, this.mFilename).delete();
        }
    }


    /**
     * Unzip the app zip
     *
     * @return boolean
     */
    private boolean unzipAppZip() {
        try {
            File inputZip = new File(this.mExtractFolder, this.mFilename);
            return extractFiles(inputZip, this.mExtractFolder);
        } catch (IOException e) {
            DebugLog.e(TAG, e.getLocalizedMessage());
        }
        return false;
    }

    /**
     * Copy an asset file from assets to the extract directory
     *
     * @throws IOException
     */
    private void copyAssetFile() throws IOException {
        AssetManager assetManager = AWContainerApp.Application.getAssets();
        String inputFile = defaultAppDirectory + "/" + this.mFilename;
        String outputFile = this.mExtractFolder + "/" + this.mFilename;

        try (InputStream in = assetManager.open(inputFile); OutputStream out = new FileOutputStream(outputFile)) {
            byte[] buffer = new byte[READ_BUF_SIZE];
            int read;
            while ((read = in.read(buffer)) >= 0) {
                out.write(buffer, 0, read);
            }
        }
    }

    /**
     * Extract files from given zip to the target destination
     *
     * @param fileToUnZip
     * @param target      destination
     * @return boolean
     * @throws IOException
     */
    private boolean extractFiles(File fileToUnZip, File target) throws IOException {
        if (!fileToUnZip.exists() || !fileToUnZip.isFile()) {
            return false;
        }
        if (!target.canRead()) {
            if (!target.mkdirs()) {
                DebugLog.d(TAG, "Failed to create extract folders");
            }
        }
        byte[] buffer = new byte[READ_BUF_SIZE];
        // Create zip stream
        try (FileInputStream fileInputStream = new FileInputStream(fileToUnZip);
             ZipInputStream zipStream = new ZipInputStream(fileInputStream)
        ) {
            ZipEntry zipEntry;
            int read;
            while ((zipEntry = zipStream.getNextEntry()) != null) {
                // Prevent directory traversal, don't read if file name contains '..'
                if (zipEntry.getName().contains("..")) {
                    continue;
                }
                File file = new File(target, zipEntry.getName());
                // Parent directories are created for file entries too, since an archive may list a
                // file without a separate directory entry.
                File dir = zipEntry.isDirectory() ? file : file.getParentFile();

                // This exception propagates to unzipAppZip, which logs it and returns false.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new FileNotFoundException("Failed to create directory: " + dir.getAbsolutePath());
                }
                if (zipEntry.isDirectory()) {
                    continue;
                }
                try (FileOutputStream outputStream = new FileOutputStream(file)) {
                    // ZipInputStream.read returns -1 at the end of the current entry, so each file
                    // receives only its own bytes.
                    while ((read = zipStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, read);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Delete the given file or directory if it is readable
     *
     * @param file - directory
     */
    private void cleanup(File file) {
        // A directory is removed together with its contents.
        if (file.canRead()) {
            if (!FileController.removeDirectory(file)) {
                DebugLog.d(TAG, "Failed to cleanup extract folder");
            }
        }
    }

    /**
     * Get hash map key-value from properties file
     *
     * @param fileName
     * @return HashMap<String, String>
     */
    private HashMap<String, String> getProperties(final File fileName) {
        // A missing or unreadable file yields an empty map, not null.
        if (!fileName.canRead()) {
            return new HashMap<String, String>();
        }
        return getHashMapFromLines(getLinesFromFile(fileName));
    }

    /**
     * Get all lines from a file
     *
     * @param file
     * @return ArrayList<String>
     */
    private ArrayList<String> getLinesFromFile(File file) {
        ArrayList<String> lines = new ArrayList<String>();
        try (FileInputStream fis = new FileInputStream(file);
             BufferedReader buf = new BufferedReader(new InputStreamReader(fis, StandardCharsets.UTF_8))) {

            String line;
            while ((line = buf.readLine()) != null) {
                lines.add(line);
            }

        } catch (IOException e) {
            DebugLog.e(TAG, e.getLocalizedMessage());
        }
        return lines;
    }

    /**
     * Get a HashMap<String,String> from read lines of a file
     * Format key = value
     *
     * @param lines
     * @return HashMap<String, String>
     */
    public HashMap<String, String> getHashMapFromLines(ArrayList<String> lines) {
        HashMap<String, String> map = new HashMap<String, String>();

        for (String line : lines) {
            // The line is split at the first "=". "url=a=b" gives the value "a=b". "key=" gives the
            // value "". An empty line stores the key "" with the value "". For a repeated key, the
            // last line wins.
            String[] keyValue = line.split(PROPERTIES_KEY_VALUE_DELIMETER, 2);
            if (keyValue.length > 1) {
                map.put(keyValue[0].trim(), keyValue[1].trim());
            } else if (keyValue.length == 1) {
                map.put(keyValue[0].trim(), EMPTY_STRING);
            }
        }
        return map;
    }


}
