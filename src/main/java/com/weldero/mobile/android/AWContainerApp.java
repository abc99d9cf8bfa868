/*
 * Acts as the process-wide Application object and holds the app's shared state in static fields:
 * data models, controller singletons, a cookie map and the build configuration. onCreate fills
 * these in a fixed order, because later steps read values set by earlier ones. A lifecycle handler
 * counts activity resumes and pauses to decide whether the app is in the foreground, and switches
 * a network receiver on or off to match. Other code uses the static helpers for wipe resets, push
 * tokens, web view cookies, the choice of start activity and installed-app lookups.
 */
package com.weldero.mobile.android;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncResult;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.CookieManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.weldero.mobile.android.activities.LibraryActivity;
import com.weldero.mobile.android.activities.NotificationsActivity;
import com.weldero.mobile.android.activities.SingleAppStartActivity;
import com.weldero.mobile.android.appControllers.AppListController;
import com.weldero.mobile.android.appControllers.ComponentManager;
import com.weldero.mobile.android.appControllers.FileManager;
import com.weldero.mobile.android.appControllers.LauncherController;
import com.weldero.mobile.android.appControllers.LocationController;
import com.weldero.mobile.android.appControllers.MDMPolicyController;
import com.weldero.mobile.android.appControllers.NotificationsController;
import com.weldero.mobile.android.appControllers.PrefsController;
import com.weldero.mobile.android.appControllers.ServerController;
import com.weldero.mobile.android.appControllers.SessionController;
import com.weldero.mobile.android.appControllers.StartPageController;
import com.weldero.mobile.android.helpers.DefaultSettingsHelper;
import com.weldero.mobile.android.models.AppListDataModel;
import com.weldero.mobile.android.models.ClientDataModel;
import com.weldero.mobile.android.models.DeviceDataModel;
import com.weldero.mobile.android.models.DocumentPageModel;
import com.weldero.mobile.android.models.MdmPolicyDataModel;
import com.weldero.mobile.android.models.NotificationDataModel;
import com.weldero.mobile.android.models.NotificationsListDataModel;
import com.weldero.mobile.android.models.OtdsLoginUrlModel;
import com.weldero.mobile.android.models.UserDataModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AWContainerApp extends Application
{
    private static final String TAG = AWContainerApp.class.getSimpleName();

    /**
     * Set only in onCreate, so it is null until the framework has created the application.
     */
    public static AWContainerApp Application;

    public static UserDataModel mUserData;
    public static DeviceDataModel mDeviceData;
    public static ClientDataModel mClientData;
    public static AppListDataModel mAppsListData;
    public static AppListDataModel mComponentsListData;
    public static NotificationsListDataModel mNotificationsData;
    public static OtdsLoginUrlModel mOtdsLoginUrlData;
    public static MdmPolicyDataModel mMdmPolicyDataModel;
    /**
     * Cookies are kept by name, so saving the same name again replaces the old value;
     * updateWebViewCookies copies this map into the web view.
     */
    public static final HashMap<String, String> mCookieMap = new HashMap<>();
    /**
     * Built when the class loads, but holds no resource-based settings until onCreate calls init.
     */
    public final static AppConfig appConfig = new AppConfig();
    public static ArrayList<DocumentPageModel> mDocumentPageModels;

    public static LauncherController mLauncher;
    public static NotificationsController mNotificationsController;
    public static PrefsController mPrefsController;
    public static SessionController mSessionController;
    public static LocationController mLocationController;
    public static AppListController mAppListController;
    public static FileManager mFileManager;
    public static ComponentManager mComponentManager;
    public static MDMPolicyController mMdmPolicyController;

    /**
     * Kept so isInForeground can ask the same counters that the lifecycle callbacks update.
     */
    private LifeCycleHandler mLifeCycle;
    public static NetworkStatusReceiver mNetworkStatusReceiver;
    private BroadcastReceiver mLocalReceiver;

    @Override
    public void onCreate()
    {
        super.onCreate();

        Application = this;

        /************************
         * Initialize controllers
         **************************/

        mPrefsController = PrefsController.getInstance();
        // Preferences must be ready before the managed restrictions are written into them and
        // before configureApplicationBuild may clear them.
        mPrefsController.init(this);

        /***
         Check for managed configurations
         */
        AppRestrictions appRestrictions = new AppRestrictions();
        appRestrictions.consumeRestrictions(getApplicationContext(),mPrefsController);

        mSessionController = SessionController.getInstance();
        mAppListController = AppListController.getInstance();
        mLocationController = LocationController.getInstance();

        // The configuration has to be loaded before configureApplicationBuild and DebugLog read
        // custom-build, gateway and debug settings from it.
        appConfig.init(getApplicationContext(), getResources());
        appConfig.setApplicationId(getResources().getString(R.string.general_build_properties_application_id));

        mFileManager = FileManager.getInstance();

        // Needs mFileManager and mSessionController to be assigned already, since it may reset the
        // file system and set the username.
        configureApplicationBuild();
        resetModels(false);

        mLauncher = LauncherController.getInstance();

        /**
         GCM controller
         */
        mNotificationsController = NotificationsController.getInstance();

        mComponentManager = ComponentManager.getInstance();

        mMdmPolicyController = MDMPolicyController.getInstance();
        mMdmPolicyController.init();

        /**
         Register Application Lifecycle of client (Background/Foreground) state.
         */
        mLifeCycle = new LifeCycleHandler();
        registerActivityLifecycleCallbacks(mLifeCycle);

        registerBroadcastReceivers();

        DebugLog.enableDebug(getApplicationContext(), appConfig);

        GooglePlayStoreSecurity googlePlayStoreSecurity = new GooglePlayStoreSecurity(AWContainerApp.this, true);
        // Runs one sync pass right away at startup; the only argument passed is a new SyncResult.
        googlePlayStoreSecurity.onPerformSync(null, null, null, null, new SyncResult());
    }

    /**
     * For a custom build, applies the configured default gateway and user.
     * If the current gateway does not match the default, preferences and the
     * file system are reset and the GCM token is refreshed.
     */
    private void configureApplicationBuild() {
        ServerController serverController = new ServerController();
        // Builds that are not custom keep whatever gateway and user are already stored.
        if (appConfig.getIsCustomBuild()) {
            String defaultGateway = appConfig.getDefaultServer();
            boolean updateGateway = DefaultSettingsHelper.shouldSetGatewayToDefault(
                    defaultGateway,
                    serverController.getServer(),
                    appConfig.getAllowGatewayChange());

            if (updateGateway) {
                // Stored data is wiped only when the stored server differs from the default,
                // ignoring case; the default is then written in either case.
                if (!serverController.getServer(defaultGateway)
                        .equalsIgnoreCase(defaultGateway)) {
                    mPrefsController.clearAllPrefs();
                    mFileManager.resetFileSystem();

                    refreshGCMToken();
                }
                serverController.setServer(defaultGateway);
            }

            String defaultUser = appConfig.getDefaultUser();
            if (!StringUtil.isNullOrEmpty(defaultUser)) {
                mSessionController.setUsername(defaultUser);
            }
        }
    }

    /**
     * An update is required if a default server is set and either no gateway
     * is set yet or the gateway may be changed.
     *
     * @return true if update is needed
     */
    protected boolean isGatewayUpdateRequired(String defaultServer,
                                              String currentGateway,
                                              boolean allowGatewayChange) {
        // Example: with a default server set, no current gateway and changes not allowed, the
        // result is true; with a gateway already set and changes not allowed, it is false; with no
        // default server, it is always false.
        return !StringUtil.isNullOrEmpty(defaultServer) && (StringUtil.isNullEmptyOrNullValue(currentGateway) || allowGatewayChange);
    }

    /**
     * Create default instances of objects for storing data
     */
    private void resetModels(boolean isWipeOperation) {
        mClientData = new ClientDataModel();
        mDeviceData = new DeviceDataModel();
        mUserData = new UserDataModel();
        mMdmPolicyDataModel = MdmPolicyDataModel.getInstance();
        mAppsListData = new AppListDataModel();
        mComponentsListData = new AppListDataModel();
        mNotificationsData = new NotificationsListDataModel();
        // When the flag is true the existing login-URL model is kept; every other model is always
        // replaced.
        if (!isWipeOperation) {
            mOtdsLoginUrlData = new OtdsLoginUrlModel();
        }
    }

    /**
     * Handles application lifecycle callbacks.
     */
    private class LifeCycleHandler implements Application.ActivityLifecycleCallbacks
    {

        /**
         * Counts resumes since the process started.
         */
        private int resumed;
        /**
         * Despite its name, this counts pauses, not stops; the app is treated as in the foreground
         * while resumes outnumber pauses.
         */
        private int stopped;

        @Override
        public void onActivityCreated(Activity activity,
                                      Bundle savedInstanceState)
        {
        }

        /**
         * Application state changes for resumed, paused, and stopped.
         */
        @Override
        public void onActivityResumed(Activity activity)
        {
            resumed++;

            if ( isApplicationInForeground() )
            {
                enableNetworkMonitor();
            }

        }

        @Override
        public void onActivityPaused(Activity activity)
        {
            stopped++;
        }

        @Override
        public void onActivityStopped(Activity activity)
        {
            // Example when moving from A to B: A paused (1,1), B resumed (2,1), A stopped at 2>1,
            // so the monitor stays on. It is turned off only when the last visible activity stops.
            if ( !isApplicationInForeground() )
            {
                disableNetworkMonitor();
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity,
                                                Bundle outState)
        {
        }

        @Override
        public void onActivityDestroyed(Activity activity)
        {
        }

        @Override
        public void onActivityStarted(Activity activity)
        {
        }

        /**
         * Method for determining application is in the foreground.
         *
         * @return true if more activities were resumed than paused.
         */
        public boolean isApplicationInForeground()
        {
            // This check also writes the result into the session controller, so every call updates
            // the shared foreground flag.
            mSessionController.setClientInForeground(resumed > stopped);
            return mSessionController.isClientInForeground();
        }
    }

    public boolean isInForeground()
    {
        // Has the same side effect as the handler method, updating the session's foreground flag.
        return mLifeCycle.isApplicationInForeground();
    }

    /**
     * Monitor for network changes
     */

    private void enableNetworkMonitor()
    {
        //Just in case...
        disableNetworkMonitor();

        // Clearing any old receiver first means repeated resumes never leave more than one
        // receiver registered.
        mNetworkStatusReceiver = new NetworkStatusReceiver();
        mNetworkStatusReceiver.enable(this);

        // Sets the online flag at once from a direct connection test instead of waiting for a
        // broadcast.
        checkNetworkStatusImmediate();
    }

    private void disableNetworkMonitor()
    {
        // The null check lets disable run safely when nothing is registered, as
        // enableNetworkMonitor relies on.
        if ( mNetworkStatusReceiver == null )
        {
            return;
        }

        mNetworkStatusReceiver.unregister(this);
        mNetworkStatusReceiver = null;
    }

    private void checkNetworkStatusImmediate()
    {
        boolean connected = mSessionController.testNetworkConnection(this);
        mSessionController.setOnline(connected);
    }

    private void registerBroadcastReceivers()
    {
        LocalBroadcastManager bcm = LocalBroadcastManager.getInstance(getApplicationContext());
        // Registered with the local broadcast manager, so it only receives intents sent inside
        // this app.
        mLocalReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                Bundle data = intent.getExtras();

                // Intents without extras are ignored, because the notification model is built from
                // the extras bundle.
                if ( data != null )
                {
                    if (action.equals("com.weldero.mobile.android.notification.received"))
                    {
                        NotificationDataModel pushData = new NotificationDataModel(data);
                        mNotificationsController.addEvent(pushData, true);
                        // The event is stored first, and then its sequence number is recorded with
                        // the notifications controller.
                        mNotificationsController.addGCMSeqNoToList(pushData.seqNo);
                    }
                }
            }
        };

        IntentFilter intent = new IntentFilter("com.weldero.mobile.android.notification.received");
        bcm.registerReceiver(mLocalReceiver, intent);
    }

    public void cancelPendingRequests()
    {
        // Each controller is checked for null, so this can be called whichever controllers have
        // been set.
        if ( mNotificationsController != null )
        {
            mNotificationsController.cancelPendingRequests();
        }

        if ( mSessionController != null )
        {
            mSessionController.cancelPendingRequests();
        }

        if ( mAppListController != null )
        {
            mAppListController.cancelPendingRequests();
        }
    }

    public void resetOnWipe(boolean addRegistration)
    {
        mAppListController.reset();
        mComponentManager.reset();
        // Old instances are reset here before resetModels replaces them, so anything still holding
        // the old user or policy objects sees cleared data.
        mUserData.reset();
        mMdmPolicyDataModel.reset();
        mPrefsController.init(this);
        mLauncher.reset();

        // Passing true keeps the current login-URL model through the wipe.
        resetModels(addRegistration);

        mSessionController.stopNotificationPollTimer();
        mSessionController.resetFirstLogin();
        // Ends by discarding the push token so a new one has to be issued.
        refreshGCMToken();
    }

    public void receiveGCMToken(String token)
    {
        mPrefsController.setPrefString("GcmToken", token);
        mDeviceData.cloudPushKey = token;

        // The new token is sent to the server only while the user is signed in online; otherwise
        // it only stays in preferences and the device model.
        if ( mSessionController.isSignedInOnline() )
        {
            mSessionController.sendClientProfile();
        }
    }

    public void refreshGCMToken()
    {
        DebugLog.d(TAG, "Old GCM Token:" + mPrefsController.getPrefString("GcmToken", ""));

        mPrefsController.clearPref("GcmToken");
        // Deleting the instance ID is a blocking Firebase call, so it runs on a new thread; any
        // failure is only logged, and the stored token has already been cleared.
        new Thread(() ->
        {
            try
            {
                FirebaseInstanceId.getInstance().deleteInstanceId();
            }
            catch (Exception ex)
            {
                DebugLog.d(TAG, "refreshGCMToken", ex);
            }
        }).start();
    }

    public Class getBaseActivityClass()
    {
        // Single-app mode wins over the configured start page; putting the constant first in
        // equals gives a safe result when the start page is null.
        if (appConfig.isInSingleAppMode()) {
            return SingleAppStartActivity.class;
        } else if ("library".equals(new StartPageController().getStartPage())) {
            return LibraryActivity.class;
        } else {
            return NotificationsActivity.class;
        }
    }


    public boolean isTablet() {
        // Example: LARGE and XLARGE sizes are at or above LARGE, so both count as tablets, while
        // NORMAL and SMALL do not.
        return (getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }


    public static void saveCookie(String name, String value) {
        mCookieMap.put(name, value);
    }

    /**
     * Copies the saved cookies into the web view cookie store for the current server.
     */
    public static void updateWebViewCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        // Cookies are turned on even when nothing is saved, so the web view accepts cookies from
        // the server.
        cookieManager.setAcceptCookie(true);
        if(mCookieMap != null && mCookieMap.size() > 0) {
            String server = new ServerController().getServer();
            for (Map.Entry<String, String> cookie : mCookieMap.entrySet()) {
                // Each cookie is written as "name=value" for the server URL that is current at the
                // time of the call.
                cookieManager.setCookie(server, cookie.getKey() + "=" + cookie.getValue());
            }
        }
    }

    public static void setBackgroundGradient(View layout) {
        int[] colors = {appConfig.getBackgroundStart(), appConfig
                .getBackgroundEnd()};
        // The layout's background must already be a GradientDrawable; any other drawable throws
        // ClassCastException, and no background throws NullPointerException.
        GradientDrawable gradientDrawable = (GradientDrawable) layout.getBackground();
        gradientDrawable.setColors(colors);
    }

    public static boolean isInstalled(String bundleId) {
        // The installedApps preference holds bundle IDs separated by semicolons.
        String[] installedApps = mPrefsController.getPrefString(
                "installedApps", "").split(";");
        for (String appId : installedApps) {
            // Example: with a stored value of "a.b;c.d", looking up "C.D" returns true because the
            // match ignores case.
            if (appId.equalsIgnoreCase(bundleId)) {
                return true;
            }
        }
        return false;
    }


}
