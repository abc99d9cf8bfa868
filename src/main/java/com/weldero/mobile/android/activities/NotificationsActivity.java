/*
 * Shows the activity page: a list of notifications under a header greeting the user by familiar
 * name. showPage builds the layout and a NotificationsViewController, then binds it to the
 * app-wide notifications controller and refreshes it; onResume rebinds each time the page returns.
 * Releasing undoes the binding for whichever controller type is held, and the launcher is bound
 * and released alongside whenever a launch view controller exists.
 */
package com.weldero.mobile.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.viewControllers.LibraryViewController;
import com.weldero.mobile.android.viewControllers.NotificationsViewController;
import com.weldero.mobile.android.viewControllers.ViewController;

public class NotificationsActivity extends AWActivity {
    private static final String TAG = "NotificationsActivity";
    /**
     * Typed as the base ViewController, but only a NotificationsViewController is assigned here,
     * which the cast in bindViewsToAppControllers relies on.
     */
    private ViewController mViewController;

     /*------------------------------------------------------------------------------------------------------------------------------
    LIFECYCLE METHODS
     *------------------------------------------------------------------------------------------------------------------------------*/

    //---AppLifecycle---
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPage();
    }

    @Override
    public void onResume() {
        super.onResume();
        bindViewsToAppControllers();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Results from activities started by this page are ignored.
     */
    @Override
    public void activityResult(int requestCode, int resultCode, Intent data) {
    }


    /*------------------------------------------------------------------------------------------------------------------------------
    PAGE DISPLAY METHODS
     *------------------------------------------------------------------------------------------------------------------------------*/

    //--------------------------------------
    // Page
    //--------------------------------------
    public void showPage() {
        // The notifications layout is placed with the main top bar; the header view then comes
        // from mLayoutController, inherited from AWActivity.
        addLayoutWithAccessories(R.layout.notifications, R.layout.top_bar_main);
        TextView page_title = (TextView) mLayoutController.getHeaderView().findViewById(R.id.page_title);
        page_title.setText(getResources().getString(R.string.app_page_activity));

        ((TextView) findViewById(R.id.activity_header)).setText(getResources().getString(R.string.activity_title).replace("$", AWContainerApp.mUserData.getBestFamiliarName()));
        mViewController = new NotificationsViewController(this,(ViewGroup) mLayoutController.getContentView());
        // Binding here fills the list at creation; onResume repeats the binding each time the page
        // comes back.
        bindViewsToAppControllers();
    }

    /*------------------------------------------------------------------------------------------------------------------------------
    APPCONTROLLER VIEWCONTROLLER LINKAGE METHODS
     *------------------------------------------------------------------------------------------------------------------------------*/
    @Override
    protected void bindViewsToAppControllers() {
        if (mViewController != null) {
            AWContainerApp.mNotificationsController.bindToViewController((NotificationsViewController) mViewController);
            mViewController.refreshView();
        }

        // mLaunchViewController is inherited from AWActivity and may be null.
        if ((mLaunchViewController != null)) {
            AWContainerApp.mLauncher.bindToViewController(mLaunchViewController);
        }
    }

    @Override
    protected void releaseViewsFromAppControllers() {
        if (mViewController != null) {
            // The exact runtime class is compared, so each controller type is handed back to its
            // own app controller.
            if (mViewController.getClass().equals(NotificationsViewController.class))
                AWContainerApp.mNotificationsController.releaseViewController((NotificationsViewController) mViewController);
            if (mViewController.getClass().equals(LibraryViewController.class))
                AWContainerApp.mAppListController.releaseViewController((LibraryViewController) mViewController);
        }

        if ((mLaunchViewController != null)) {
            AWContainerApp.mLauncher.releaseViewController(mLaunchViewController);
        }
    }
}
