/*
 * Hosts one installed web app or component inside an Apache Cordova web view and ties it to the
 * native top bar, side drawer, notification badges and deep links. onCreate builds the layout,
 * creates the Cordova web view inside a pull-to-refresh container and hands the launch intent to
 * loadWebApp, which builds a file URL from the app name and loads it. Cordova plugins call the
 * public methods (setTopBarConfig, setHeaderButtons, enableNotifications, registerDeepLinkReceiver
 * and others) to store CallbackContexts. Native header taps, menu commands, pushes and deep links
 * are then sent back through those callbacks with keepCallback set, so each callback can fire many
 * times. The current app name and type are shared state: URL building, notification filtering and
 * listener registration all read them, and only loadWebApp changes them.
 */
package com.weldero.mobile.android.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.AppConfig;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.HttpRequestTask;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.StringUtil;
import com.weldero.mobile.android.appControllers.NotificationsController;
import com.weldero.mobile.android.appControllers.RealmController;
import com.weldero.mobile.android.helpers.SoftKeyboardStateHelper;
import com.weldero.mobile.android.models.AppDataModel;
import com.weldero.mobile.android.models.NotificationDataModel;
import com.weldero.mobile.android.models.NotificationsListDataModel;
import com.weldero.mobile.android.plugins.awcomponent.AWComponent;
import com.weldero.mobile.android.viewControllers.LayoutController;
import com.weldero.mobile.android.views.AWWebView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CoreAndroid;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract base activity that also serves as Cordova's CordovaInterface, so plugins start
 * sub-activities, get the thread pool and receive activity results through it. Subclasses can
 * override addEventHandlers.
 */
public abstract class AppViewActivity extends AWActivity implements CordovaInterface {

    public final static String TAG = "AppViewActivity";

    /**
     * Intent extra holding query data that loadWebApp appends to the app URL as a data parameter.
     */
    public final static String kAppQuery = "appQuery";
    /**
     * Intent extra naming the app or component to load; read in onCreate and onNewIntent.
     */
    public final static String kAppLaunchName = "launch_app_name";
    /**
     * Intent extra holding a bundle whose "seqNo" string picks the notification that opened the
     * activity.
     */
    public final static String kNotifyBundle = "notify_bundle";
    protected CordovaWebViewImpl mCordovaWebView = null;
    /**
     * Plugin whose onActivityResult is called when a sub-activity returns, unless a one-shot
     * mActivityResultCallback is set.
     */
    protected CordovaPlugin activityResultCallback = null;
    /**
     * Value of keepRunning saved by startActivityForResult before a plugin-started sub-activity
     * turns it off.
     */
    protected boolean activityResultKeepRunning = true;
    protected boolean keepRunning = true;
    protected CordovaInterfaceImpl mCordovaInterface;
    protected ArrayList<PluginEntry> mCordovaPlugins;
    protected CordovaPreferences mCordovaPrefs;

    // Executor to run plugin calls in background
    private final ExecutorService threadPool = Executors.newCachedThreadPool();

    /**
     * Name of the loaded app or component; it is also the key for its app model, notification
     * counts and the notification listener.
     */
    private String mAppName = null;
    /**
     * Full URL last loaded, including any data query; refreshApp reloads it, and a non-null value
     * with the same app name makes loadWebApp resume rather than reload.
     */
    private String mAppUrl = null;
    /**
     * Either "app" or "component"; picks the data list in getAppModel and the content folder in
     * getUrlFromAppName.
     */
    private String mType = "app";
    private TextView mTopBarTitle = null;

    /**
     * True while the left header button shows the back image and acts as a back button.
     */
    private boolean mBackButtonEnabled = false;
    /**
     * When true, back taps are sent to JavaScript through mBackButtonReceiver instead of moving
     * the web view history back.
     */
    private boolean mBackButtonCallback = false;
    /**
     * When true together with mBackButtonCallback, the back callback is kept after each tap and
     * the back button stays visible.
     */
    private boolean mBackButtonRetain = false;
    private View mBackButton = null;
    /**
     * Notification that opened or switched to the app; setting it through setOpeningNotification
     * also marks it read.
     */
    private NotificationDataModel mOpeningNotification = null;

    private SwipeRefreshLayout mSwipeContainer = null;
    /**
     * Set by openNotificationListener; while null, notifications for the app wait in
     * mAppNotifyQueue.
     */
    private AppNotificationReceiver mAppNotificationReceiver = null;
    /**
     * Notifications held until JavaScript drains them with getQueuedNotifications; loadWebApp
     * replaces it with a new queue on each app switch.
     */
    private ArrayDeque<NotificationDataModel> mAppNotifyQueue = null;
    private BroadcastReceiver mPushNotificationReceiver = null;
    private BroadcastReceiver mDeepLinkReceiver = null;

    /**
     * Plugin callback that receives app menu command labels from doAppMenuCommand.
     */
    CallbackContext mMenuReceiver = null;
    /**
     * Plugin callback that receives the top bar config when the back button is tapped in callback
     * mode.
     */
    CallbackContext mBackButtonReceiver = null;
    /**
     * Plugin callback that receives the index of a tapped header button that has a custom handler.
     */
    CallbackContext mHeaderButtonsCordovaCallback = null;
    CallbackContext mDeepLinkCallback = null;

    /**
     * Header buttons whose taps go to JavaScript instead of their native action; a TreeSet of enum
     * values, so no button appears twice.
     */
    private Set<LayoutController.ButtonName> mButtonsWithCustomHandler = new TreeSet<>();

    /**
     * Set when a custom-handled header button is tapped while no JavaScript callback is
     * registered.
     */
    public boolean mMockButtonWasTapped = false;

    /**
     * Gates onBackPressed; onResume turns it off and turns it back on after a one-second delay.
     */
    private boolean mHardwareBackButtonEnabled = false;

    /**
     * Set once the activity has received a new intent; appClosed then starts the base activity
     * before finishing.
     */
    private boolean mIsNewIntent = false;

    /**
     * One-shot handler for activity results; activityResult clears it after calling it, and it
     * takes precedence over the plugin callback.
     */
    private ActivityResultCallback mActivityResultCallback = null;

    private SoftKeyboardStateHelper mSoftKeyboardStateHelper;

    private RealmController mRealmController = null;

    /**
     * Full, untruncated title, shown by the long-press overlay and used by makePageTitle.
     */
    private String mPageTitle = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order below matters: header defaults and drawer need the layout inflated first, the
        // swipe container must exist before the Cordova view is added to it, and loadWebApp needs
        // the web view initialised.
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // May be null if the intent lacks the extra; it is used as given in loadWebApp.
        mAppName = intent.getStringExtra(kAppLaunchName);

        addLayoutWithAccessories(R.layout.main_frame, R.layout.app_view_fragment, R.layout.top_bar_main);
        setupHeaderView();
        enableSideMenu(AWContainerApp.appConfig);
        addLongPressView(AWContainerApp.appConfig);
        addEventHandlers();
        bindViewsToAppControllers();

        mSwipeContainer = (SwipeRefreshLayout) findViewById(R.id.app_web_container);

        // Created before restoring saved state so any pending plugin result or callback saved by
        // Cordova can be restored into it.
        mCordovaInterface = new CordovaInterfaceImpl(this);
        if (savedInstanceState != null) {
            mCordovaInterface.restoreInstanceState(savedInstanceState);
        }

        // Reads the Cordova config to get preferences and the plugin list; intent extras are
        // layered on as a preference bundle.
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(this);
        mCordovaPrefs = parser.getPreferences();
        mCordovaPrefs.setPreferencesBundle(intent.getExtras());
        mCordovaPlugins = parser.getPluginEntries();

