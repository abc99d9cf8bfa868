package com.weldero.mobile.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.appControllers.AppInstallController;
import com.weldero.mobile.android.appControllers.AppListController;
import com.weldero.mobile.android.appControllers.DefaultAppInstaller;
import com.weldero.mobile.android.helpers.AppCompareHelper;
import com.weldero.mobile.android.models.AppDataModel;

/**
 * <p>
 * This activity is used on startup when the container app is setup to display
 * only a single app.
 * <p>
 * The activity installs or updates the app if needed and then launches it.
 * If the install fails, it displays a retry button.
 */
public class SingleAppStartActivity extends AWActivity {
    private static final String TAG = "SingleAppStartActivity";
    private String mAppName = null;
    private Button mRetryButton;
    private final DefaultAppInstaller defaultAppInstaller = new DefaultAppInstaller();
    private Bundle mLaunchNotification = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Loads the single app's name before anything else, because the intent check, the app
        // lookup and every install step key on mAppName.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_startup);
        mAppName = AWContainerApp.appConfig.getSingleAppName();
        mRetryButton = (Button) findViewById(R.id.startup_retry_button);
        AWContainerApp.setBackgroundGradient(findViewById(R.id.startup_page));
        addEventListeners();
        configureLogo();

        // ensure this activity was triggered for the single app
        Intent intent = getIntent();
        // A launch notification is kept only when both extras are present and the named app is the
        // configured single app; otherwise mLaunchNotification stays null and the app launches
        // without it.
        if (intent.hasExtra("launch_app_name") && intent.hasExtra("notify_bundle")) {

            String launchAppName = intent.getStringExtra("launch_app_name");
            Bundle notifyBundle = intent.getBundleExtra("notify_bundle");

            if (mAppName.equals(launchAppName)) {
                mLaunchNotification = notifyBundle;
            }
        }

        AppDataModel app = AWContainerApp.mAppsListData.get(mAppName);

