/*
 * Takes the app from a splash screen through location permission, a session check and sign-in,
 * then loads post-sign-in data and hands off to the base activity. After an 800 ms splash delay
 * the start screen is shown, location permission is resolved, and checkSession either continues
 * with a valid session or picks a SignInScreen from the stored login type and starts the matching
 * activity for a result. onActivityResult routes each returned request code to the next step.
 * After sign-in, the MDM policy update, app list load and notification load are started together,
 * and each one calls showNextPage when it completes. showNextPage only goes on once all three
 * completion flags are set. finishStartup then either returns RESULT_OK to a file-receiving caller
 * or opens the base activity, and finishes this activity.
 */
package com.weldero.mobile.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.AppConfig;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.StringUtil;
import com.weldero.mobile.android.appControllers.AppListController;
import com.weldero.mobile.android.appControllers.ComponentInstallController;
import com.weldero.mobile.android.appControllers.LauncherController;
import com.weldero.mobile.android.appControllers.LocationController;
import com.weldero.mobile.android.appControllers.MDMPolicyController;
import com.weldero.mobile.android.appControllers.NotificationsController;
import com.weldero.mobile.android.appControllers.OtdsController;
import com.weldero.mobile.android.appControllers.OtdsRefreshController;
import com.weldero.mobile.android.appControllers.PinController;
import com.weldero.mobile.android.appControllers.PrefsController;
import com.weldero.mobile.android.appControllers.ServerController;
import com.weldero.mobile.android.appControllers.SessionController;
import com.weldero.mobile.android.appControllers.UserProfileController;
import com.weldero.mobile.android.helpers.AlertDialogHelper;
import com.weldero.mobile.android.models.MdmPolicyDataModel;
import com.weldero.mobile.android.models.NotificationDataModel;
import com.weldero.mobile.android.models.UserDataModel;

public class StartupActivity extends Activity {
    private static final String TAG = StartupActivity.class.getSimpleName();

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult;
     * APP_WIPE_REQUEST is used for WipeActivity, and the values must stay distinct or results
     * would be routed to the wrong step.
     */
    public static final int NORMAL_LOGIN = 10;
    public static final int OTDS_LOGIN = 20;
    public static final int OFFLINE_LOGIN = 30;
    public static final int SETTINGS_SCREEN = 40;
    public static final int PIN_SETUP_SCREEN = 50;
    public static final int APP_WIPE_REQUEST = 3;
    public static final int SERVER_SCREEN = 60;

    /**
     * Launch extras read from the starting intent in onCreate and consumed in finishStartup and
     * launchRequestedApp; mFileLaunch is true only when the "sender" extra equals "fileReceiver".
     */
    private String mLaunchApp = null;
    private Bundle mLaunchBundle = null;
    private boolean mFileLaunch = false;

    private ImageButton mSettingsButton = null;
    private ProgressBar mLoadingSpinner = null;
    private Button mRetryButton = null;
    private TextView mErrorText = null;

    private UserDataModel mUserProfile = null;
    /**
     * Completion flags gating showNextPage; all three must be true before startup moves on, and a
     * valid existing session sets them all at once.
     */
    private boolean mMdmRequestComplete = false;
    private boolean mAppListRequestComplete = false;
    private boolean mNotificationCacheLoaded = false;

    private AlertDialog mDialog;

    /**
     * Result of calculateSignInScreen; showSignInScreen maps each value to an activity or action,
     * and UNDETERMINED falls through to the error UI with a retry button.
     */
    public enum SignInScreen {

        SERVER, LEGACY, OTDS, OFFLINE, ANONYMOUS, OAUTH, UNDETERMINED
    }

    private PinController mPinController = new PinController();
    private OtdsController mOtdsController = new OtdsController();
    /**
     * App-wide instances taken from AWContainerApp when the activity is constructed, so state such
     * as session and prefs is shared with other screens; the pin, OTDS and server controllers
     * above and below are created per activity.
     */
    private PrefsController mPrefsController = AWContainerApp.mPrefsController;
    private SessionController mSessionController = AWContainerApp.mSessionController;
    private MdmPolicyDataModel mMdmPolicyDataModel = AWContainerApp.mMdmPolicyDataModel;
    private MDMPolicyController mMdmPolicyController = AWContainerApp.mMdmPolicyController;
    private AppConfig mAppConfig = AWContainerApp.appConfig;
    private LocationController mLocationController = AWContainerApp.mLocationController;
    private AppListController mAppListController = AWContainerApp.mAppListController;
    private NotificationsController mNotificationsController = AWContainerApp.mNotificationsController;
    private LauncherController mLauncher = AWContainerApp.mLauncher;