        mCordovaWebView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(this, mCordovaPrefs));
        // The web view is initialised only once, with this activity as its CordovaInterface plus
        // the parsed plugins and preferences.
        if (!mCordovaWebView.isInitialized()) {
            mCordovaWebView.init(mCordovaInterface, mCordovaPlugins, mCordovaPrefs);
        }
        // Gives the interface the plugin manager so restored activity results and permission
        // callbacks can be sent to plugins.
        mCordovaInterface.onCordovaInit(mCordovaWebView.getPluginManager());

        // Cookies are refreshed before any URL is loaded so the first page request carries them.
        AWContainerApp.updateWebViewCookies();

        View v = mCordovaWebView.getView();

        // push CordovaWebView into swipe content
        ViewGroup.LayoutParams layoutParamsScreen = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The Cordova view fills the swipe container, so pull-to-refresh wraps the whole web page.
        v.setLayoutParams(layoutParamsScreen);
        mSwipeContainer.addView(v);
        // Must run after the view is added, since it casts the Cordova view to SystemWebView to
        // install the page-finished hook.
        configureSwipeContainer();

        // A launch from a notification carries its sequence number; the matching model is looked
        // up and marked read through setOpeningNotification.
        Bundle notifyBundle = intent.getBundleExtra(kNotifyBundle);
        if (null != notifyBundle) {
            String seqNo = notifyBundle.getString("seqNo");
            NotificationDataModel notification = getNotificationBySeqNo(seqNo, AWContainerApp.mNotificationsData);
            setOpeningNotification(notification);
        }

        // With a query extra the app loads with "?data=" followed by that value; otherwise it
        // loads the bare index page.
        if (null != intent.getStringExtra(kAppQuery)) {
            loadWebApp(mAppName, getOpeningNotification(), intent.getStringExtra(kAppQuery));
        } else {
            loadWebApp(mAppName, getOpeningNotification(), null);
        }

        //
        // Adjust drawer UI ...
        //
        findViewById(R.id.side_group_separator).setVisibility(AWContainerApp.appConfig.isInSingleAppMode() ? View.GONE : View.VISIBLE);
        // The drawer separator is hidden in single-app mode, and the layout controller then
        // recomputes separator visibility for its groups.
        mLayoutController.setGroupSeparatorVisibility();

        // Watches the drawer layout for keyboard open and close so the listener below can shift
        // its bottom margin.
        mSoftKeyboardStateHelper = new SoftKeyboardStateHelper(this, findViewById(R.id.drawer_layout));
        mSoftKeyboardStateHelper.addSoftKeyboardStateListener(softKeyboardStateListener);


        // Created after loadWebApp, so it is keyed by the app name the launch intent gave.
        mRealmController = new RealmController(mAppName);
    }

    /**
     * Only when header magnification is configured: inflates an overlay into the content frame,
     * hides it on tap, and shows it with the full title on a long press of the header title.
     */
    void addLongPressView(AppConfig appConfig) {
        if (appConfig.getHeaderMagnification()) {

            LayoutInflater layoutInflater = this.getLayoutInflater();
            ViewGroup viewGroup = (ViewGroup) findViewById(R.id.content_frame);
            layoutInflater.inflate(R.layout.header_title_longpress_fragment, viewGroup, true);

            View longPressView = findViewById(R.id.header_long_press_container);
            longPressView.setOnClickListener(this::hideLongPressContainer);

            View headerTitle = findViewById(R.id.settings_header);
            headerTitle.setOnLongClickListener(v -> {
                // Passes mPageTitle rather than the header text, so the overlay shows the title
                // before truncation.
                showLongPressContainer(v, mPageTitle);
                return true;
            });
        }
    }

    /**
     * Both views are null-checked because the overlay exists only when addLongPressView inflated
     * it.
     */
    void showLongPressContainer(View v, String title) {
        TextView headerTitle = (TextView) findViewById(R.id.header_long_press_title);
        if (headerTitle != null) {
            headerTitle.setText(title);
        }
        View longPressView = findViewById(R.id.header_long_press_container);
        if (longPressView != null) {
            longPressView.setVisibility(View.VISIBLE);
        }
    }

    void hideLongPressContainer(View v) {
        View longPressView = findViewById(R.id.header_long_press_container);
        if (longPressView != null) {
            longPressView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The keyboard helper is reset 250 ms after the change and its maximum height is measured
        // again after 1000 ms, giving the new layout time to settle before it is read.
        super.onConfigurationChanged(newConfig);

        // reset the soft keyboard state after the configuration change
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mSoftKeyboardStateHelper.notifyOnSoftKeyboardClosed();
            }
        }, 250);

        // recompute the maximum height once the layout has settled
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mSoftKeyboardStateHelper.setMaxHeight();
            }
        }, 1000);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Header Button Taps
    //
    //////////////////////////////////////////////////////////////////////////////////////////////

    private void setupHeaderView() {
        // set default buttons for Left and Right controls
        setHeaderButtonToDefault(LayoutController.ButtonName.LEFT_ONE);
        // Resets all four header buttons to their defaults; setHeaderButtons also calls this when
        // given an empty config.
        setHeaderButtonToDefault(LayoutController.ButtonName.LEFT_TWO);
        setHeaderButtonToDefault(LayoutController.ButtonName.RIGHT_ONE);
        setHeaderButtonToDefault(LayoutController.ButtonName.RIGHT_TWO);

        // Routes the four header button taps to the tap methods below.
        mLayoutController.mButtonTapHandler = new TopBarEventHandler();
        mLayoutController.mSwitcherToggleCallback = new LayoutController.SwitcherToggle() {
            @Override
            public void onSwitcherDidOpen() {
            }

            @Override
            public void onSwitcherDidClose() {
                // When the app switcher closes, RIGHT_ONE is reset so it stops showing the
                // highlighted image set in rightButtonOneTap.
                setHeaderButtonToDefault(LayoutController.ButtonName.RIGHT_ONE);
            }
        };
    }

    /**
     * Passes the side-menu setting to the layout controller, which locks the drawer when it is
     * false.
     */
    public void enableSideMenu(AppConfig appConfig) {
        // if false lock(GONE) the side menu
        mLayoutController.enableDrawerView(appConfig.getSideMenuEnabled());
    }

    /**
     * LEFT_ONE shows the hamburger only when the side menu is enabled; otherwise it has no image.
     */
    public void showSideMenuButton(AppConfig appConfig) {
        // if false hide (GONE) the side menu toggle button
        if (appConfig.getSideMenuEnabled() == true) {
            mLayoutController.setButtonAppearance(LayoutController.ButtonName.LEFT_ONE, LayoutController.ButtonImage.HAMBURGER);
        } else {
            mLayoutController.setButtonAppearance(LayoutController.ButtonName.LEFT_ONE, LayoutController.ButtonImage.NONE);
        }
    }

    /**
     * Each button has its own default: LEFT_ONE follows the side-menu setting, LEFT_TWO and
     * RIGHT_TWO have no image, and RIGHT_ONE depends on single-app mode and favourites.
     */
    private void setHeaderButtonToDefault(LayoutController.ButtonName buttonName) {
        if (buttonName.equals(LayoutController.ButtonName.LEFT_ONE)) {
            showSideMenuButton(AWContainerApp.appConfig);
        }
        if (buttonName.equals(LayoutController.ButtonName.LEFT_TWO)) {
            mLayoutController.setButtonAppearance(LayoutController.ButtonName.LEFT_TWO, LayoutController.ButtonImage.NONE);
        }
        if (buttonName.equals(LayoutController.ButtonName.RIGHT_ONE)) {
            // In single-app mode there is no app menu, so RIGHT_ONE is blank; otherwise it shows
            // the app menu only when at least one favourite app exists.
            if (true == AWContainerApp.appConfig.isInSingleAppMode()) {
                mLayoutController.setButtonAppearance(LayoutController.ButtonName.RIGHT_ONE, LayoutController.ButtonImage.NONE);
            } else {
                if (AWContainerApp.mAppListController.favouriteAppsCount() > 0) {
                    mLayoutController.setButtonAppearance(LayoutController.ButtonName.RIGHT_ONE, LayoutController.ButtonImage.APPMENU);
                }
                else {
                    mLayoutController.setButtonAppearance(LayoutController.ButtonName.RIGHT_ONE, LayoutController.ButtonImage.NONE);
                }
            }
        }
        if (buttonName.equals(LayoutController.ButtonName.RIGHT_TWO)) {
            mLayoutController.setButtonAppearance(LayoutController.ButtonName.RIGHT_TWO, LayoutController.ButtonImage.NONE);
        }
    }

    /**
     * Priority order: a JavaScript custom handler wins, then back navigation when the back button
     * is on, and only then the side menu toggle.
     */
    private void leftButtonOneTap()
    {
        if(mButtonsWithCustomHandler.contains(LayoutController.ButtonName.LEFT_ONE)) {
            buttonTapCordovaCallback(LayoutController.ButtonName.LEFT_ONE);
        }
        else if(mBackButtonEnabled) {
            backButtonTap();
        }
        else {
            toggleHamburgerMenu();
        }
    }

    /**
     * LEFT_TWO and RIGHT_TWO have no native action, so they respond only when JavaScript has
     * claimed them.
     */
    private void leftButtonTwoTap()
    {
        if(mButtonsWithCustomHandler.contains(LayoutController.ButtonName.LEFT_TWO)) {
            buttonTapCordovaCallback(LayoutController.ButtonName.LEFT_TWO);
        }
    }

    private void rightButtonOneTap()
    {
        if(mButtonsWithCustomHandler.contains(LayoutController.ButtonName.RIGHT_ONE)) {
            buttonTapCordovaCallback(LayoutController.ButtonName.RIGHT_ONE);
        }
        else {
            // Toggles the app menu, then sets RIGHT_ONE's image to match: highlighted while the
            // menu is open, plain once it closes.
            mLayoutController.toggleTopView();
            if(mLayoutController.appMenuIsDisplayed())
            {
                mLayoutController.setButtonAppearance(LayoutController.ButtonName.RIGHT_ONE, LayoutController.ButtonImage.APPMENU_HIGHLIGHT);
            }
            else {
                mLayoutController.setButtonAppearance(LayoutController.ButtonName.RIGHT_ONE, LayoutController.ButtonImage.APPMENU);
            }
        }
    }

    private void rightButtonTwoTap()
    {
        if(mButtonsWithCustomHandler.contains(LayoutController.ButtonName.RIGHT_TWO)) {
            buttonTapCordovaCallback(LayoutController.ButtonName.RIGHT_TWO);
        }
    }

    /**
     * Adapter that the layout controller calls on header taps; each method forwards to the
     * matching tap method of the enclosing activity.
     */
    private class TopBarEventHandler implements LayoutController.ButtonTapHandler
    {
        @Override
        public void onLeftButtonOneTap() {
            leftButtonOneTap();
        }

        @Override
        public void onLeftButtonTwoTap() {
            leftButtonTwoTap();
        }

        @Override
        public void onRightButtonOneTap() {
            rightButtonOneTap();
        }

        @Override
        public void onRightButtonTwoTap() {
            rightButtonTwoTap();
        }
    }

    /**
     * Sends the button's numeric index to the registered header callback.
     */
    private void buttonTapCordovaCallback(LayoutController.ButtonName button)
    {
        if(null != mHeaderButtonsCordovaCallback)
        {
            PluginResult result = new PluginResult(PluginResult.Status.OK, LayoutController.ButtonName.getIndexByName(button));
            // keepCallback leaves the JavaScript callback registered, so later taps reach it too.
            result.setKeepCallback(true);
            mHeaderButtonsCordovaCallback.sendPluginResult(result);
        }
        else {
            // With no callback registered, the tap is recorded only in the public flag.
            mMockButtonWasTapped = true;
        }
    }

    /**
     * Marks this app active in the component manager and shows its display name in the title.
     */
    private void setTopBarControlStates() {
        AWContainerApp.mComponentManager.setActiveApp(mAppName);
        AppDataModel model = getAppModel(mAppName, mType);
        showAppTitle(model.displayName);

        // Single-app mode hides RIGHT_ONE outright, beyond the blank image set by the defaults.
        if (AWContainerApp.appConfig.isInSingleAppMode() == true) {
            findViewById(R.id.rightButtonOne).setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the drawer for the current app: clears any app commands, shows app controls, and in
     * single-app mode shows the update entry only when the app's install status is "updatable".
     */
    private void setSideMenuControlStates() {
        AWContainerApp.mComponentManager.setActiveApp(mAppName);
        mLayoutController.clearAppNavigation();
        mLayoutController.showAppControls();
        if (true == AWContainerApp.appConfig.isInSingleAppMode()) {
            View updateButton = findViewById(R.id.side_nav_update);
            AppDataModel appDataModel = getAppModel(mAppName, mType);
            String installStatus = appDataModel.installStatus;
            if ("updatable".equals(installStatus)) {
                updateButton.setVisibility(View.VISIBLE);
            } else {
                updateButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Case-insensitive "app" selects the apps list; any other type selects the components list.
     * The model is looked up by app name.
     */
    private AppDataModel getAppModel(String table, String type) {
        // get it from the apps or components model
        return (type.equalsIgnoreCase("app") ? AWContainerApp.mAppsListData : AWContainerApp.mComponentsListData).get(table);
    }

    /**
     * Pull-to-refresh reloads mAppUrl; the custom web view client stops the spinner and refreshes
     * back-button visibility when each page finishes.
     */
    private void configureSwipeContainer() {
        mSwipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshApp();
            }
        });
        mSwipeContainer.setColorSchemeResources(R.color.button_fg, R.color.button_bg);

        SystemWebView systemWebView = (SystemWebView) this.mCordovaWebView.getView();
        // Swipe refresh starts disabled; enableSwipeRefresh turns it on when needed.
        enableSwipeRefresh(false); // reset
        // Subclasses Cordova's client for the same engine and calls super first, so Cordova's own
        // page handling still runs before the extra steps.
        systemWebView.setWebViewClient(new SystemWebViewClient((SystemWebViewEngine) this.mCordovaWebView.getEngine()) {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The page load can change history, so back-button visibility is recomputed
                // against canGoBack.
                updateBackButton();
                mSwipeContainer.setRefreshing(false);
            }
        });
    }

    /**
     * Public so callers can turn pull-to-refresh on or off after configureSwipeContainer disabled
     * it.
     */
    public void enableSwipeRefresh(boolean enable) {
        mSwipeContainer.setEnabled(enable);
    }

    /**
     * Loads an app, or resumes it if it is already loaded. On the first call mAppUrl is still
     * null, so the full load runs even though mAppName already holds the name set in onCreate. Top
     * bar and side menu states are refreshed on both paths.
     */
    private void loadWebApp(String app, NotificationDataModel notification, String data) {
        // Same app with a page already loaded: resume the existing web view without reloading.
        if (mAppUrl != null && app.equals(mAppName)) {
            mCordovaWebView.handleResume(true);
        } else {
            // determine if it's an app or component
            if (null != AWContainerApp.mComponentsListData.get(app)) {
                // mType must be set before getUrlFromAppName, which reads it to choose the
                // component or app content folder.
                mType = "component";
            } else {
                mType = "app";
            }

            mAppUrl = getUrlFromAppName(app, null);
            // The data value is appended as given. For example, data "abc" gives
            // ".../index.html?data=abc".
            if (data != null) {
                mAppUrl += "?data=" + data;
            }
            mCordovaWebView.loadUrl(mAppUrl);
            // Runs before mAppName is reassigned, so it removes the listener and push receiver of
            // the app being left.
            AWContainerApp.mNotificationsController.removeEventListener(mAppName);
            disableNotifications();
            this.mAppName = app;
            setOpeningNotification(notification);

            // Tells the launcher which app is now open; addNotificationCountListener then
            // registers under the new name.
            appLaunched(mAppName);

            addNotificationCountListener();

            // A fresh queue drops notifications left over from the previous app before any new one
            // is queued.
            mAppNotifyQueue = new ArrayDeque<>();

            // The opening notification goes to the JavaScript receiver if one is set, otherwise
            // into the new queue.
            if(null != getOpeningNotification()) {
                handleAppNotification(getOpeningNotification());
            }

            showNotificationCount(AWContainerApp.appConfig);
        }
        setTopBarControlStates();
        setSideMenuControlStates();
    }

    private String getUrlFromAppName(String appName, String data) {
        String result = appName;
        try
        {
            result = URLEncoder.encode(appName, "UTF-8");
        }
        catch (UnsupportedEncodingException exception)
        {
            DebugLog.d(TAG, "getURLFromAppName", exception);
        }

        String folder = null;
        String url = null;
        // Any type other than case-insensitive "app" is treated as a component.
        boolean isComponent = (false == mType.equalsIgnoreCase("app"));
        if (isComponent)
        {
            folder = AWContainerApp.mFileManager.getComponentContentsFolderPath(result);
        }
        else
        {
            folder = AWContainerApp.mFileManager.getAppContentsFolderPath(result);
        }

        url = TextUtils.join("/", new String [] {"file:/", folder, "index.html"});
        // When data is given it is URL-encoded before being appended as a data parameter.
        if(null != data)
        {
            try
            {
                url += "?data=" + URLEncoder.encode(data, "UTF-8");
            }
            catch (UnsupportedEncodingException exception)
            {
                DebugLog.d(TAG, "getURLFromAppName", exception);
            }
        }
        return url;
    }

    /**
     * Stores the full title for the long-press overlay and top bar config, and shows a possibly
     * shortened version in the header.
     */
    public void showAppTitle(String title) {
        mPageTitle = title;
        // Keeps the title view in mTopBarTitle so getTopBarConfig can read the displayed text
        // back.
        TextView tv = mTopBarTitle = (TextView) findViewById(R.id.page_title);
        tv.setText(makePageTitle(title));
    }

    /**
     * Caps the title at 20 characters on phones and 56 on tablets. A 25-character phone title
     * becomes its first 19 characters plus "...", 22 characters in all.
     */
    private String makePageTitle(String title) {
        int length = 20;
        if (AWContainerApp.Application.isTablet()) {
            length = 56;
        }

        if (title.length() > length) {
          return mPageTitle.substring(0, length-1) + "...";
        }
        else {
            return mPageTitle;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Notification Accessories
    //
    //////////////////////////////////////////////////////////////////////////////////////////////

    public View getNotificationBadge() {
        // Header view that shows the unread count; in single-app mode it also marks an available
        // update.
        return findViewById(R.id.app_header_activity_count);
    }

    /**
     * Does nothing visible when the side menu is disabled except hide the badge. Counts stay zero
     * unless notification badges are enabled in config.
     */
    public void showNotificationCount(AppConfig appConfig) {
        View badge = this.getNotificationBadge();
        if(appConfig.getSideMenuEnabled()) {
            int notificationInboxCount = 0;
            if (AWContainerApp.appConfig.getEnableNotificationBadge()) {
                notificationInboxCount = AWContainerApp.mNotificationsData.getUnreadNotificationCountForApp(mAppName);
            }
            int notificationActivityCount = 0;
            if (AWContainerApp.appConfig.getEnableNotificationBadge()) {
                notificationActivityCount = AWContainerApp.mNotificationsData.getNotificationCountForApp(mAppName);
            }

            // The unread count goes to the header and the side-nav indicator; the total count only
            // decides whether the notifications menu entry is shown.
            updateNotificationIndicator(R.id.app_header_activity_count, notificationInboxCount, false);
            showNotificationMenu(notificationActivityCount > 0);
            updateNotificationIndicator(R.id.side_nav_notify_count, notificationInboxCount, false);

            // With no unread notifications in single-app mode, the badge is reused to flag an
            // updatable app, but only if badges are enabled.
            if (notificationInboxCount == 0 && AWContainerApp.appConfig.isInSingleAppMode()) {
                AppDataModel model = getAppModel(mAppName, mType);
                String status = model.installStatus;
                if ("updatable".equals(status) && AWContainerApp.appConfig.getEnableNotificationBadge()) {
                    badge.setVisibility(View.VISIBLE);
                } else {
                    badge.setVisibility(View.GONE);
                }
            }

            // update badge area on desktop app page
            mLaunchViewController.setAppNotificationCount(mAppName, notificationInboxCount);
            // Also pushes the unread count to the launch screen and recomputes drawer separator
            // visibility.
            mLayoutController.setGroupSeparatorVisibility();
        }
        else {
            badge.setVisibility(View.GONE);
        }
    }

    private void showNotificationMenu(boolean show) {
        int visibility = View.GONE;
        if (show) visibility = View.VISIBLE;
        View view = findViewById(R.id.side_nav_notifications);
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    /**
     * Shows the count as text when positive; zero or negative clears and hides it. With link set,
     * tapping the indicator opens the notification list.
     */
    private void updateNotificationIndicator(int id, int count, boolean link) {
        TextView indicator = (TextView) findViewById(id);
        if (indicator != null) {
            if (count > 0) {
                indicator.setText(String.valueOf(count));
                indicator.setVisibility(View.VISIBLE);
                if (link) {
                    indicator.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showNotificationList();
                        }
                    });
                }
            } else {
                indicator.setText("");
                indicator.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Registers under the current mAppName, so loadWebApp must have set the name first; loadWebApp
     * and onDestroy remove it by the same name.
     */
    private void addNotificationCountListener() {
        NotificationsController.AppEventUpdateListener listener = new NotificationsController.AppEventUpdateListener() {
            @Override
            public void onChange() {
                showNotificationCountUIThread(AWContainerApp.appConfig);
            }
        };
        AWContainerApp.mNotificationsController.addEventListener(mAppName, listener);
    }

    private void showNotificationCountUIThread(final AppConfig appConfig) {
        // The controller may call onChange from any thread; runOnUiThread keeps the view updates
        // on the main thread.
        runOnUiThread(() -> showNotificationCount(appConfig));
    }

    /**
     * Opens the notification list filtered to this app through the "eventListAppName" extra.
     */
    public void showNotificationList() {
        Intent intent = new Intent(this, AppNotificationsActivity.class);
        intent.putExtra("eventListAppName", mAppName);
        startActivity(intent);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Update Accessories
    //
    //////////////////////////////////////////////////////////////////////////////////////////////

    public void updateDidComplete() {
        // Acts only when the config flag says the single app updated, and clears the flag first so
        // the refresh runs once per update.
        if (AWContainerApp.appConfig.isSingleAppDidUpdate()) {
            AWContainerApp.appConfig.setSingleAppDidUpdate(false);
            // refresh controls - push notifications
            showNotificationCount(AWContainerApp.appConfig);
            // refresh controls - side menu
            setSideMenuControlStates();
            // reload the app URL
            refreshApp();
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Lifecycle
    //
    //////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onPause() {
        // Fires the Cordova "pause" JavaScript event before the activity pauses; the null check
        // covers a pause before the web view exists.
        if(null != mCordovaWebView)
        {
            ((CoreAndroid) mCordovaWebView.getPluginManager().getPlugin(CoreAndroid.PLUGIN_NAME)).fireJavascriptEvent("pause");
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        // Fires the Cordova "resume" JavaScript event to the page after the activity resumes.
        super.onResume();
        if(null != mCordovaWebView) {
            ((CoreAndroid) mCordovaWebView.getPluginManager().getPlugin(CoreAndroid.PLUGIN_NAME)).fireJavascriptEvent("resume");
        }
        // Hardware back is blocked for one second after resume; the delayed task then handles any
        // pending update, re-enables back and measures the keyboard height again.
        setHardwareBackButtonEnable(false);

        // Clears notifications from the system tray whenever this activity comes forward.
        clearTrayNotifications();

        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                updateDidComplete();
                setHardwareBackButtonEnable(true);

                mSoftKeyboardStateHelper.setMaxHeight();
            }
        }, 1000);

        // For anonymous users, posts an acknowledgement on each resume; the method does nothing
        // for signed-in users.
        postAnonNotificationAcknowledgement();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Recorded so appClosed returns to the base activity instead of just finishing.
        mIsNewIntent = true;
        String newApp = intent.getStringExtra(kAppLaunchName);
        String newData = null;

        // A notification in the new intent is marked read and, for anonymous users, acknowledged,
        // before deciding whether to switch apps.
        Bundle notificationBundle = intent.getBundleExtra(kNotifyBundle);
        NotificationDataModel modelMarkedAsRead = null;
        String seqNo = null;
        if(null != notificationBundle) {
            NotificationsListDataModel allNotifications = AWContainerApp.mNotificationsData;
            seqNo = notificationBundle.getString("seqNo");
            modelMarkedAsRead = getNotificationBySeqNo(seqNo, allNotifications);

            if(null != modelMarkedAsRead) {
                AWContainerApp.mNotificationsController.markAsRead("" + modelMarkedAsRead.seqNo);
            }

            postAnonNotificationAcknowledgement();
        }

        // Same app: resume the web view and deliver the notification to JavaScript or the queue.
        // Other app: load it fully, with no query data.
        if(mAppName.equals(newApp)) {
            // if incoming is for same app - handle it
            mCordovaWebView.handleResume(true);

            if(null != modelMarkedAsRead) {
                handleAppNotification(modelMarkedAsRead);
            }
        } else {
            loadWebApp(newApp, modelMarkedAsRead, newData);

            new Handler().postDelayed(new Runnable() {
                @Override public void run() {
                }
            }, 1000);
        }

        // Counts are refreshed on both paths, since a notification may have just been marked read.
        showNotificationCount(AWContainerApp.appConfig);

        // Replaces the stored intent so later getIntent calls see this one.
        this.setIntent(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets Cordova tear down plugins and the engine before the web view is detached from the
        // swipe container.
        mCordovaWebView.handleDestroy();

        // release each child view
        ViewGroup view = (ViewGroup) findViewById(R.id.app_web_container);
        if (view != null) {
            view.removeAllViews();
        }

        // Removes the count listener and both local broadcast receivers, so no callbacks reach
        // this destroyed activity.
        AWContainerApp.mNotificationsController.removeEventListener(mAppName);
        unregisterDeepLinkReceiver();
        disableNotifications();
    }

    /**
     * Components close through AWComponent; apps go through appClosed, which tells the launcher
     * and finishes.
     */
    public void closeApp() {
        if ("component".equals(mType))
        {
            AWComponent component = new AWComponent();
            component.close(this);
        }
        else
        {
            appClosed();
        }

    }

    public void appClosed()
    {
        AWContainerApp.mLauncher.appClosed(mAppName);
        // If the activity received a new intent while alive, the base activity is started before
        // finishing.
        if(mIsNewIntent)
        {
            Intent intent = new Intent(this, AWContainerApp.Application.getBaseActivityClass());
            startActivity(intent);
        }
        finish();
    }

    /**
     * Reloads the stored URL, including any data query it was first loaded with; pull-to-refresh
     * and updateDidComplete use it.
     */
    public void refreshApp() {
        // load the main URL
        if (null != mCordovaWebView) {
            mCordovaWebView.loadUrl(mAppUrl);
        }
    }

    /**
     * Connects the launch view controller to the launcher; called from onCreate.
     */
    @Override
    protected void bindViewsToAppControllers()
    {
        AWContainerApp.mLauncher.bindToViewController(mLaunchViewController);
    }

    @Override
    protected void releaseViewsFromAppControllers()
    {
        AWContainerApp.mLauncher.releaseViewController(mLaunchViewController);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Cordova Accessories
    //
    //////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Launch an activity for which you would like a result when it finished. When this activity exits,
     * your onActivityResult() method will be called.
     *
     * @param command           The command object
     * @param intent            The intent to start
     * @param requestCode       The request code that is passed to callback to identify the activity
     */
    @Override
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
        // Remembers which plugin gets the result and saves the current keepRunning so it can be
        // restored later.
        this.activityResultCallback = command;
        this.activityResultKeepRunning = this.keepRunning;

        // If multitasking turned on, then disable it for activities that return results
        if (command != null) {
            // A plugin-started sub-activity turns keepRunning off.
            this.keepRunning = false;
        }

        // Start activity
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * Set the plugin to be called when a sub-activity exits.
     *
     * @param plugin            The plugin on which onActivityResult is to be called
     */
    @Override
    public void setActivityResultCallback(CordovaPlugin plugin) {
        // Replaces the plugin that will receive the next activity result.
        this.activityResultCallback = plugin;
    }

    /**
     * Messages from the plugin manager are not handled here.
     */
    @Override
    public Object onMessage(String id, Object data) {
        // Always returns null.
        return null; // no operation
    }

    /**
    * Returns a shared thread pool that can be used for background tasks.
    */
    @Override
    public ExecutorService getThreadPool() {
        // One cached pool per activity instance; threads are created on demand and reused while
        // idle.
        return threadPool;
    }

    /**
     * Implemented by callers that want a single activity result without being a Cordova plugin;
     * set through setAppWorksActivityResultCallback.
     */
    public interface ActivityResultCallback {
        void onComplete(int requestCode, int resultCode, Intent data);
    }

    /**
     * Called when an activity you launched exits, giving you the requestCode you started it with,
     * the resultCode it returned, and any additional data from it.
     *
     * @param requestCode       The request code originally supplied to startActivityForResult(),
     *                          allowing you to identify who this result came from.
     * @param resultCode        The integer result code returned by the child activity through its setResult().
     * @param intent            An Intent, which can return result data to the caller (various data can be attached to Intent "extras").
     */
    @Override
    public void activityResult(int requestCode, int resultCode, Intent intent) {
        // Cordova's interface gets the result first, then the one-shot callback if set, else the
        // stored plugin callback.
        mCordovaInterface.onActivityResult(requestCode, resultCode, intent);  // Let the "Activity" plugin dispatch things that need permissions.

        CordovaPlugin callback = this.activityResultCallback;
        if(null != mActivityResultCallback) {
            mActivityResultCallback.onComplete(requestCode, resultCode, intent);
            // Cleared after use, so it handles one result only; the plugin callback field is left
            // as it was.
            mActivityResultCallback = null;
        }
        else if (callback != null) {
            callback.onActivityResult(requestCode, resultCode, intent);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    //
    // This section manages plugin calls
    //
    //////////////////////////////////////////////////////////////////////////////////////////////

    public NotificationDataModel getOpeningNotification() {
        return this.mOpeningNotification;
    }

    /**
     * Any non-null notification is marked read by its sequence number when it is set.
     */
    public void setOpeningNotification(NotificationDataModel notification) {
        this.mOpeningNotification = notification;
        // mark as read
        if (notification != null) {
            AWContainerApp.mNotificationsController.markAsRead("" + notification.seqNo);
        }
    }

    /**
     * Clears the stored notification; passing null skips marking anything read.
     */
    public void clearOpeningNotification() {
        setOpeningNotification(null);
    }

    /**
     * Target for notifications of the current app while JavaScript is listening; see
     * openNotificationListener.
     */
    private interface AppNotificationReceiver {
        void onNotificationReceived(NotificationDataModel notification);
    }

    /**
     * Null notifications are ignored. Without a receiver, the notification is queued if a queue
     * exists.
     */
    private void handleAppNotification(NotificationDataModel notification) {
        if(null != notification) {
            if (null != mAppNotificationReceiver) {
                mAppNotificationReceiver.onNotificationReceived(notification);
            }
            else {
                if (null != mAppNotifyQueue) {
                    mAppNotifyQueue.add(notification);
                }
            }
        }
    }

    /**
     * Installs the receiver that handleAppNotification calls. With fullResponse the result is a
     * JSON object with message, seqNo and optional title and body; otherwise it is the bare
     * message string.
     */
    public void openNotificationListener(final CallbackContext callbackContext, final boolean fullResponse) {
        mAppNotificationReceiver = new AppNotificationReceiver() {
            @Override
            public void onNotificationReceived(NotificationDataModel notification) {
                PluginResult result;
                if (fullResponse == true) {
                    JSONObject eventResult = new JSONObject();
                    try {
                        eventResult.put(NotificationsController.PLUGIN_RESULT_MESSAGE, notification.message);
                        eventResult.put(NotificationsController.PLUGIN_RESULT_SEQNO, notification.seqNo.toString());
                        if (null != notification.title) {
                            eventResult.put(NotificationsController.PLUGIN_RESULT_TITLE, notification.title);
                        }
                        if (null != notification.body) {
                            eventResult.put(NotificationsController.PLUGIN_RESULT_BODY, notification.body);
                        }
                    } catch (JSONException e) {
                        DebugLog.d(TAG, e.getLocalizedMessage());
                    }
                    result = new PluginResult(PluginResult.Status.OK, eventResult);
                } else {
                    String eventMessage = notification.message;
                    result = new PluginResult(PluginResult.Status.OK, eventMessage);
                }
                // keepCallback keeps the JavaScript listener registered for the following
                // notifications.
                result.setKeepCallback(true);
                callbackContext.sendPluginResult(result);
            }
        };
    }

    /**
     * Removes any earlier receiver first, so at most one push receiver is registered at a time.
     */
    public void enableNotifications(final CallbackContext callbackContext, final boolean fullResponse) {
        disableNotifications();
        Context context = this.getApplicationContext();
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        // Receives local broadcasts for incoming pushes and forwards only those whose target
        // matches the current app name, ignoring case.
        mPushNotificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String intentAction = intent.getAction();
                final Bundle extras = intent.getExtras();
                // Broadcasts with no extras are ignored, since the notification model is built
                // from them.
                if (null != extras) {
                    if ("com.weldero.mobile.android.notification.received".equals(intentAction)) {
                        NotificationDataModel paylaod = new NotificationDataModel(extras);
                        if (mAppName.equalsIgnoreCase(paylaod.target)) {
                            PluginResult result;
                            if (fullResponse == true) {
                                JSONObject eventResult = new JSONObject();
                                try {
                                    eventResult.put(NotificationsController.PLUGIN_RESULT_MESSAGE, paylaod.message);
                                    eventResult.put(NotificationsController.PLUGIN_RESULT_SEQNO, paylaod.seqNo.toString());
                                    if (null != paylaod.title) {
                                        eventResult.put(NotificationsController.PLUGIN_RESULT_TITLE, paylaod.title);
                                    }
                                    if (null != paylaod.body) {
                                        eventResult.put(NotificationsController.PLUGIN_RESULT_BODY, paylaod.body);
                                    }
                                } catch (JSONException e) {
                                    DebugLog.d(TAG, e.getLocalizedMessage());
                                }
                                result = new PluginResult(PluginResult.Status.OK, eventResult);
                            } else {
                                String eventMessage = paylaod.message;
                                result = new PluginResult(PluginResult.Status.OK, eventMessage);
                            }
                            // keepCallback keeps the JavaScript side subscribed for later pushes.
                            result.setKeepCallback(true);
                            callbackContext.sendPluginResult(result);

                            // A delivered push is marked read, then acknowledged using the
                            // anonymous or the signed-in route.
                            AWContainerApp.mNotificationsController.markAsRead("" + paylaod.seqNo);
                            // acknowledge so the inbox count clears on user view
                            if (AWContainerApp.appConfig.getIsAnonymousUser() == true) {
                                postAnonNotificationAcknowledgement();
                            } else {
                                postNotificationAcknowledgement();
                            }
                        }
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.weldero.mobile.android.notification.received");
        // Registered with LocalBroadcastManager on the application context, so only broadcasts
        // sent inside this process arrive.
        localBroadcastManager.registerReceiver(mPushNotificationReceiver, intentFilter);
    }

    /**
     * Unregisters the push receiver and nulls the field so a second call does nothing.
     */
    public void disableNotifications() {
        if (null != mPushNotificationReceiver) {
            Context context = this.getApplicationContext();
            LocalBroadcastManager.getInstance(context).unregisterReceiver(mPushNotificationReceiver);
            mPushNotificationReceiver = null;
        }
    }

    /**
     * Drains the queue in arrival order and returns each entry as JSON (message, seqNo, optional
     * title and body) or as the message string; a second call right after returns an empty array.
     */
    public JSONArray getQueuedNotifications(boolean full) {
        JSONArray result = new JSONArray();
        if (!mAppNotifyQueue.isEmpty()) {
            NotificationDataModel obj = null;
            while((obj = mAppNotifyQueue.pollFirst()) != null) {
                if (full == true) {
                    JSONObject eventResult = new JSONObject();
                    try {
                        eventResult.put(NotificationsController.PLUGIN_RESULT_MESSAGE, obj.message);
                        eventResult.put(NotificationsController.PLUGIN_RESULT_SEQNO, obj.seqNo.toString());
                        if (null != obj.title) {
                            eventResult.put(NotificationsController.PLUGIN_RESULT_TITLE, obj.title);
                        }
                        if (null != obj.body) {
                            eventResult.put(NotificationsController.PLUGIN_RESULT_BODY, obj.body);
                        }
                    } catch (JSONException e) {
                        DebugLog.d(TAG, e.getLocalizedMessage());
                    }
                    result.put(eventResult);
                } else {
                    result.put(obj.message);
                }
            }
        }
        return result;
    }

    /**
     * Signed-in users only: acknowledges notifications for this app with no client id.
     */
    void postNotificationAcknowledgement() {
        // non-anon use only
        if (AWContainerApp.appConfig.getIsAnonymousUser() == false) {
            // post acknowledgement
            AWContainerApp.mNotificationsController.postAcknowledgement(
                mAppName, null, AWContainerApp.mNotificationsController,
                AWContainerApp.mPrefsController, new HttpRequestTask());
        }
    }

    /**
     * Anonymous users only: acknowledges with the session's client id in place of a user identity.
     */
    void postAnonNotificationAcknowledgement() {
        // anon use only
        if (AWContainerApp.appConfig.getIsAnonymousUser() == true) {
            // post acknowledgement with the client id
            AWContainerApp.mNotificationsController.postAcknowledgement(
                mAppName, AWContainerApp.mSessionController.getClientId(),
                AWContainerApp.mNotificationsController,
                AWContainerApp.mPrefsController, new HttpRequestTask());
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    //
    // This section manages Top Bar Cordova Callbacks
    //
    //////////////////////////////////////////////////////////////////////////////////////////////

    public String getAppName() {
        // Name of the loaded app or component; changes when loadWebApp switches apps.
        return mAppName;
    }

    /**
     * Either "app" or "component".
     */
    public String getType() {
        return mType;
    }

    /**
     * Shows the back button when it is enabled and the web view has history, when it is enabled
     * for a component, or when a retained JavaScript back callback is set.
     */
    public void updateBackButton() {
        if (null != mBackButton) {
            boolean show = false;
            if (mBackButtonEnabled && mCordovaWebView.canGoBack()) {
                show = true;
            } else if (mBackButtonEnabled && mType.equalsIgnoreCase("component")) {
                show = true;
            } else if (mBackButtonCallback && mBackButtonRetain)
            {
                show = true;
            }

            int backVisible = View.VISIBLE;
            if (show == false) {
                backVisible = View.GONE;
            }
            mBackButton.setVisibility(backVisible);
        }
    }

    /**
     * Turning it on shows the back image on LEFT_ONE; turning it off restores LEFT_ONE's default
     * hamburger or blank state.
     */
    public void enableBackButton(boolean flag) {
        mBackButtonEnabled = flag;
        if (mBackButtonEnabled == true) {
            mLayoutController.setButtonAppearance(LayoutController.ButtonName.LEFT_ONE, LayoutController.ButtonImage.BACK);
        }
        else {
            setHeaderButtonToDefault(LayoutController.ButtonName.LEFT_ONE);
        }
    }

    /**
     * In callback mode, sends the current top bar config to JavaScript. Without retain it also
     * turns the back button off, so the callback acts once. Otherwise it goes back one history
     * step on the UI thread.
     */
    public void backButtonTap() {
        if (mBackButtonCallback)
        {
            // JS handles navigation
            if (null != mBackButtonReceiver)
            {
                PluginResult result = new PluginResult(PluginResult.Status.OK, getTopBarConfig());
                // With retain the callback stays registered and the back button stays on for later
                // taps.
                if (mBackButtonRetain)
                {
                    result.setKeepCallback(true);
                }
                else
                {
                    enableBackButton(false);
                }
                mBackButtonReceiver.sendPluginResult(result);
            }
        }
        else
        {
            // web contents handles navigation
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (mCordovaWebView.canGoBack()) {
                        mCordovaWebView.backHistory();
                    }
                    // turn off the back button ...
                    enableBackButton(false);
                }
            };
            // The history step runs on the UI thread, since web view calls must be made there.
            runOnUiThread(runnable);
        }
    }

    /**
     * Passes the mask flag to the layout controller.
     */
    public void maskHeader(boolean flag)
    {
        mLayoutController.maskHeader(flag);
    }


    /**
     * Same as the two-argument form but with no tap callback, so custom taps only set the mock
     * flag.
     */
    public void setHeaderButtons(JSONArray config) {
        setHeaderButtons(config, null);
    }

    /**
     * Each call replaces every earlier configuration: the custom-handler set is cleared and the
     * callback replaced before the entries are applied.
     */
    public void setHeaderButtons(JSONArray config, CallbackContext callbackContext)
    {
        mButtonsWithCustomHandler.clear();
        mHeaderButtonsCordovaCallback = callbackContext;

        // An empty array resets all four buttons to their defaults.
        if(config.length() > 0) {
            for (int i = 0; i < config.length(); i++) {
                try {
                    JSONObject button = config.getJSONObject(i);
                    String function = button.getString("function");
                    int buttonId = button.getInt("button");

                    // "custom" sets an image by index, "text" sets a label, and both route taps to
                    // JavaScript; any other function restores the native default and native tap
                    // handling.
                    if ("custom".equals(function)) {
                        int image = button.getInt("image");
                        LayoutController.ButtonName name = LayoutController.ButtonName.getButtonName(buttonId);
                        LayoutController.ButtonImage img = LayoutController.ButtonImage.getButtonImage(image);
                        mLayoutController.setButtonAppearance(name, img);
                        mButtonsWithCustomHandler.remove(LayoutController.ButtonName.getButtonName(buttonId));
                        mButtonsWithCustomHandler.add(LayoutController.ButtonName.getButtonName(buttonId));
                    } else if ("text".equals(function)) {
                        LayoutController.ButtonName name = LayoutController.ButtonName.getButtonName(buttonId);
                        String text = button.getString("text");
                        mLayoutController.setButtonText(name, text);
                        mButtonsWithCustomHandler.remove(LayoutController.ButtonName.getButtonName(buttonId));
                        mButtonsWithCustomHandler.add(LayoutController.ButtonName.getButtonName(buttonId));
                    } else {
                        // Entries with an unknown function restore the default look and drop the
                        // button from the custom set.
                        setHeaderButtonToDefault(LayoutController.ButtonName.getButtonName(buttonId));
                        mButtonsWithCustomHandler.remove(LayoutController.ButtonName.getButtonName(buttonId));
                    }
                } catch (JSONException e) {
                    // A malformed entry, such as one missing "function" or "button", is logged and
                    // skipped; the remaining entries are still applied.
                    DebugLog.d(TAG, "setHeaderButtons", e);
                }
            }
        }
        else {
            setupHeaderView();
        }
    }

    /**
     * Stores the back callback and applies the config; missing keys default to false, so omitting
     * "backButtonVisible" turns the back button off.
     */
    public void setTopBarConfig(JSONObject config, CallbackContext callbackContext) {
        mBackButtonReceiver = callbackContext;
        // A missing or empty title leaves the current title unchanged.
        String title = config.optString("title");
        if (false == StringUtil.isNullOrEmpty(title)) {
            showAppTitle(title);
        }
        boolean callback = config.optBoolean("callback", false);
        boolean retain = config.optBoolean("retain", false);
        mBackButtonCallback = callback;
        mBackButtonRetain = retain;
        enableBackButton(config.optBoolean("backButtonVisible", false));
    }

    /**
     * Returns the shown title and the three back flags under the same keys that setTopBarConfig
     * reads, so JavaScript can read the state and send it back.
     */
    public JSONObject getTopBarConfig() {
        JSONObject result = new JSONObject();
        try {
            if (mTopBarTitle != null) {
                result.put("title", mTopBarTitle.getText().toString());
            }
            result.put("backButtonVisible", mBackButtonEnabled);
            result.put("callback", mBackButtonCallback);
            result.put("retain", mBackButtonRetain);
        } catch (JSONException e) {
            DebugLog.d(TAG, "getTopBarConfig", e);
        }
        return result;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    //
    // This section manages App Menus & Commands
    //
    //////////////////////////////////////////////////////////////////////////////////////////////

    public void configureAppCommands(JSONArray commands) {
        // Builds drawer entries from the command array, then recomputes separator visibility.
        mLayoutController.buildAppNavigation(commands);
        mLayoutController.setGroupSeparatorVisibility();
    }

    /**
     * Replaces any earlier menu callback; only the latest one receives commands.
     */
    public void enableMenus(CallbackContext callbackContext) {
        mMenuReceiver = callbackContext;
    }

    public void doAppMenuCommand(String label) {
        // Without a registered callback the label is dropped; keepCallback allows repeated
        // commands.
        if (null != mMenuReceiver) {
            PluginResult result = new PluginResult(PluginResult.Status.OK, label);
            result.setKeepCallback(true);
            mMenuReceiver.sendPluginResult(result);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    //
    // This section manages Deep Links
    //
    //////////////////////////////////////////////////////////////////////////////////////////////

    public void registerDeepLinkReceiver(CallbackContext callbackContext) {
        // Unregistering first also nulls mDeepLinkCallback, so the new callback must be stored
        // afterwards.
        unregisterDeepLinkReceiver();
        mDeepLinkCallback = callbackContext;

        Context context = this.getApplicationContext();
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        // Forwards the "launchUrl" extra of each deep-link broadcast to JavaScript; broadcasts
        // without extras or without that key are ignored.
        mDeepLinkReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String intentAction = intent.getAction();
                if ("com.weldero.mobile.android.deeplink.received".equals(intentAction)) {
                    Bundle extras = intent.getExtras();
                    if (null != extras) {
                        String url = extras.getString("launchUrl");
                        if (null != url) {
                            // pass the launch URL to the JS callback
                            PluginResult result = new PluginResult(PluginResult.Status.OK, extras.getString("launchUrl"));
                            // keepCallback keeps JavaScript subscribed for later deep links.
                            result.setKeepCallback(true);
                            mDeepLinkCallback.sendPluginResult(result);
                        }
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.weldero.mobile.android.deeplink.received");
        localBroadcastManager.registerReceiver(mDeepLinkReceiver, intentFilter);
    }

    public void unregisterDeepLinkReceiver() {
        // The callback is cleared even when no receiver was registered.
        mDeepLinkCallback = null;
        if (null != mDeepLinkReceiver) {
            Context context = this.getApplicationContext();
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
            localBroadcastManager.unregisterReceiver(mDeepLinkReceiver);
            mDeepLinkReceiver = null;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Cordova WebView support
    //
    //////////////////////////////////////////////////////////////////////////////////////////////

    public PluginManager getPluginManager() {
        // Gives access to the web view's plugin manager.
        return mCordovaWebView.getPluginManager();
    }

     /**
     * Sets the url page being displayed in the Swipe Container
     * @param pageUrl the url to load
     */
    public void setPageUrl(final String pageUrl) {
        WebView newWebView = new WebView(this);
        newWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }
        });
        newWebView.loadUrl(pageUrl);
        newWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The new view is added inside each direct child of the swipe container that is an
        // AWWebView.
        for (int i = 0; i < mSwipeContainer.getChildCount(); ++i) {
            if (mSwipeContainer.getChildAt(i) instanceof AWWebView) {
                ((ViewGroup) mSwipeContainer.getChildAt(i)).addView(newWebView);
            }
        }
    }

    /**
     * Returns this activity, which Cordova uses wherever it needs one.
     */
    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * The permission request and check methods all throw UnsupportedOperationException.
     */
    @Override
    public void requestPermission(CordovaPlugin plugin, int requestCode, String permission){
        throw new UnsupportedOperationException();
    }

    @Override
    public void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean hasPermission(String permission) {
        throw new UnsupportedOperationException();
    }

    /**
     * Passes permission results to Cordova's interface, which sends them on to the plugin that
     * asked; a JSONException is only logged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        try
        {
            mCordovaInterface.onRequestPermissionResult(requestCode, permissions, grantResults);
        }
        catch (JSONException e)
        {
            LOG.d(TAG, "JSONException: Parameters fed into the method are not valid");
            DebugLog.d(TAG, "onRequestPermissionsResult", e);
        }
    }




    //////////////////////////////////////////////////////////////////////////////////////////////
    //
    // This section launches modal webviews
    //
    //////////////////////////////////////////////////////////////////////////////////////////////
    public void showModalExternalWebview(String url, String title, String closeTitle, JSONObject headers) {
        // Opens an external URL in a modal activity; headers are passed as a JSON string only when
        // given.
        Intent intent = new Intent(this, ModalExternalWebviewActivity.class);
        intent.putExtra(ModalExternalWebviewActivity.TITLE, title);
        intent.putExtra(ModalExternalWebviewActivity.URL, url);
        intent.putExtra(ModalExternalWebviewActivity.CLOSE_TITLE, closeTitle);
        if(null != headers) {
            intent.putExtra(ModalExternalWebviewActivity.HEADERS, headers.toString());
        }
        startActivity(intent);
    }

    /**
     * Opens a URL in a modal app web view, passing the current app name and type with it.
     */
    public void showModalAppWebView(String url, String title, String closeTitle) {
        Intent intent = new Intent(this, ModalAppWebviewActivity.class);
        intent.putExtra(ModalAppWebviewActivity.TITLE, title);
        intent.putExtra(ModalAppWebviewActivity.URL, url);
        intent.putExtra(ModalAppWebviewActivity.CLOSE_TITLE, closeTitle);
        intent.putExtra(ModalAppWebviewActivity.APP_NAME, this.mAppName);
        intent.putExtra(ModalAppWebviewActivity.TYPE, this.mType);
        startActivity(intent);
    }

    /**
     * Asks the layout controller to toggle the side drawer.
     */
    public void toggleHamburgerMenu() {
        mLayoutController.toggleSideView();
    }

    /**
     * Returns null when the sequence number or the list is null; a seqNo that is not a decimal
     * number makes Long.parseLong throw NumberFormatException.
     */
    public NotificationDataModel getNotificationBySeqNo(String seqNo, NotificationsListDataModel data) {
        NotificationDataModel result = null;
        if(null != seqNo) {
            if(null != data) {
                result = data.get(Long.parseLong(seqNo));
            }
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        // Back presses are ignored until onResume's delayed task re-enables them.
        if(getHardwareBackButtonEnabled()) {
            super.onBackPressed();
        }
        else {
            Log.d(TAG, "View resume not finished...");
        }
    }

    /**
     * Moves the drawer layout up while the keyboard is open by setting its bottom margin; the
     * layout params must be FrameLayout.LayoutParams for the casts to hold.
     */
    SoftKeyboardStateHelper.SoftKeyboardStateListener softKeyboardStateListener = new SoftKeyboardStateHelper.SoftKeyboardStateListener(){
        @Override
        public void onSoftKeyboardOpened(int keyboardHeight) {
            Log.d(TAG, "keyboard opened");
            Rect r = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
            // The top of the visible frame is taken as the status bar height. For example, an 800
            // px keyboard with a 60 px top gives a 740 px bottom margin.
            int statusBarHeight = r.top;
            View v = findViewById(R.id.drawer_layout);
            if(null != v) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
                lp.setMargins(0, 0, 0, keyboardHeight - statusBarHeight);
                v.setLayoutParams(lp);
            }
        }

        @Override
        public void onSoftKeyboardClosed() {
            Log.d(TAG, "keyboard closed");
            View v = findViewById(R.id.drawer_layout);
            if(null != v) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
                // A zero margin puts the drawer layout back where it was before the keyboard
                // opened.
                lp.setMargins(0, 0, 0, 0);
                v.setLayoutParams(lp);
            }
        }
    };

    /**
     * Set false and then true again by onResume; onBackPressed reads it.
     */
    public void setHardwareBackButtonEnable(boolean enable) {
        mHardwareBackButtonEnabled = enable;
    }

    public boolean getHardwareBackButtonEnabled() {
        return mHardwareBackButtonEnabled;
    }

    /**
     * Empty hook called from onCreate after the layout is built; subclasses override it to attach
     * their own handlers.
     */
    protected void addEventHandlers() {
    }

    /**
     * Sets the one-shot callback that activityResult prefers over the plugin callback.
     */
    public void setAppWorksActivityResultCallback(ActivityResultCallback callback) {
        mActivityResultCallback = callback;
    }

    /**
     * Created at the end of onCreate for the app named in the launch intent; it is not replaced
     * when loadWebApp switches apps.
     */
    public RealmController getRealmController() {
        return mRealmController;
    }

}
