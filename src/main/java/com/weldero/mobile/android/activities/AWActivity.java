/*
 * Base screen for the container app's activities. On create it locks portrait orientation when the
 * app config forbids rotation for this device class, and opens SettingsActivity if the launching
 * intent carries a settings update. Subclasses build their page with addLayoutWithAccessories,
 * which creates the layout, side menu and launcher controllers that appLaunched relies on later.
 * From onResume to onPause, a local broadcast receiver re-tests the session connection on each
 * status broadcast and slides the offline bar in or out. onActivityResult handles the auth refresh
 * first, then passes every result to the subclass's activityResult.
 */
package com.weldero.mobile.android.activities;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.appControllers.SessionController;
import com.weldero.mobile.android.helpers.AlertDialogHelper;
import com.weldero.mobile.android.models.SettingsUpdate;
import com.weldero.mobile.android.viewControllers.LauncherViewController;
import com.weldero.mobile.android.viewControllers.LayoutController;
import com.weldero.mobile.android.viewControllers.NavMenuViewController;

public abstract class AWActivity extends Activity {

    /* ++++++++++ Child Abstract Methods ++++++++++ */

    public abstract void activityResult(int requestCode, int resultCode, Intent data);


    /* ++++++++++ Common Elements ++++++++++ */
    public LayoutController mLayoutController = null;
    /**
     * Set only by addLayoutWithAccessories; stays null on activities that build their view another
     * way.
     */
    public NavMenuViewController mNavController = null;
    public LauncherViewController mLaunchViewController = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // if lock rotation settings then lock to portrait for current activity
        if (getResources().getBoolean(R.bool.isTablet)) {
            // The tablet or phone choice comes from the isTablet boolean resource, so each device
            // class can have its own rotation setting.
            if (!AWContainerApp.appConfig.getAllowRotationTablet()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } else {
            if (!AWContainerApp.appConfig.getAllowRotationPhone()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        // Make sure if we get a settings update message, we launch the settings
        // page. Make sure to pass the message into the settings activity as well.
        SettingsUpdate update = SettingsUpdate.getSettingsUpdate(getIntent());
        // This activity still finishes creating; SettingsActivity is started on top of it and gets
        // the update under the "settings.update" extra.
        if (update != null) {
            Intent showSettings = new Intent(AWActivity.this, SettingsActivity.class);
            showSettings.putExtra("settings.update", update);
            startActivity(showSettings);
        }
    }

    /**
     * Uses the standard main_frame layout as the outer frame.
     */
    protected void addLayoutWithAccessories(Integer contentLayoutId, Integer headerResourceId) {
        addLayoutWithAccessories(com.weldero.mobile.android.R.layout.main_frame, contentLayoutId, headerResourceId);
    }

    /**
     * The side and top layouts must be loaded before the nav and launcher controllers are built,
     * because those controllers wrap getSideView and getTopView. A null content or header id skips
     * that part of the page.
     */
    protected void addLayoutWithAccessories(int mainFrameId, Integer contentLayoutId, Integer headerResourceId) {
        // Inflate main layout
        mLayoutController = new LayoutController(this, mainFrameId);

        // Load menu layout
        mLayoutController.loadSideLayout(com.weldero.mobile.android.R.layout.side_menu);

        // load launcher layout
        mLayoutController.loadTopLayout(com.weldero.mobile.android.R.layout.app_switcher);

        // Load page layout
        if (contentLayoutId != null) {
            mLayoutController.loadContentLayout(contentLayoutId);
        }

        // Load header layout
        if (headerResourceId != null) {
            mLayoutController.loadHeaderLayout(headerResourceId);
        }

        // Retrieve side view
        mNavController = new NavMenuViewController(this, (ViewGroup) mLayoutController.getSideView());

        // Retrieve launch view
        mLaunchViewController = new LauncherViewController(this, (ViewGroup) mLayoutController.getTopView(), AWContainerApp.mLauncher);
    }

    // Retrieve the session controller
    public SessionController getSessionController() {
        // Every activity shares this single app-wide session controller.
        return AWContainerApp.mSessionController;
    }

    public void onStop() {
        super.onStop();
        // Views are released after the platform stop; onRestart runs only after onStop, so each
        // rebind follows a release.
        releaseViewsFromAppControllers();
    }

    /**
     * Empty hook; subclasses override it to detach their views from app-level controllers while
     * stopped.
     */
    protected void releaseViewsFromAppControllers() {

    }

    public void onRestart() {
        super.onRestart();
        bindViewsToAppControllers();
    }

    /**
     * Empty hook called on restart; it should undo whatever releaseViewsFromAppControllers did.
     */
    protected void bindViewsToAppControllers() {

    }


    /********** Offline indicator **********/
    public void indicateOffline(boolean state, boolean animate) {
        final View offlineBar = getOfflineIndicatorView();
        // Layouts without an offline_indicator view get null here, and the call does nothing.
        if (offlineBar != null) {
            final ViewGroup.LayoutParams params = offlineBar.getLayoutParams();

            // Starting from the current measured height lets a new animation carry on from where
            // the bar is. Hiding a fully shown bar animates 96 down to 0 over 200 ms.
            int startHeight = offlineBar.getMeasuredHeight();
            // Given as raw pixels to LayoutParams.height, not as density-independent units.
            Integer endHeight = 96;
            if (!state) {
                endHeight = 0;
            }
            if (animate) {
                ValueAnimator slideAnimation = ValueAnimator.ofInt(startHeight, endHeight);
                slideAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        Integer value = (Integer) animation.getAnimatedValue();
                        // Each frame writes into the same params object and sets it again so the
                        // bar is laid out anew.
                        params.height = value;
                        offlineBar.setLayoutParams(params);
                    }
                });
                slideAnimation.setDuration(200);
                slideAnimation.start();
            } else {
                params.height = endHeight;
                offlineBar.setLayoutParams(params);
            }
        }
    }

    public View getOfflineIndicatorView() {
        return findViewById(R.id.offline_indicator);
    }

    public void appLaunched(final String appID) {
        // When an app is launched, we hide the top view to display the app.
        if (mLayoutController != null) {
            final AWActivity activity = this;
            // The app is launched only after the top view has finished hiding. A null appID just
            // hides the view, and with no layout controller nothing happens at all.
            mLayoutController.hideTopView(new LayoutController.LayoutTransitionCallback() {
                @Override
                public void onTransitionComplete() {
                    // Launch the app if an appID was supplied
                    if (appID != null) {
                        AWContainerApp.mLauncher.launchApp(activity, appID, null, null);
                    }
                }
            });
        }
    }

    // Error Dialogs
    public void postErrorDialog(int messageStringID, Integer buttonTxtID, Integer titleID) {

        // Null button or title ids fall back to the generic dismiss text and error title.
        int buttonText = R.string.error_dialog_dismiss;
        if (buttonTxtID != null)
            buttonText = buttonTxtID;

        int title = R.string.error_dialog_title;
        if (titleID != null)
            title = titleID;

        // On the UI, from a strings file
        Resources resources = getResources();
        // Resolves all three ids to strings and hands them to the String overload.
        postErrorDialog(resources.getString(messageStringID), resources.getString(buttonText), resources.getString(title));
    }


    public void onResume() {
        super.onResume();
        // Receiving starts on resume and stops on pause, so only the foreground activity reacts.
        // The immediate test catches connection changes made while paused.
        registerNetStatusReceiver();
        testConnectionChange();
    }

    public void onPause() {
        super.onPause();
        unregisterNetStatusReceiver();
    }

    public void postErrorDialog(String message, String buttonText, String title) {
        // The dialog has a single negative button with no click listener.
        AlertDialogHelper.create(this)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(buttonText, null)
                .show();
    }

    /**
     * Non-null only between registerNetStatusReceiver and unregisterNetStatusReceiver.
     */
    private BroadcastReceiver mNetStatReceiver = null;

    private void registerNetStatusReceiver() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getApplicationContext());

        final AWActivity worker = this;
        mNetStatReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                worker.testConnectionChange();
            }
        };

        // Only broadcasts with exactly this action trigger a re-test.
        IntentFilter intentFilter = new IntentFilter("com.weldero.mobile.android.sessioncontroller.connectstatus");
        lbm.registerReceiver(mNetStatReceiver, intentFilter);
    }

    private void unregisterNetStatusReceiver() {
        // Makes unregistering a no-op when nothing was registered; clearing the field makes the
        // next resume create a fresh receiver.
        if (mNetStatReceiver != null) {
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getApplicationContext());
            lbm.unregisterReceiver(mNetStatReceiver);
        }
        mNetStatReceiver = null;
    }

    /**
     * Stops overlapping connection tests; it is set before a test starts and cleared only in the
     * completion callback.
     */
    private boolean testConnectionInProgress = false;

    private void testConnectionChange() {
        // The connection is not tested on the login screens
        if (getClass() != OtdsWebViewActivity.class && getClass() != LoginActivity.class) {
            if (!testConnectionInProgress) {
                testConnectionInProgress = true;
                final AWActivity worker = this;
                getSessionController().testConnectionChange(this, () -> {
                    // Reads the offline state after the test finishes and animates the bar to
                    // match.
                    worker.indicateOffline(worker.getSessionController().isWorkingOffline(), true);
                    worker.testConnectionInProgress = false;
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // AUTH_REFRESH_REQUEST with RESULT_OK triggers the session's auth refresh callback. Every
        // result, including this one, is then passed on to the subclass.
        if (requestCode == SessionController.AUTH_REFRESH_REQUEST) {
            // The refresh callback runs only on RESULT_OK; cancelled or failed refreshes go only
            // to the subclass.
            if (resultCode == RESULT_OK) {
                // success: notify the auth refresh callback with the session state
                getSessionController().getAuthRefreshCallback().onRefresh(getSessionController().getSessionState());
            }
        }

        activityResult(requestCode, resultCode, data);
    }

    public void clearTrayNotifications() {
        NotificationManager nm = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes every notification this app has posted to the tray.
        nm.cancelAll();
    }

}