        if (app == null) {
            // give us a chance to fetch it if we don't have it yet
            final SingleAppStartActivity thisActivity = this;
            // The Handler is created on the UI thread, so the delayed block runs there too. The
            // one-second delay gives the app list time to load before a second lookup.
            Handler handler = new Handler();
            handler.postDelayed(() -> {
                // When offline, the gateway list won't arrive, so the installed list is swapped in
                // before looking the app up again.
                if (AWContainerApp.mSessionController.isWorkingOffline()) {
                    // try to fall back to the installed list
                    AWContainerApp.mAppListController.useInstalledAppList();
                }

                AppDataModel app1 = AWContainerApp.mAppsListData.get(mAppName);
                // app1 may still be null; proceedToLaunch then fails canLaunchApp and shows the
                // error screen.
                thisActivity.proceedToLaunch(app1);
            }, 1000);
        } else {
            proceedToLaunch(app);
        }
    }

    private void configureLogo() {
        ImageView combinedImageView = (ImageView) findViewById(R.id.login_combined_image);
        ImageView brandImageView = (ImageView) findViewById(R.id.login_brand_image);
        TextView appName = (TextView) findViewById(R.id.login_app_name);

        // Either the combined image alone, or the brand image plus heading text, is shown. Each
        // view is optional in the layout, hence the null checks.
        if (AWContainerApp.appConfig.getLoginUseCombinedImage()) {
            if (brandImageView != null) {
                brandImageView.setVisibility(View.GONE);
            }

            if (appName != null) {
                appName.setVisibility(View.GONE);
            }

            if (combinedImageView != null) {
                combinedImageView.setVisibility(View.VISIBLE);
            }
        } else {
            if (appName != null) {
                appName.setText(AWContainerApp.appConfig.getLoginHeading());
                appName.setVisibility(View.VISIBLE);
            }

            if (brandImageView != null) {
                brandImageView.setVisibility(View.VISIBLE);
            }

            if (combinedImageView != null) {
                combinedImageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * This generally is called after fetching the app
     */
    private void proceedToLaunch(AppDataModel app) {

        // Anonymous sessions get two fallbacks before the error screen: the cached list entry,
        // then a bundled default install.
        if (!canLaunchApp(app)) {
            if ("anonymous".equals(AWContainerApp.mSessionController.getLoginType())) {
                // check the cache list if we have it
                if (AWContainerApp.mAppListController.getCacheList().containsKey(mAppName)) {
                    // Copies the cached entry into mAppsListData so later lookups by mAppName,
                    // including beginAppInstall, find it.
                    AWContainerApp.mAppsListData.put(mAppName, AWContainerApp.mAppListController.getCacheList().get(mAppName));
                    startTheApp();
                    // finish() removes this startup screen from the back stack once the app is
                    // launched.
                    finish();
                    return;
                }

                // check default installed version
                String installedVersion = defaultAppInstaller.getDefaultAppVersion(mAppName);
                if (installedVersion != null) {
                    startLocalInstall();
                    return;
                }

                // fall through into "cannot launch" error display
            }
            postAppError();
            return;
        }

        // app was returned - check default installer version
        String installedVersion = defaultAppInstaller.getDefaultAppVersion(mAppName);
        // True only when a bundled version exists and is newer than the version in the app list.
        boolean shouldUpgradeToInstalledVersion = installedVersion != null && AppCompareHelper.isNewerVersion(installedVersion, app.version);

        // Both a newer bundled version and a non-runnable listed app lead to the default installer
        // when it has the app; otherwise the app is installed from the server.
        if (shouldUpgradeToInstalledVersion || !app.isRunnable()) {
            // the installed version is newer or the app isn't supposed to be run - check the default installer again
            if (defaultAppInstaller.isDefaultAppAvailable(mAppName)) {
                // we have a later version of the app - check gateway to compare versions
                defaultAppInstaller.compareVersions(new DefaultAppInstaller.defaultInstallVersionCallback() {

                    @Override
                    public void useLocal() {
                        // use installed version
                        DebugLog.d(TAG, "Local version is newer or equal... installing local version");
                        startLocalInstall();
                    }

                    @Override
                    public void useRemote() {
                        // install using remote version
                        DebugLog.d(TAG, "Gateway version is newer... installing gateway version");
                        beginAppInstall();
                    }

                    @Override
                    public void error(DefaultAppInstaller.ErrorCode errorCode) {

                        // ok lets look closer at the error here
                        if (errorCode == DefaultAppInstaller.ErrorCode.GATEWAY_VERSION_NOT_AVAILABLE) {
                            // this we can still install... just use installed version
                            DebugLog.d(TAG, "Obtaining gateway app version failed... installing default version");
                            // Only this error code falls back to the bundled version.
                            startLocalInstall();
                        }

                    }
                });
            } else {
                beginAppInstall();
            }
        }
        else {
            // An update runs only when auto-update is enabled and the app is reported as
            // "updatable"; otherwise the current install is launched as is.
            if (AWContainerApp.appConfig.getIsSingleAppAutoUpdate() && "updatable".equals(app.installStatus)) {
                // we need to do an update
                beginAppInstall();
            } else {
                startTheApp();
                finish();
            }
        }
    }

    /**
     * Conditions for launching the app
     */
    private boolean canLaunchApp(AppDataModel app) {
        if (app == null) {
            return false;
        }

        // in the case of a hidden app, being able to run does not matter
        if (!app.isViewable()) {
            return false;
        }

        // Anonymous mode skips the online and offline checks.
        if ("anonymous".equals(AWContainerApp.mSessionController.getLoginType())) {
            // this is for anonymous single-app mode only
            return true;
        }

        // Signed in online is enough; offline requires the app to be marked available offline.
        return AWContainerApp.mSessionController.isSignedInOnline() || (AWContainerApp.mSessionController.isWorkingOffline() && app.availableOffline);
    }

    private void startLocalInstall() {
        defaultAppInstaller.installDefaultApp(new DefaultAppInstaller.defaultInstallerCallback() {
            @Override
            public void complete() {
                startTheApp();
                finish();
            }

            @Override
            public void appInstalled(String packagedAppName) { }

            @Override
            public void error(DefaultAppInstaller.ErrorCode errorCode) {
                // A failed bundled install falls back to the server install. Other error codes
                // take no action here.
                if (errorCode == DefaultAppInstaller.ErrorCode.INSTALLATION_ERROR) {
                    // simply plan to install the gateway version
                    DebugLog.d(TAG, "Default install failed... installing gateway version");
                    beginAppInstall();
                }
                
            }
        });
    }

    /**
     * Install app from server, and then display the app once complete.
     */
    private void beginAppInstall() {
        // Reads the entry again rather than taking a parameter, so an entry replaced by the cache
        // or a reloaded list is used.
        AppDataModel app = AWContainerApp.mAppsListData.get(mAppName);

        if (app != null) {
            // "$1" in the string resource is the placeholder for the app's display name.
            String bodyText = getResources().getString(R.string.app_update_body).replace("$1", app.displayName);
            TextView appInstallTextView = (TextView) findViewById(R.id.startup_wait);
            appInstallTextView.setText(bodyText);

            final AppDataModel finalApp = app;
            AppInstallController controller = new AppInstallController(this, mAppName, "app");
            controller.setCompleteCallback((boolean updated) -> {

                // After a successful install the launch checks run again against the same app
                // entry.
                if (updated)
                    proceedToLaunch(finalApp);
                else
                    postAppError();

            });
            controller.startInstall();
        } else {
            postAppError();
        }
    }

    /**
     * Error state: message and retry button shown, spinner hidden. retry() reverses each of these.
     */
    private void postAppError() {
        TextView errorText = (TextView) findViewById(R.id.startup_error);
        errorText.setText(R.string.app_install_error);
        findViewById(R.id.startup_error_container).setVisibility(View.VISIBLE);
        findViewById(R.id.startup_spinner).setVisibility(View.INVISIBLE);
        mRetryButton.setVisibility(View.VISIBLE);
    }

    private void retry() {
        TextView errorText = (TextView) findViewById(R.id.startup_error);
        errorText.setText("");
        findViewById(R.id.startup_error_container).setVisibility(View.INVISIBLE);
        findViewById(R.id.startup_spinner).setVisibility(View.VISIBLE);
        mRetryButton.setVisibility(View.INVISIBLE);

        final SingleAppStartActivity thisActivity = this;
        // The gateway list is reloaded before installing, so beginAppInstall reads a fresh entry.
        AWContainerApp.mAppListController.requestGatewayAppList(new AppListController.AppListLoadCallback() {
            @Override
            public void onLoaded() {
                thisActivity.beginAppInstall();
            }

            @Override
            public void onError() {
                thisActivity.postAppError();
            }
        });
    }

    private void startTheApp() {
        // mLaunchNotification is null unless the starting intent targeted this app.
        AWContainerApp.mLauncher.launchApp(this, AWContainerApp.appConfig.getSingleAppName(), mLaunchNotification, null);
    }

    protected void addEventListeners() {
        final SingleAppStartActivity thisActivity = this;
        mRetryButton.setOnClickListener(view -> thisActivity.retry());
    }

    @Override
    public void activityResult(int requestCode, int resultCode, Intent data) {
        // unused for this activity
    }
}
