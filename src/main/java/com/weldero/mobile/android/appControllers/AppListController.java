/*
 * Keeps the device's cached app and component lists and merges them with the app list fetched from
 * the server into the shared lists held on AWContainerApp. loadAppCacheList reads the apps cache
 * file and then the components cache file in chained background tasks, filling mCacheList and
 * mComponentCacheList. requestGatewayAppList then fetches the server list and uses those caches to
 * mark each entry installable, installed or updatable. When offline, or when the response has no
 * body, it copies the caches straight over instead. Install, remove and favourite events update
 * the shared entries, the bound LibraryViewController and the cache files. Completion is reported
 * through the single AppListLoadCallback held at a time, which each load call replaces.
 */
package com.weldero.mobile.android.appControllers;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HttpRequestResult;
import com.weldero.mobile.android.HttpRequestTask;
import com.weldero.mobile.android.helpers.AppCompareHelper;
import com.weldero.mobile.android.models.AppDataModel;
import com.weldero.mobile.android.models.AppListDataModel;
import com.weldero.mobile.android.viewControllers.LibraryViewController;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppListController {
    private static final String TAG = AppListController.class.getSimpleName();
    /**
     * Single shared instance; volatile so the double-checked lock in getInstance publishes a fully
     * built object to other threads.
     */
    private static volatile AppListController mInstance = null;

    private LibraryViewController mVC;
    /**
     * Apps read from the apps cache file, keyed by name. It is the source of installed state when
     * the server list arrives, and install, remove and favourite events edit it.
     */
    private AppListDataModel mCacheList;
    /**
     * Components read from the components cache file, keyed by name; only the component cache load
     * and reset change it.
     */
    private AppListDataModel mComponentCacheList;
    /**
     * Set true whenever a cache file, a server response or the offline fallback has been
     * processed, including after a failed parse. It marks that a load attempt finished, not that
     * data exists.
     */
    private boolean listLoaded;
    private HttpRequestTask mAppListReq;
    /**
     * Non-null while a full cache-file refresh runs; updateMasterCacheFile uses it to start at
     * most one at a time.
     */
    private AppsCacheUpdater mAppsCacheUpdater;
    private AppListLoadCallback mCallback;
    private ServerController mServerController = new ServerController();


    private AppListController() {
        reset();
    } // ensuring singleton via getInstance()

    /**
     * The lock is taken only while no instance exists, and the second null check stops two threads
     * that both passed the first check from creating two controllers.
     */
    public static AppListController getInstance() {
        if (mInstance == null) {
            synchronized (AppListController.class) {
                if (mInstance == null) {
                    mInstance = new AppListController();
                }
            }
        }
        return mInstance;
    }

    // Convenience Accessors
    private SessionController sessionController() {
        return AWContainerApp.mSessionController;
    }

    private AppListDataModel appsListData() {
        return AWContainerApp.mAppsListData;
    }

    private AppListDataModel componentsListData() {
        return AWContainerApp.mComponentsListData;
    }

    private LauncherController launcher() {
        return AWContainerApp.mLauncher;
    }

    private PrefsController prefsController() {
        return AWContainerApp.mPrefsController;
    }

    /**
     * Drops the callback, view, request and updater references and replaces both cache lists with
     * new empty ones, so listLoaded stays false until the next load finishes. The shared lists on
     * AWContainerApp are left as they are.
     */
    public void reset() {
        mCallback = null;
        listLoaded = false;
        mAppListReq = null;
        mAppsCacheUpdater = null;
        mCacheList = new AppListDataModel();
        mComponentCacheList = new AppListDataModel();
        mVC = null;
    }

    // Callback for application to handle events from this Controller
    public interface AppListLoadCallback {
        void onLoaded();

        void onError();
    }

    public void setCallback(AppListLoadCallback callback) {
        mCallback = callback;
    }

    // Methods for Library Home VC to bind itself to this controller
    public void bindToViewController(LibraryViewController vc) {
        mVC = vc;
    }

    /**
     * Unbinds only when the given view is the one bound, so a view released after another has
     * bound does not clear the newer binding.
     */
    public void releaseViewController(LibraryViewController vc) {
        if (mVC != null && mVC.equals(vc)) {
            mVC = null;
        }
    }

    public boolean isListLoaded() {
        return listLoaded;
    }

    // Loads the cached app and component lists in the background
    public void loadAppCacheList(AppListLoadCallback callback) {
        // Starts the two-step cache read; the callback's onLoaded fires only after the components
        // cache has also been processed.
        mCallback = callback;
        new CacheLoader().executeTask();
    }

    private class CacheLoader extends AsyncTask<String, Void, String> {

        public void executeTask(String... params) {
            // THREAD_POOL_EXECUTOR is used instead of the default serial executor so these tasks
            // do not queue behind other background work.
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        }

        @Override
        protected String doInBackground(String... params) {
            String res = null;
            FileManager fileManager = FileManager.getInstance();
            res = fileManager.getAppsCacheFileContents();
            return res;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread after the file read; the component cache is read only once
            // the app cache is in place, which keeps the two loads in order.
            processCacheFileContents(result);
            new ComponentCacheLoader().executeTask();
        }
    }

    private class ComponentCacheLoader extends AsyncTask<String, Void, String> {

        public void executeTask(String... params) {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        }

        @Override
        protected String doInBackground(String... params) {
            String res = null;
            FileManager fileManager = FileManager.getInstance();
            res = fileManager.getComponentsCacheFileContents();
            return res;
        }

        @Override
        protected void onPostExecute(String result) {
            processComponentCacheFileContents(result);
        }
    }

    private class AppsCacheUpdater extends AsyncTask<String, Void, Boolean> {

        public void executeTask(String... params) {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Rewrites both cache files; any exception is logged and yields false, which
            // onPostExecute ignores.
            boolean result = Boolean.FALSE;
            try {
                FileManager fileManager = FileManager.getInstance();
                fileManager.refreshApplicationsCacheFile();
                fileManager.refreshComponentsCacheFile();
                result = Boolean.TRUE;
            } catch (Exception e) {
                DebugLog.d(TAG, "Refreshing apps cache", e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Clearing the guard lets the next updateMasterCacheFile start a new refresh; requests
            // made while this one ran were not queued.
            mAppsCacheUpdater = null;
        }
    }

    private class SingleAppCacheUpdater extends AsyncTask<String, Void, Boolean> {

        public void executeTask(String... params) {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Writes the cache file for the single app named in params[0]. An IOException is
            // logged, and the master refresh still follows because onPostExecute runs whatever the
            // result.
            Boolean result = Boolean.FALSE;
            try {
                FileManager fileManager = FileManager.getInstance();
                fileManager.saveAppCacheFile(params[0]);
                result = Boolean.TRUE;
            } catch (IOException e) {
                DebugLog.d(TAG, "Updating app cache for " + params[0], e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            updateMasterCacheFile();
        }
    }

    /**
     * Rebuilds mCacheList from the apps cache JSON array, giving "installed" to entries with no
     * installStatus. It stores the names in the "installedApps" preference with a trailing
     * semicolon each, e.g. entries a and b give "a;b;". A null result leaves the list empty and
     * stores "".
     */
    private void processCacheFileContents(String result) {

        mCacheList.clear();

        StringBuilder sbIntalledApps = new StringBuilder();

        try {
            if (result != null) {
                JSONArray cacheFileRoot = new JSONArray(result);
                for (int i = 0; i < cacheFileRoot.length(); i++) {
                    JSONObject appListItem = cacheFileRoot.getJSONObject(i);
                    AppDataModel matchedApp = new AppDataModel(appListItem);
                    if (matchedApp.installStatus == null) {
                        matchedApp.installStatus = "installed";
                    }

                    mCacheList.put(matchedApp.name, matchedApp);
                    sbIntalledApps.append(matchedApp.name).append(";");
                }
            }
        } catch (JSONException e) {
            DebugLog.d(TAG, "Unable to process app list cache file", e);
        } finally {
            prefsController().setPrefString("installedApps", sbIntalledApps.toString());
            listLoaded = true;
            if (mVC != null) {
                mVC.refreshView();
            }
        }
    }

    /**
     * Rebuilds mComponentCacheList from the components cache JSON array; unlike apps, entries keep
     * whatever installStatus the cache holds.
     */
    private void processComponentCacheFileContents(String result) {

        mComponentCacheList.clear();

        try {
            if (result != null) {
                JSONArray cacheFileRoot = new JSONArray(result);
                for (int i = 0; i < cacheFileRoot.length(); i++) {
                    JSONObject appListItem = cacheFileRoot.getJSONObject(i);
                    AppDataModel matchedComponent = new AppDataModel(appListItem);
                    mComponentCacheList.put(matchedComponent.name, matchedComponent);
                }
            }
        } catch (JSONException e) {
            DebugLog.d(TAG, "Unable to process component list cache file", e);
        } finally {
            // This is the end of the cache-load chain, so onLoaded fires here even when the file
            // was missing or unreadable.
            listLoaded = true;
            if (mVC != null) {
                mVC.refreshView();
            }
            if (mCallback != null) {
                mCallback.onLoaded();
            }
        }
    }

    public void cancelPendingRequests() {
        if (mAppListReq != null) {
            mAppListReq.cancel(true);
            mAppListReq = null;
        }
    }

    /**
     * Offline sessions skip the network and publish the cached lists. Online, the URL is the
     * server value followed by "/v3/admin/apps?type=mobile&platform=ANDROID&runtime=" and the
     * client runtime. Any earlier request is cancelled first so only the latest response is
     * handled, and the session's token is sent with the GET.
     */
    public void requestGatewayAppList(AppListLoadCallback callback) {

        mCallback = callback;

        if (sessionController().isWorkingOffline()) {
            useInstalledAppList();
        } else {
            try {
                String server = mServerController.getServer();
                String path = "/v3/admin/apps";
                String platform = "ANDROID";
                String version = AWContainerApp.mClientData.runtime;
                String params = "?type=mobile&platform=" + platform + "&runtime=" + version;
                String[] urlParts = {server, path, params};
                String url = TextUtils.join("", urlParts);

                cancelPendingRequests();

                mAppListReq = new HttpRequestTask();
                mAppListReq.setCallback(new HttpRequestTask.HttpRequestCallback() {
                    @Override
                    public void OnComplete(HttpRequestResult result) {
                        handleAppListResponse(result);
                    }
                });

                mAppListReq.execute(url, "GET", "", "", sessionController().getOtagToken(), "");
            } catch (Exception e) {
                // An exception while building or starting the request is only logged; no callback
                // fires in that case.
                DebugLog.d(TAG, "Unable to load app list:", e);
            }
        }
    }

    /**
     * Replaces the shared app and component lists with the server's entries. An entry goes into
     * the app list if viewable and into the component list if it is a live component, possibly
     * both, each time with its install state taken from the matching cache. A response without a
     * body falls back to the cached lists.
     */
    public void handleAppListResponse(HttpRequestResult result) {
        boolean success = false;
        boolean usedCache = false;
        try {
            if (result.hasResponseBody()) {
                JSONArray appList = new JSONArray(result.getResponseBody());
                // clear current list
                appsListData().clear();
                componentsListData().clear();

                for (int i = 0; i < appList.length(); i++) {
                    JSONObject appListItem = appList.getJSONObject(i);
                    AppDataModel matchedApp = new AppDataModel(appListItem);

                    // setInstallParams overwrites "hidden" for every entry that is stored; only
                    // entries that are neither viewable nor live components keep it, and those are
                    // not added to either list.
                    matchedApp.installStatus = "hidden";

                    if (matchedApp.isViewable()) {
                        setInstallParams(matchedApp, mCacheList.get(matchedApp.name));
                        appsListData().put(matchedApp.name, matchedApp);
                    }

                    if (matchedApp.isLiveComponent()) {
                        // An entry that is both viewable and a live component is one object shared
                        // by both lists, so this second call decides the installStatus both lists
                        // show.
                        setInstallParams(matchedApp, mComponentCacheList.get(matchedApp.name));
                        componentsListData().put(matchedApp.name, matchedApp);
                    }
                }
                success = true;
            } else {
                // useInstalledAppList already initialises the launcher, fires onLoaded and
                // refreshes the view, so usedCache makes the finally block skip those steps.
                useInstalledAppList();
                usedCache = true;
            }
        } catch (Exception e) {
            // A parse failure can leave the shared lists cleared or partly filled; success stays
            // false, so the callback gets onError and the view is not refreshed.
            DebugLog.d(TAG, "No app list data received.", e);
        } finally {
            if (!usedCache) {
                launcher().initAppList();
            }

            listLoaded = true;
            if (mCallback != null && !usedCache) {
                if (success) {
                    mCallback.onLoaded();
                } else {
                    mCallback.onError();
                }
            }

            if (success && mVC != null) {
                mVC.refreshView(); // update view cells
            }
        }
    }

    /**
     * Copies every cached app and component into the shared lists and reports the load as
     * finished. The app list is cleared first; the component list is only added to.
     */
    public void useInstalledAppList() {
        appsListData().clear();
        for (String key : mCacheList.keySet()) {
            AppDataModel cachedApp = mCacheList.get(key);
            appsListData().put(key, cachedApp);
        }

        for (String key : mComponentCacheList.keySet()) {
            AppDataModel cachedComponent = mComponentCacheList.get(key);
            componentsListData().put(key, cachedComponent);
        }

        launcher().initAppList();

        listLoaded = true;
        if (mCallback != null) {
            mCallback.onLoaded();
        }

        if (mVC != null) {
            mVC.refreshView(); // update view cells
        }
    }

    /**
     * Chooses the install state from the cached entry. No cached entry gives "installable". A
     * cached entry gives "installed", or "updatable" when AppCompareHelper reports the server
     * version as newer.
     */
    private void setInstallParams(AppDataModel newApp, AppDataModel cachedApp) {

        String installStatus = "installable";

        if (cachedApp != null) {
            installStatus = "installed";

            if (AppCompareHelper.isNewerVersion(newApp.version, cachedApp.version)) {
                installStatus = "updatable";
            }
            // The favourite flag and list position carry over from the cache only for viewable
            // entries, so the user's choices survive a refresh.
            if (newApp.isViewable()) {
                newApp.isFavourite = cachedApp.isFavourite;
                newApp.listOrder = cachedApp.listOrder;
            }
        }

        newApp.installStatus = installStatus;
    }

    public void appInstalled(String appName, String type) {
        // The list is the app list when type is "app" in any case, and the component list
        // otherwise; the named entry must already be in it.
        AppListDataModel list = (type.equalsIgnoreCase("app")) ? appsListData() : componentsListData();

        AppDataModel app = list.get(appName);
        app.installStatus = "installed";

        // Only apps enter mCacheList here; afterwards the cache files are rewritten in the
        // background.
        if (type.equalsIgnoreCase("app")) {
            mCacheList.put(appName, app);
        }

        if (mVC != null) {
            mVC.configureItemView(appName);
        }

        updateMasterCacheFile();
    }

    public void appInstallProgress(String appName, int progress) {
        if (mVC != null) {
            mVC.updateInstallProgress(appName, progress);
        }
    }

    public void appRemoved(String appName) {
        // The entry must exist in the app list. It is removed from mCacheList before
        // updateAppCacheFile, which only refreshes names still in that cache, so the removed app
        // is not put back.
        AppDataModel app = appsListData().get(appName);
        app.installStatus = "installable";

        mCacheList.remove(appName);

        updateAppCacheFile(appName);

        if (mVC != null) {
            mVC.configureItemView(appName);
        }
    }

    public void appFavoured(String appName) {
        // Marks the app as a favourite, adds it to the launcher and saves its cache file;
        // appDisfavoured reverses each step.
        AppDataModel app = appsListData().get(appName);

        app.isFavourite = true;
        launcher().addApp(appName);

        updateAppCacheFile(appName);

        if (mVC != null) {
            mVC.configureItemView(appName);
        }
    }

    public void appDisfavoured(String appName) {
        AppDataModel app = appsListData().get(appName);

        app.isFavourite = false;

        launcher().removeApp(appName);
        updateAppCacheFile(appName);

        if (mVC != null) {
            mVC.configureItemView(appName);
        }
    }

    public void appReset(String appName) {
        appReset(appName, "app");

    }

    public void appReset(String appName, String type) {
        // Only refreshes the item view, and only for type "app"; other types do nothing.
        if (type.equalsIgnoreCase("app")) {
            if (mVC != null) {
                mVC.configureItemView(appName);
            }
        }

    }

    /**
     * Points mCacheList at the current shared entry, but only for names already cached, then
     * writes that app's cache file and refreshes the master files in the background.
     */
    public void updateAppCacheFile(String appName) {

        SingleAppCacheUpdater appCacheUpdater = new SingleAppCacheUpdater();

        AppDataModel app = appsListData().get(appName);
        if (app != null && mCacheList.containsKey(appName)) {
            mCacheList.put(appName, app);
        }

        appCacheUpdater.executeTask(appName);
    }

    private void updateMasterCacheFile() {
        // A call made while a refresh runs is dropped, not queued.
        if (mAppsCacheUpdater == null) {
            mAppsCacheUpdater = new AppsCacheUpdater();
            mAppsCacheUpdater.executeTask();
        }
    }

    /**
     * Counts favourites in the shared app list; e.g. three entries with two favourites give 2.
     */
    public int favouriteAppsCount() {
        int count = 0;
        for (String appName : appsListData().keySet()) {
            if (appsListData().get(appName).isFavourite) {
                count++;
            }
        }
        return count;
    }

    /**
     * Rebuilds the "installedApps" preference from the shared list rather than from the cache.
     * Only entries whose status is exactly "installed" are listed, so "updatable" apps are left
     * out.
     */
    public void buildInstalledAppList() {
        StringBuilder sbInstalled = new StringBuilder();
        for (String appName : AWContainerApp.mAppsListData.keySet()) {
            if ("installed".equals(AWContainerApp.mAppsListData.get(appName).installStatus)) {
                sbInstalled.append(appName + ";");
            }
        }

        AWContainerApp.mPrefsController.setPrefString("installedApps", sbInstalled.toString());
    }

    public AppListDataModel getCacheList() {
        return mCacheList;
    }
}