    ServerController mServerController = new ServerController();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The isTablet resource chooses which rotation setting applies; the screen is locked to
        // portrait unless that setting allows rotation.
        if (getResources().getBoolean(R.bool.isTablet)) {
            if (mAppConfig.getAllowRotationTablet() == false) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } else {
            if (mAppConfig.getAllowRotationPhone() == false) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        Intent intent = getIntent();
        mLaunchApp = intent.getStringExtra("launch_app_name");
        mLaunchBundle = intent.getBundleExtra("notify_bundle");

        // The nested null checks avoid calling equals on a missing "sender" extra; with no extras
        // at all mFileLaunch keeps its default of false.
        Bundle bundle = intent.getExtras();

        if (bundle != null) {
            if (bundle.getString("sender") != null) {
                if (bundle.getString("sender").equals("fileReceiver")) {
                    mFileLaunch = true;
                } else {
                    mFileLaunch = false;
                }
            } else {
                mFileLaunch = false;
            }
        }

        // The splash layout stays up for 800 ms before the start screen replaces it.
        setContentView(R.layout.splash);

        final Activity activity = this;

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // initControls has to run after this layout is set because it looks up its views,
                // and checkSession, reached through getLocation, changes those views' visibility.
                setContentView(R.layout.start_screen);

                initControls();

                // When permission is already granted, startup continues at once; otherwise the
                // request is shown and onRequestPermissionsResult continues the flow.
                if (mLocationController.hasPermissions(LocationController.PERMISSIONS, activity)) {
                    getLocation();
                } else {
                    mLocationController.requestPermissions(LocationController.PERMISSIONS, activity);
                }
            }
        }, 800);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // getLocation runs whatever the grant result is; it rechecks permission and goes straight
        // to checkSession when it was denied, so startup never waits on location.
        getLocation();
    }

    private void getLocation() {
        if (mLocationController.hasPermissions(LocationController.PERMISSIONS, this)) {
            // checkSession is deferred until monitoring reports completion, so the session check
            // follows location setup.
            mLocationController.startMonitoring(this, new LocationController.LocationPermissionCallback() {
                @Override
                public void onComplete() {
                    checkSession();
                }
            });
        } else {
            checkSession();
        }
    }

    public void initControls() {
        // Also called from showNextPage after the start screen layout is set again, which is why
        // the view fields and click listeners are bound here rather than once in onCreate.
        AWContainerApp.setBackgroundGradient(findViewById(R.id.start_screen));

        mSettingsButton = (ImageButton) findViewById(R.id.login_settings);
        mLoadingSpinner = (ProgressBar) findViewById(R.id.loading_spinner);
        mRetryButton = (Button) findViewById(R.id.retry_button);
        mErrorText = (TextView) findViewById(R.id.error_text);

        mSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToSettingsPage();
            }
        });

        mRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkSession();
            }
        });
    }

    /**
     * Error state: the settings and retry buttons and error text appear and the spinner hides;
     * retry calls checkSession, which reverses these visibilities.
     */
    private void showErrorMessage() {
        mSettingsButton.setVisibility(View.VISIBLE);
        mRetryButton.setVisibility(View.VISIBLE);
        mErrorText.setVisibility(View.VISIBLE);
        mLoadingSpinner.setVisibility(View.GONE);
    }

    /**
     * Shown once after a remote wipe; confirming clears the flag and reruns checkSession, which
     * then takes the normal path.
     */
    private void postRemoteWipeDialog() {
        AlertDialog.Builder alertDialogBuilder = AlertDialogHelper.create(this);
        alertDialogBuilder.setMessage(R.string.wipe_complete_notice).setPositiveButton(R.string.wipe_dialog_confirm,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mDialog.dismiss();
                        mPrefsController.clearPref("didRemoteWipe");
                        checkSession();
                    }
                });
        mDialog = alertDialogBuilder.create();
        mDialog.show();
    }

    private void checkSession() {
        // Each check starts from the loading state, hiding any error UI left from an earlier
        // attempt.
        mSettingsButton.setVisibility(View.GONE);
        mRetryButton.setVisibility(View.GONE);
        mErrorText.setVisibility(View.GONE);
        mLoadingSpinner.setVisibility(View.VISIBLE);

        if (mPrefsController.getPrefBoolean("didRemoteWipe", false)) {
            // The flag is cleared before the dialog appears, so another checkSession does not show
            // it a second time.
            mPrefsController.clearPref("didRemoteWipe");
            postRemoteWipeDialog();
        } else if (mSessionController.isSessionValid()) {
            // A valid session skips sign-in and the post-sign-in loads; setting all three flags
            // lets showNextPage pass its gate immediately.
            mAppListRequestComplete = true;
            mMdmRequestComplete = true;
            mNotificationCacheLoaded = true;

            showNextPage();
        } else {
            getSigninUrl();
            SessionController.getInstance().updateGatewayVersion();
        }
    }

    private void getSigninUrl() {

        // Without a stored server address the server page is opened; its SERVER_SCREEN result
        // calls getSigninUrl again.
        if (mPrefsController.hasPref("ServerAddress")) {
            if (mSessionController.testNetworkConnection(this)) {
                // Success and error both compute the screen from the login type the session holds
                // afterwards, so a failed request does not stop startup.
                mOtdsController.getOtdsLoginUrl(new OtdsController.LoginUrlCallback() {

                    @Override
                    public void onRequestComplete() {
                        showSignInScreen(calculateSignInScreen());
                    }

                    @Override
                    public void onRequestError() {
                        showSignInScreen(calculateSignInScreen());
                    }
                });
            } else { // No Connection, using offline.
                // With no network the login type is forced to "offline", so calculateSignInScreen
                // returns OFFLINE when offline access is permitted and a PIN exists, and
                // UNDETERMINED otherwise.
                mSessionController.setLoginType("offline");
                showSignInScreen(calculateSignInScreen());
            }
        } else { // No server address, show server page
            goToServerPage();
        }
    }

    /**
     * Branch order decides the result: a missing server wins, then anonymous, then offline. For
     * example, login type "normal" while isWorkingOffline is true still yields OFFLINE or
     * UNDETERMINED, not LEGACY. An unknown or null login type yields UNDETERMINED.
     */
    public SignInScreen calculateSignInScreen() {
        DebugLog.d(TAG, "Using " + mSessionController.getLoginType() + " login");
        if (!mPrefsController.hasPref("ServerAddress")) {
            return SignInScreen.SERVER;
        } else if ("anonymous".equals(mSessionController.getLoginType())) {
            return SignInScreen.ANONYMOUS;
        } else if ("offline".equals(mSessionController.getLoginType()) || mSessionController.isWorkingOffline()) {
            if (offlineAvailable()) {
                return SignInScreen.OFFLINE;
            } else {
                return SignInScreen.UNDETERMINED;
            }
        } else if ("normal".equals(mSessionController.getLoginType())) {
            return SignInScreen.LEGACY;
        } else if ("otds".equals(mSessionController.getLoginType())) {
            return SignInScreen.OTDS;
        } else if ("oauth2".equals(mSessionController.getLoginType())) {
            return SignInScreen.OAUTH;
        } else {
            return SignInScreen.UNDETERMINED;
        }
    }

    private void showSignInScreen(SignInScreen screen) {
        if (SignInScreen.SERVER.equals(screen)) {
            goToServerPage();
        } else if (SignInScreen.ANONYMOUS.equals(screen)) {
            doAnonymousSignIn();
        } else if (SignInScreen.LEGACY.equals(screen)) {
            goToSignInScreen();
        } else if (SignInScreen.OTDS.equals(screen)) {
            goToOtdsSigninScreen();
        } else if (SignInScreen.OAUTH.equals(screen)) {
            tryAutoAuthenticate();
        } else if (SignInScreen.OFFLINE.equals(screen)) {
            goToPinSigninScreen();
        } else {
            showErrorMessage();
        }
    }

    /**
     * Each goTo method starts an activity with its request code so that onActivityResult can pick
     * the next step.
     */
    private void goToSettingsPage() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivityForResult(intent, SETTINGS_SCREEN, null);
    }

    private void goToServerPage() {
        Intent intent = new Intent(this, ServerActivity.class);
        startActivityForResult(intent, SERVER_SCREEN, null);
    }

    private void goToSignInScreen() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivityForResult(intent, NORMAL_LOGIN, null);
    }

    private void goToOtdsSigninScreen() {
        // Cookies are cleared before the OTDS web view opens, so that sign-in does not reuse an
        // earlier session's cookies.
        mSessionController.clearCookies();
        Intent intent = new Intent(this, OtdsWebViewActivity.class);
        startActivityForResult(intent, OTDS_LOGIN, null);
    }

    private void goToPinSigninScreen() {
        Intent intent = new Intent(this, PinSignInActivity.class);
        startActivityForResult(intent, OFFLINE_LOGIN, null);
    }

    private void goToPinSetupScreen() {
        Intent intent = new Intent(AWContainerApp.Application, PinSetupActivity.class);
        startActivityForResult(intent, PIN_SETUP_SCREEN, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Checks run in order. Wipe and PIN setup results are handled whatever the result code. A
        // cancelled offline PIN sign-in shows the error UI, while any other cancel reruns
        // checkSession. OTDS_LOGIN is handled only for the "otds" and "oauth2" login types; any
        // other type falls through to the final error branch.
        if (requestCode == APP_WIPE_REQUEST) {
            if (resultCode == RESULT_OK) {
                // The accepted wipe continues with the profile held in mUserProfile by
                // getUserProfile; a declined wipe logs the session out and returns to sign-in.
                storeUserData(mUserProfile);
                doPostSignInActions();
            } else {
                mSessionController.clearSession();
                mSessionController.setSessionState(SessionController.SessionState.LOGGEDOUT);
                showSignInScreen(calculateSignInScreen());
            }
        } else if (requestCode == PIN_SETUP_SCREEN) {
            finishStartup();
        } else if (requestCode == OFFLINE_LOGIN && resultCode == RESULT_CANCELED) {
            showErrorMessage();
        } else if (resultCode == RESULT_CANCELED) {
            checkSession();
        } else if (requestCode == OTDS_LOGIN && "otds".equals(mSessionController.getLoginType())) {
            signInWithOTDSTicket();
        } else if (requestCode == OTDS_LOGIN && "oauth2".equals(mSessionController.getLoginType())) {
            getUserProfile();
        } else if (requestCode == NORMAL_LOGIN) {
            getUserProfile();
        } else if (requestCode == OFFLINE_LOGIN) {
            offlineStartup();
        } else if (requestCode == SETTINGS_SCREEN || requestCode == SERVER_SCREEN) {
            getSigninUrl();
            SessionController.getInstance().updateGatewayVersion();
        } else {
            showErrorMessage();
        }
    }

    /**
     * For OAuth a silent refresh is tried first; when it is not possible or it fails, the OTDS web
     * view is used, and its OTDS_LOGIN result with login type "oauth2" leads to getUserProfile.
     */
    private void tryAutoAuthenticate() {
        final OtdsRefreshController controller = new OtdsRefreshController();

        if (controller.canAutoAuthenticate()) {
            controller.otdsRefreshLogin(new OtdsRefreshController.otdsRefreshCallback() {
                @Override
                public void onRefreshComplete() {
                    getUserProfile();
                }

                @Override
                public void onRefreshError(String errorMessage) {
                    goToOtdsSigninScreen();
                }
            });
        } else {
            goToOtdsSigninScreen();
        }
    }

    private void signInWithOTDSTicket() {
        // The credentials are passed as null; only the login type read from the session is
        // supplied.
        mSessionController.doLogin(null,
                null,
                mSessionController.getLoginType(),
                new SessionController.NormalLoginCompleteCallback() {
                    @Override
                    public void onSuccess() {
                        getUserProfile();
                    }

                    @Override
                    public void onError(String message) {
                        DebugLog.e(TAG, "Sign in with OTDS Ticket failed");
                        showErrorMessage();
                    }
                }
        );
    }

    private void getUserProfile() {
        final UserProfileController userProfileController = new UserProfileController();

        userProfileController.requestUserProfile(userProfileController.getUserProfileUrl(), new UserProfileController.UserProfileControllerCallback() {
            @Override
            public void onSuccess(UserDataModel userData) {
                // When the profile belongs to a different user than the stored username, the
                // profile is kept and WipeActivity is asked to confirm a wipe; the answer arrives
                // as APP_WIPE_REQUEST.
                if (userProfileController.isDifferentUsername(mSessionController.getUsername(), userData)) {
                    DebugLog.d(TAG, "Username is different");
                    mUserProfile = userData;
                    displayWipeDialog();
                } else {
                    storeUserData(userData);
                    doPostSignInActions();
                }
            }

            @Override
            public void onError(String errorMessage) {
                DebugLog.e(TAG, errorMessage);
                showErrorMessage();
            }
        });
    }

    private void storeUserData(UserDataModel userData) {
        // Publishes the profile app-wide and persists the username and first name for later
        // sessions.
        AWContainerApp.mUserData = userData;
        mSessionController.setUsername(userData.userName);
        mPrefsController.setPrefString("firstName", userData.firstName);
    }

    private void displayWipeDialog() {
        Intent intent = new Intent(this, WipeActivity.class);
        // The "newuser" trigger selects the user-change dialog text in WipeActivity; the server
        // and token extras are handed on to WipeController through the intent.
        intent.putExtra("wipeTrigger", "newuser");
        intent.putExtra("serverAddress", mServerController.getServer());
        intent.putExtra("otagtoken", mSessionController.getOtagToken());
        intent.putExtra("otdsticket", mSessionController.getOtdsTicket());
        intent.putExtra("oauthtoken", mSessionController.getAccessToken());
        intent.putExtra("oauthtokentype", mSessionController.getTokenType());
        intent.putExtra("oauthrefreshtoken", mSessionController.getRefreshToken());
        intent.putExtra("sessionexpiry", mSessionController.getSessionExpiry());

        startActivityForResult(intent, APP_WIPE_REQUEST);
    }

    private void offlineStartup() {
        // The offline path skips MDM and gateway requests: the cached app list is loaded, then the
        // installed-app list is used, and then notifications are loaded. A notification error
        // still finishes startup; only an app cache error shows the error UI.
        mAppListController.loadAppCacheList(new AppListController.AppListLoadCallback() {
            @Override
            public void onLoaded() {
                mAppListController.setCallback(null);

                mAppListController.useInstalledAppList();
                mSessionController.loadNotifications(new NotificationsController.NotificationsLoadedCallback() {
                    @Override
                    public void onComplete() {
                        finishStartup();
                    }

                    @Override
                    public void onError() {
                        finishStartup();
                    }
                });
            }

            @Override
            public void onError() {
                showErrorMessage();
            }
        });
    }

    private void doAnonymousSignIn() {
        // Anonymous sign-in needs no profile fetch or wipe check and goes straight to the
        // post-sign-in work.
        doPostSignInActions();
    }

    private void doPostSignInActions() {
        // The MDM, app list and notification loads start here without waiting on each other. An
        // MDM or app list error shows the error UI, a notification error still counts as loaded,
        // and the component update and push token refresh are not gated at all.
        mSessionController.completeSigninProcess();
        mSessionController.sendClientProfile();

        mMdmPolicyController.doUpdate(new MDMPolicyController.MDMUpdateCallback() {
            @Override
            public void onSuccess() {
                mMdmRequestComplete = true;
                showNextPage();
            }

            @Override
            public void onError() {
                showErrorMessage();
            }
        });

        beginAppListCollection();
        beginNotificationListCollection();

        new ComponentInstallController().updateComponents();

        // The push token is refreshed only when cloudPushKey is null, empty or a null-value
        // string.
        if (!isFCMToken()) {
            AWContainerApp.Application.refreshGCMToken();
        }
    }

    private boolean isFCMToken() {
        return !StringUtil.isNullEmptyOrNullValue(AWContainerApp.mDeviceData.cloudPushKey);
    }

    private void beginAppListCollection() {
        // The cached list is loaded first and the gateway list is requested afterwards; the flag
        // is set only once the gateway list has loaded.
        mAppListController.loadAppCacheList(new AppListController.AppListLoadCallback() {
            @Override
            public void onLoaded() {
                mAppListController.requestGatewayAppList(new AppListController.AppListLoadCallback() {
                    @Override
                    public void onLoaded() {
                        mAppListRequestComplete = true;
                        showNextPage();
                    }

                    @Override
                    public void onError() {
                        showErrorMessage();
                    }
                });
            }

            @Override
            public void onError() {
                showErrorMessage();
            }
        });
    }

    private void beginNotificationListCollection() {
        mSessionController.loadNotifications(new NotificationsController.NotificationsLoadedCallback() {
            @Override
            public void onComplete() {
                mNotificationCacheLoaded = true;
                showNextPage();
            }

            @Override
            public void onError() {
                mNotificationCacheLoaded = true;
                showNextPage();
            }
        });
    }

    private boolean allRequestsComplete() {
        return mAppListRequestComplete && mMdmRequestComplete && mNotificationCacheLoaded;
    }

    private void showNextPage() {
        // Called by each loader as it completes. For example, if MDM finishes first, only
        // mMdmRequestComplete is true and the call returns; the load that sets the last flag moves
        // startup on.
        if (!allRequestsComplete()) {
            return;
        }

        // If the session is no longer valid, the start screen is rebuilt and sign-in restarts.
        // Otherwise a PIN is set up first when policy permits offline access and none exists, and
        // that screen's result leads to finishStartup.
        if (mSessionController.isSessionValid()) {
            if (pinRequiresSetup()) {
                goToPinSetupScreen();
            } else {
                finishStartup();
            }
        } else {
            setContentView(R.layout.start_screen);
            initControls();
            getSigninUrl();
            SessionController.getInstance().updateGatewayVersion();
        }
    }

    private void finishStartup() {

        // A file launch only reports RESULT_OK back to the caller and starts no base activity; the
        // flag is reset before finishing.
        if (mFileLaunch) {
            mFileLaunch = false;
            setResult(RESULT_OK);
        } else {
            Intent intent = new Intent(this, AWContainerApp.Application.getBaseActivityClass());
            // A notification launch marks the notification read and forwards the app name and
            // bundle to the base activity.
            if (mLaunchApp != null && mLaunchBundle != null) {
                markAsRead(mLaunchBundle);
                intent.putExtra("launch_app_name", mLaunchApp);
                intent.putExtra("notify_bundle", mLaunchBundle);
            }
            startActivity(intent);

            // In single-app mode only the base activity receives the requested app; otherwise it
            // is also launched directly from here.
            if (mLaunchApp != null && !mAppConfig.isInSingleAppMode()) {
                launchRequestedApp();
            }
        }

        finish();
    }

    public void launchRequestedApp() {
        // The fields are cleared after launching, so a repeated call does not open the app again.
        if (mLaunchApp != null) {
            if (mLaunchBundle != null) {
                markAsRead(mLaunchBundle);
                mLauncher.launchApp(this, mLaunchApp, mLaunchBundle, null);
            } else {
                mLauncher.launchApp(this, mLaunchApp, null, null);
            }
            mLaunchApp = null;
            mLaunchBundle = null;
        }
    }

    private void markAsRead(Bundle lastBundle) {
        // Rebuilds the notification from its bundle, stores it as read, and records its sequence
        // number in the controller's list.
        NotificationDataModel eventData = new NotificationDataModel(lastBundle);

        eventData.read = true;
        mNotificationsController.addEvent(eventData, true);
        mNotificationsController.addGCMSeqNoToList(eventData.seqNo);
    }

    /**
     * Anonymous users never need a PIN. Otherwise setup is needed exactly when offline access is
     * permitted and no PIN exists, which is the state where offlineAvailable is false only because
     * of the PIN: permitted with no PIN means setup is needed, and permitted with a PIN means
     * offline sign-in is available.
     */
    private boolean pinRequiresSetup() {
        if ("anonymous".equals(mSessionController.getLoginType())) {
            return false;
        } else {
            return mMdmPolicyDataModel.offlineAccessPermitted && !mPinController.isPinSetup();
        }
    }

    private boolean offlineAvailable() {
        return mMdmPolicyDataModel.offlineAccessPermitted && mPinController.isPinSetup();
    }
}
