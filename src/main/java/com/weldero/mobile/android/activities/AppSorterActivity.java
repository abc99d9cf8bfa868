/*
 * Hosts the app sorter screen. onCreate sets a slide-in-from-top transition, inflates the
 * app_sorter layout and hands its root view to an AppSorterViewController, which runs the page.
 * finish plays the matching reverse slide.
 */
package com.weldero.mobile.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.weldero.mobile.android.R;
import com.weldero.mobile.android.viewControllers.AppSorterViewController;

public class AppSorterActivity extends AWActivity {

    /* ++++++++++ AWActivity Implementations ++++++++++ */
    public void activityResult(int requestCode, int resultCode, Intent data) {

    }


    /* ++++++++++ Element Declarations ++++++++++ */
    private com.weldero.mobile.android.viewControllers.AppSorterViewController mViewController = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the page slide animation
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);

        // Render view
        showAppSorter();

    }

    @Override
    public void finish() {
        // The exit transition must be set right after super.finish to apply to this close.
        super.finish();

        // Set back slide animation
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
    }

    private void showAppSorter() {

        // The layout must be set before findViewById can find the sorter page.
        setContentView(R.layout.app_sorter);

        // Collect the base content view
        View baseView = findViewById(R.id.app_sorter_page);

        // Set up the view controller
        mViewController = new AppSorterViewController(this, (ViewGroup)baseView);
    }

    /**
     * Returns null until onCreate has built the controller.
     */
    public com.weldero.mobile.android.viewControllers.AppSorterViewController getViewController() {
        return mViewController;
    }
}
