/*
 * Manages the on-device folder tree under the app's internal files directory, rooted at appworks,
 * where downloaded app bundles, per-app webapp contents, per-app data folders, icons and JSON
 * cache files live. Each path is built by joining getFilesDir() with a relative constant and,
 * where an app is involved, a name that checkAppName has confirmed to be a single path segment.
 * The singleton's constructor creates the fixed folders. createFoldersForApp must run before an
 * app's cache file is saved, because FileOutputStream does not create missing parent folders.
 * Cache files are written from the in-memory models held in AWContainerApp and read back as UTF-8
 * text.
 */
package com.weldero.mobile.android.appControllers;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HttpDownloadTask;
import com.weldero.mobile.android.models.AppDataModel;
import com.weldero.mobile.android.models.NotificationDataModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileManager
{
    private static final String TAG = "FileManager";

    /**
     * Size, in chars, of each chunk getTextFileContents reads; it limits one read, not the size of
     * the file.
     */
    private static final int READ_BUF_SIZE = 4096;

    /**
     * Result holder passed to FileOpCallback; for icon downloads, success and errorString are
     * copied from the download result, and file points at where the icon was meant to go whether
     * or not the download succeeded.
     */
    public static class FileOpResult
    {
        public boolean success = false;
        public File file = null;
        public String errorString = null;
    }

    // Used by file operation callbacks to return to calling class if a callback is
    // supplied.
    public interface FileOpCallback
    {
        public void onComplete(FileOpResult result);
    }

    // Singleton
    private static volatile FileManager mInstance;

    // Start with a default constructor
    private FileManager()
    {
        // Creating the fixed folders here means the first getInstance call touches the file
        // system, so code that goes through the singleton can rely on the base tree existing
        // unless it was deleted since.
        createFolders();
    }

    // Deletes the entire base file system, and then re-creates the file system
    public void resetFileSystem()
    {
        File baseFolder = getBaseFolder();
        deleteFileOrFolder(baseFolder);
        // Only the fixed folders come back; per-app folders, app_data subfolders, icons and cache
        // files stay gone until the code that made them runs again.
        createFolders();
    }


    /**
     * mkdir creates only one level, so each parent is made before its children: base before
     * applications, applications before apps. The components folder is not made here; the mkdirs
     * call in createFoldersForApp creates it when needed.
     */
    public void createFolders()
    {
        File baseFolder = getBaseFolder();
        if (!baseFolder.exists()) baseFolder.mkdir();

        File applicationFolder = getApplicationsFolder();
        if (!applicationFolder.exists()) applicationFolder.mkdir();

        File appListFolder = getAppListFolder();
        if (!appListFolder.exists()) appListFolder.mkdir();

        File downloadFolder = getDownloadFolder();
        if (!downloadFolder.exists()) downloadFolder.mkdir();

        File notificationFolder = getNotificationFolder();
        if (!notificationFolder.exists()) notificationFolder.mkdir();

        File iconCache = getIconCacheFolder();
        if (!iconCache.exists()) iconCache.mkdir();

        File dataFilesFolder = getDataFilesFolder();
        if (!dataFilesFolder.exists()) dataFilesFolder.mkdir();

    }

    // Return singleton
    public static FileManager getInstance() {
        // The volatile field and the second null check inside the lock mean that two threads
        // racing here build only one instance, and neither sees a partly constructed one.
        if(mInstance == null) {
            synchronized(FileManager.class) {
                if(mInstance == null)
                    mInstance = new FileManager();
            }
        }
        return mInstance;
    }


    // Folders
    private static final String DATA_FILES_FOLDER = "appworks/app_data";
    /**
     * All of these paths are relative to getFilesDir(); selectFile or TextUtils.join adds the
     * absolute directory in front.
     */
    private static final String BASE_FOLDER = "appworks";
    private static final String DOWNLOAD_FOLDER = "appworks/downloads";
    private static final String NOTIFICATIONS_FOLDER = "appworks/notifications";
    private static final String APPLICATIONS_FOLDER = "appworks/applications";
    private static final String APP_LIST_FOLDER = "appworks/applications/apps";
    private static final String COMPONENTS_LIST_FOLDER = "appworks/applications/components";
    private static final String ICONS_FOLDER = "appworks/icons";

    // Files
    private static final String APPS_CACHE_FILE = "appworks/applications/apps_cache.json";
    private static final String COMPONENTS_CACHE_FILE = "appworks/applications/components_cache.json";
    /**
     * Component caches sit beside the apps cache in the applications folder, while
     * notifications.json sits directly under appworks rather than inside the notifications folder.
     */
    private static final String NOTIFICATIONS_CACHE_FILE = "appworks/notifications.json";

    /**
     * Each app or component folder holds this webapp subfolder for its contents and an
     * app_cache.json file.
     */
    private static final String CONTENTS_SUBFOLDER = "webapp";
    private static final String APP_CACHE_FILENAME = "app_cache.json";

    /**
     * Thumbnails share the icons folder with full icons and are told apart by this suffix: app
     * "mail" gives mail.png and mail_thumb.png.
     */
    private static final String ICON_THUMBNAIL_SUFFIX = "_thumb";

    // Functions

    // Root Folder
    public File getBaseFolder() { return selectFile(BASE_FOLDER); }

    // Download Folders
    public File getDownloadFolder() { return selectFile(DOWNLOAD_FOLDER); }
    public File getNotificationFolder() { return selectFile(NOTIFICATIONS_FOLDER); }

    // Application Folders
    public File getApplicationsFolder() { return selectFile(APPLICATIONS_FOLDER); }
    public File getAppListFolder() { return selectFile(APP_LIST_FOLDER); }
    public File getComponentsListFolder() { return selectFile(COMPONENTS_LIST_FOLDER); }

    // Icon cache folder
    public File getIconCacheFolder() { return selectFile(ICONS_FOLDER); }


    // Application list cache file
    public File getAppsCacheFile() { return selectFile(APPS_CACHE_FILE); }
    public File getComponentsCacheFile() { return selectFile(COMPONENTS_CACHE_FILE); }
    public File getNotificationsCacheFile() { return selectFile(NOTIFICATIONS_CACHE_FILE); }

    // App specific cache file
    public File getAppCacheFile(String appName) { return new File(getAppCacheFilePath(appName)); }
    
    
    // Data Files
    public File getDataFilesFolder() { return selectFile(DATA_FILES_FOLDER); }

    /**
     * Returns true only when the folder existed and no longer exists after deletion; a null name
     * or an already missing folder gives false.
     */
    public boolean removeAppDataFolder(String appName) {
        boolean removed = false;
        if (appName != null) {
            File app_data_folder = getAppDataFolder(appName);
            if (app_data_folder != null && app_data_folder.exists()) {
                deleteFileOrFolder(app_data_folder);
                removed = !app_data_folder.exists();
            }
        }
        return removed;
    }
    /**
     * Returns true when the folder was missing before the call and mkdirs was invoked; mkdirs also
     * makes appworks/app_data if that is absent. A null name or an existing folder gives false.
     */
    public boolean createAppDataFolder(String appName) {
        boolean created = false;
        if (appName != null) {
            File app_data_folder = getAppDataFolder(appName);
            if (app_data_folder != null && !app_data_folder.exists()) {
                app_data_folder.mkdirs();
                created = true;
            }
        }
        return created;
    }
    
    public File getAppDataFolder(String appName) { return new File(getAppDataFolderPath(appName)); }
    /**
     * encodeAppName returns its input, so the data folder uses the raw name: "mail" resolves to
     * <filesDir>/appworks/app_data/mail.
     */
    public String getAppDataFolderPath(String appName) { return getAppDataFolderPathEncoded(encodeAppName(appName));}
    private String getAppDataFolderPathEncoded(String appName) {
        return TextUtils.join("/", new String[]{
            AWContainerApp.Application.getFilesDir().toString(),
            DATA_FILES_FOLDER,
            checkAppName(appName)
        });
    }

    /**
     * Joins the data folder path and the file name with '/': ("mail", "notes.txt") gives
     * <filesDir>/appworks/app_data/mail/notes.txt.
     */
    public String getAppDataFilePath(String appName, String appDataFileName ) {
        return TextUtils.join("/", new String[]{
            getAppDataFolderPath(appName),
            appDataFileName
        });
    }
    public File getAppDataFile(String appName, String appDataFileName ) {
        return new File(getAppDataFilePath(appName, appDataFileName));
    }

    /**
     * Example: "mail" gives <filesDir>/appworks/applications/apps/mail/app_cache.json; components
     * use the same file name under the components folder.
     */
    public String getAppCacheFilePath(String appName) {
        return TextUtils.join("/", new String[]{
            AWContainerApp.Application.getFilesDir().toString(),
            APP_LIST_FOLDER,
            checkAppName(appName),
            APP_CACHE_FILENAME
        });
    }

    public String getAppCacheFileContents(String appName) { return getTextFileContents(getAppCacheFile(appName)); }

    public File getComponentCacheFile(String appName) { return new File(getComponentCacheFilePath(appName)); }

    public String getComponentCacheFilePath(String appName) {
        return TextUtils.join("/", new String[]{
            AWContainerApp.Application.getFilesDir().toString(),
            COMPONENTS_LIST_FOLDER,
            checkAppName(appName),
            APP_CACHE_FILENAME
        });
    }

    public String getComponentCacheFileContents(String appName) { return getTextFileContents(getComponentCacheFile(appName)); }

    public String getNotificationsFileContents() { return getTextFileContents(getNotificationsCacheFile()); }

    /**
     * The app must have an entry in AWContainerApp.mAppsListData, since the model is used without
     * a null check. Its app folder must already exist, because FileOutputStream creates the file
     * but not its parent; createFoldersForApp makes that folder. The file is overwritten with the
     * model's JSON in UTF-8.
     */
    public void saveAppCacheFile(String appName) throws IOException {
        AppDataModel appData = AWContainerApp.mAppsListData.get(appName);
        JSONObject appJson = new JSONObject();
        appData.toJSONObject(appJson);

        String fileName = getAppCacheFilePath(appName);

        try (FileOutputStream fos = new FileOutputStream(fileName)) {
            fos.write(appJson.toString().getBytes(StandardCharsets.UTF_8));
            fos.flush();
        }
    }

    /**
     * Writes a JSON array piece by piece in the key order of mNotificationsData, so the whole
     * array string is never built in memory. Two notifications give "[{...},{...}]", and an empty
     * map gives "[]".
     */
    public void saveNotificationsCacheFile() throws IOException {
        String fileName = TextUtils.join("/", new String[]{
            AWContainerApp.Application.getFilesDir().toString(),
            NOTIFICATIONS_CACHE_FILE
        });

        try (FileOutputStream fos = new FileOutputStream(fileName)) {
            Set<Long> notificationsOrder = AWContainerApp.mNotificationsData.keySet();
            // first suppresses the comma before the first element, so separators go only between
            // objects.
            boolean first = true;

            // Write the open bracket character
            fos.write("[".getBytes(StandardCharsets.UTF_8));

            for (long notificationId : notificationsOrder) {
                if (!first) {
                    fos.write(",".getBytes(StandardCharsets.UTF_8));
                } else {
                    first = false;
                }

                NotificationDataModel nm = AWContainerApp.mNotificationsData.get(notificationId);
                JSONObject nmJson = new JSONObject();
                nm.toJSONObject(nmJson);

                fos.write(nmJson.toString().getBytes(StandardCharsets.UTF_8));
            }

            // Write the closing bracket character
            fos.write("]".getBytes(StandardCharsets.UTF_8));
            fos.flush();
        }
    }

    // AppFolder
    public File getAppFolder(String appName) { return selectFile(APP_LIST_FOLDER +"/"+checkAppName(appName)); }
    /**
     * checkAppName throws IllegalArgumentException before any path is built, so a name like ".."
     * cannot resolve to a folder outside the list folder.
     */
    public File getComponentFolder(String appName) { return selectFile(COMPONENTS_LIST_FOLDER +"/"+checkAppName(appName)); }
    public String getAppContentsFolderPath(String appName) {
        return TextUtils.join("/", new String[]{
            AWContainerApp.Application.getFilesDir().toString(),
            APP_LIST_FOLDER,
            checkAppName(appName),
            CONTENTS_SUBFOLDER
        });
    }
    public String getComponentContentsFolderPath(String appName) {
        return TextUtils.join("/", new String[]{
            AWContainerApp.Application.getFilesDir().toString(),
            COMPONENTS_LIST_FOLDER,
            checkAppName(appName),
            CONTENTS_SUBFOLDER
        });
    }
    public File getAppContentsFolder(String appName) { return new File(getAppContentsFolderPath(appName)); }
    public File getComponentContentsFolder(String appName) { return new File(getComponentContentsFolderPath(appName)); }

    public void createFoldersForApp(String appName) { createFoldersForApp(appName, "app"); }
    /**
     * Any type other than "app" (compared case-insensitively) selects the components tree. The
     * app_data folder is created for both types under the same name, so an app and a component
     * with one name share it.
     */
    public void createFoldersForApp(String appName, String type) {
        File appFolder;
        if (type.equalsIgnoreCase("app")) {
            appFolder = getAppFolder(appName);
        } else {
            appFolder = getComponentFolder(appName);
        }

        if (!appFolder.exists()) {
            // mkdirs also creates the apps or components parent folder if it is missing.
            appFolder.mkdirs();
        }

        File appFolderContents;
        if (type.equalsIgnoreCase("app")) {
            appFolderContents = getAppContentsFolder(appName);
        } else {
            appFolderContents = getComponentContentsFolder(appName);
        }

        // mkdir is enough here because the parent folder was made just above and webapp is its
        // direct child.
        if (!appFolderContents.exists()) {
            appFolderContents.mkdir();
        }
        createAppDataFolder(appName);
    }

    // Download App File
    public String getAppDownloadPath(String appName)
    {
        // Example: "mail" gives <filesDir>/appworks/downloads/mail.zip, the same file
        // getAppDownloadFile returns.
        return TextUtils.join("/", new String[]{
            AWContainerApp.Application.getFilesDir().toString(),
            DOWNLOAD_FOLDER,
            checkAppName(appName) + ".zip"
        });
    }

    public String getAppFolderPath(String appName)
    {
        return TextUtils.join("/", new String[]{
            AWContainerApp.Application.getFilesDir().toString(),
            APP_LIST_FOLDER,
            checkAppName(appName)
        });
    }

    public String getComponentFolderPath(String appName)
    {
        return TextUtils.join("/", new String[]{
            AWContainerApp.Application.getFilesDir().toString(),
            COMPONENTS_LIST_FOLDER,
            checkAppName(appName)
        });
    }

    public String getAppsCacheFileContents() { return getTextFileContents(getAppsCacheFile()); }
    public String getComponentsCacheFileContents() { return getTextFileContents(getComponentsCacheFile()); }

    /**
     * Returns the whole file as a UTF-8 string, or null when it cannot be opened or read. A
     * missing file makes the FileInputStream constructor throw FileNotFoundException, which the
     * catch turns into null, so the exists check inside the block is reached only for files that
     * opened.
     */
    private String getTextFileContents(File f)
    {
        String contents = null;
        try (InputStreamReader reader = new InputStreamReader(
            new FileInputStream(f), StandardCharsets.UTF_8)) {
            // If the file is there, read the file
            if (f.exists()) {
                StringBuilder stringBuilder = new StringBuilder();
                char[] buf = new char[READ_BUF_SIZE];
                int length;
                // read returns -1 at end of stream, which ends the loop; each chunk is appended by
                // its actual length, so a short last read adds no leftover chars from an earlier
                // chunk.
                while((length = reader.read(buf)) >= 0)
                {
                    stringBuilder.append(buf,  0, length);
                }
                contents = stringBuilder.toString();
            }
        }
        catch (IOException e)
        {
            DebugLog.d(TAG, "Could not read app list cache", e);
        }
        return contents;
    }

    // AppIcon
    public boolean hasAppIconFile(String appName) { return getAppIconFile(appName).exists(); }
    public File getAppIconFile(String appName) { return selectFile(ICONS_FOLDER + "/" + checkAppName(appName) + ".png"); }

    public File getAppDownloadFile(String appName)
    {
        return selectFile(DOWNLOAD_FOLDER + '/' + checkAppName(appName) + ".zip");
    }

    /**
     * The URL is the server, the app name and icon.png joined by '/', so server S and app "mail"
     * request S/mail/icon.png, which is saved to appworks/icons/mail.png. HttpDownloadTask runs
     * the download, and the callback, if given, receives the outcome.
     */
    public void downloadAppIcon(String appName, final FileOpCallback callback) {

        String[] path = {
            new ServerController().getServer(),
            appName,
            "icon.png"
        };

        // Built from the same pieces as getAppIconFile, so the file handed to the callback is the
        // one the download wrote to.
        String[] filepath = {
            AWContainerApp.Application.getFilesDir().toString(),
            ICONS_FOLDER,
            checkAppName(appName) + ".png"
        };

        String url = TextUtils.join("/", path);
        File iconFile = new File(TextUtils.join("/", filepath));

        JSONObject headers = new JSONObject();
        try {
            headers.put("Content-Type", "image/PNG");
        } catch (JSONException e) {
            Log.d(TAG, e.getLocalizedMessage());
        }
        // The session controller adds its standard headers to the same JSON object before it is
        // handed to the download task.
        AWContainerApp.mSessionController.addStandardHeaders(headers);

        HttpDownloadTask downloadTask = new HttpDownloadTask(url, iconFile, headers);
        downloadTask.setCompleteCallback(new HttpDownloadTask.HttpDownloadCompleteCallback() {
            @Override
            public void onComplete(HttpDownloadTask.HttpDownloadResult result) {
                // With a null callback the download still runs, and its result is dropped.
                if (callback != null) {
                    FileOpResult foResult = new FileOpResult();
                    foResult.success = result.success;
                    foResult.errorString = result.errorString;
                    foResult.file = getAppIconFile(appName);
                    callback.onComplete(foResult);
                }
            }
        });
        downloadTask.executeTask();
    }

    // App Icon Thumbnail preview
    public boolean hasAppIconThumbnail(String appName) { return getAppIconThumbnail(appName).exists(); }
    public File getAppIconThumbnail(String appName) { return selectFile(ICONS_FOLDER + "/" + checkAppName(appName) + ICON_THUMBNAIL_SUFFIX + ".png"); }

    /**
     * A null bitmap or name returns without writing or throwing. Any failure, including compress
     * returning false, deletes the partial file and rethrows as IOException, wrapping other
     * exception types, so no half-written thumbnail is left for hasAppIconThumbnail to find.
     */
    public void createAppIconThumbnail(Bitmap bmp, String appName) throws IOException
    {
        if (bmp == null || appName == null)
        {
            return;
        }
        File destFile = getAppIconThumbnail(appName);
        try (FileOutputStream outStream = new FileOutputStream(destFile)) {
            if (!bmp.compress(Bitmap.CompressFormat.PNG, 100, outStream)) {
                throw new IOException("Could not write thumbnail for " + appName);
            }
            outStream.flush();
        }
        catch (Exception e)
        {
            DebugLog.d(TAG, "createAppIconThumbnail", e);
            destFile.delete();
            throw (e instanceof IOException) ? (IOException) e : new IOException(e);
        }
    }

    // Recursive file and folder deletion
    public void deleteFileOrFolder(File folder)
    {
        // Children go first because File.delete fails on a non-empty directory. A path that does
        // not exist is neither a directory nor deletable, so the call does nothing for it.
        if (folder.isDirectory())
        {
            File[] subFile = folder.listFiles();
            for (File file : subFile) {
                deleteFileOrFolder(file);
            }
        }
        folder.delete();
    }

    // Recursively delete application files
    public void removeApplicationFolders(String appName ) {
        removeApplicationFolders(appName, "app");
    }

    /**
     * Type works as in createFoldersForApp: "app" selects the apps tree and anything else selects
     * components. The app_data folder for the name is removed in both cases.
     */
    public void removeApplicationFolders(String appName, String type) {
        File applicationFolder;
        if (type.equalsIgnoreCase("app")) {
            applicationFolder = getAppFolder(appName);
        } else {
            applicationFolder = getComponentFolder(appName);
        }

        deleteFileOrFolder(applicationFolder);
        removeAppDataFolder(appName);
    }

    // Rebuild complete cache file
    public void refreshApplicationsCacheFile() throws IOException {
        // Rebuilds the apps cache from the folder names under the apps folder, including only
        // names that also have a model in mAppsListData; folders without one are skipped. list()
        // returns null when the folder is missing, which leaves the array empty and writes "[]".
        JSONArray appsArray = new JSONArray();
        // Get all apps for cache file
        File appFolder = getAppListFolder();
        if (appFolder.list() != null) {
            for (String appName : appFolder.list()) {
                AppDataModel adm = AWContainerApp.mAppsListData.get(appName);
                if (adm != null) {
                    JSONObject appJSON = new JSONObject();
                    adm.toJSONObject(appJSON);
                    appsArray.put(appJSON);
                }
            }
        }

        File cacheFile = getAppsCacheFile();
        try (FileOutputStream fos = new FileOutputStream(cacheFile)) {
            fos.write(appsArray.toString().getBytes(StandardCharsets.UTF_8));
            fos.flush();
        } catch (Exception e) {
            // The exception is logged and rethrown, so callers still see write failures.
            DebugLog.d(TAG, "Rebuilding apps cache.", e);
            throw e;
        }
    }


    /**
     * Unlike the apps cache, this one is built from each component's app_cache.json on disk. A
     * component folder with no readable cache file throws NullPointerException, and invalid JSON
     * throws JSONException, both before the combined file is written; write errors, by contrast,
     * are only logged.
     */
    public void refreshComponentsCacheFile() throws JSONException {
        JSONArray componentsArray = new JSONArray();
        // Get all components for cache file
        File componentFolder = getComponentsListFolder();
        if (componentFolder.list() != null) {
            for (String appName : componentFolder.list()) {
                String cache = getComponentCacheFileContents(appName);
                if (cache != null) {
                    JSONObject adm = new JSONObject(cache);
                    componentsArray.put(adm);
                } else {
                    throw new NullPointerException("Empty component cache file for "+appName);
                }
            }
        }

        File cacheFile = getComponentsCacheFile();
        try (FileOutputStream fos = new FileOutputStream(cacheFile)) {
            fos.write(componentsArray.toString().getBytes(StandardCharsets.UTF_8));
            fos.flush();
        } catch (IOException e) {
            DebugLog.d(TAG, "Rebuilding components cache.", e);
        }
    }

    // Resolves a path relative to the application's files directory
    private File selectFile(String filePath)
    {
        // Example: "appworks/icons" resolves to <filesDir>/appworks/icons; the File object is made
        // whether or not that path exists.
        return new File(AWContainerApp.Application.getFilesDir() + "/" + filePath);
    }

    // console logging routines for debugging
    public void listToConsole(File f, boolean showRecursive)
    {
        // Logs a directory's files, with sizes in bytes, before its subfolders, and wraps each
        // directory in Start and End lines; with showRecursive false, subfolders are only named.
        if (f.isDirectory())
        {
            DebugLog.d(TAG, ">>Start>> " + f.getPath());
            ArrayList<String> ff = new ArrayList<String>();

            // Print out list of files first.. then folders
            File[] subFile = f.listFiles();
            for (File file : subFile)
            {
                if (file.isDirectory())
                {
                    ff.add(file.getPath());
                }
                else
                {
                    DebugLog.d(TAG, "(F) " +file.getName()+" : " + file.length());
                }
            }

            for (int i = 0; i < ff.size(); i++)
            {
                File f1 = new File(ff.get(i));
                if (showRecursive)
                {
                    listToConsole(f1, true);
                }
                else
                {
                    DebugLog.d(TAG, "(D) " +f1.getName());
                }
            }
            DebugLog.d(TAG, "<<End<< " + f.getPath());
        }
        else
        {
            DebugLog.d(TAG, "(F) " +f.getName()+" : " + f.length());
        }
    }

    // List base and subfolders of application base
    public void listBaseToConsole()
    {
        // Same layout as listToConsole for the base folder, but top-level files are logged without
        // sizes, and every subfolder is listed recursively.
        File f = getBaseFolder();
        DebugLog.d(TAG, ">>Start>> " + f.getPath());
        ArrayList<String> ff = new ArrayList<String>();

        // Print out list of files first.. then folders
        File[] subFile = f.listFiles();
        for (File file : subFile)
        {
            if (file.isDirectory())
            {
                ff.add(file.getPath());
            }
            else
            {
                DebugLog.d(TAG, "(F) " +file.getName());
            }
        }

        for (int i = 0; i < ff.size(); i++)
        {
            File f1 = new File(ff.get(i));
            listToConsole(f1, true);
        }
        DebugLog.d(TAG, "<<End<< " + f.getPath());
    }

    // Note on Document Provider Root
    // The current implementation of this is based around the /appworks/app_data folder
    public static String getDocProviderRoot() {
        // Returns the path relative to getFilesDir(), not an absolute path.
        return DATA_FILES_FOLDER;
    }


    // Returns the app name unchanged
    private String encodeAppName(String appName) {
        return appName;
    }

    // Ensures an app name is a single path segment within its parent folder
    private static String checkAppName(String appName) {
        // Rejects empty names, names containing '/', '\' or NUL, and "." or "..", so a non-null
        // result is always one entry inside its parent folder: "mail" passes, while "a/b" or ".."
        // throws IllegalArgumentException. null is returned unchanged, so callers that accept null
        // check for it themselves, as removeAppDataFolder does.
        if (appName != null && (appName.isEmpty() || appName.contains("/") || appName.contains("\\")
                || appName.contains("\0") || appName.equals(".") || appName.equals(".."))) {
            throw new IllegalArgumentException("Invalid app name: " + appName);
        }
        return appName;
    }
}
