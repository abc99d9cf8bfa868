/*
 * Binds the side navigation menu for whichever activity hosts it. refreshView shows or hides items
 * depending on single-app mode from the app config. addEventListeners routes each menu item to a
 * target activity through navigateOnHide, which closes the side view before starting the target.
 * Tapping the item for the activity already on screen only closes the side view. Log off ends the
 * session and restarts at the startup activity in a cleared task; the item is hidden for anonymous
 * sign-ins.
 */
package com.weldero.mobile.android.viewControllers;

import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.AWActivity;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.LibraryActivity;
import com.weldero.mobile.android.activities.NotificationsActivity;
import com.weldero.mobile.android.activities.SettingsActivity;
import com.weldero.mobile.android.activities.SingleAppUpdateActivity;
import com.weldero.mobile.android.activities.StartupActivity;

public class NavMenuViewController extends ViewController
{
    private AWActivity mActivity;

    public NavMenuViewController(AWActivity activity, ViewGroup inView)
    {
        mActivity = activity;
        bindToView(inView);
    }

    @Override
    public void refreshView()
    {
        // Single-app mode hides the close, subheading, activity and library entries. Otherwise the
        // single-app group is hidden and the subheading shows the configured side-menu heading.
        if (AWContainerApp.appConfig.isInSingleAppMode())
        {
            // Hide the app list items.
            int[] viewIdsToHide = new int[]{
                R.id.side_nav_app_close, R.id.side_nav_container_subhead,
                R.id.side_nav_activity, R.id.side_nav_library};
            setVisibilityForViews(viewIdsToHide, View.GONE);
        }
        else
        {
            setVisibilityForViews(new int[]{R.id.side_nav_app_group}, View.GONE);

            TextView subhead = (TextView) mView.findViewById(R.id.side_nav_container_subhead);
            subhead.setText(AWContainerApp.appConfig.getSideMenuHeading());
        }
    }

    @Override
    protected void addEventListeners()
    {
        // Captured once, so each listener compares the host's runtime class with its own target to
        // decide between navigating and just closing the menu.
        final Class currentClass = mActivity.getClass();
        mView.findViewById(R.id.side_nav_activity).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (currentClass != NotificationsActivity.class)
                {
                    Intent inboxIntent = new Intent(mActivity, NotificationsActivity.class);
                    // Below API level M, REORDER_TO_FRONT brings an existing instance of the
                    // target forward instead of stacking another. From M on, the intent is started
                    // without it.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                        inboxIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                    navigateOnHide(inboxIntent);
                }
                else
                {
                    mActivity.mLayoutController.hideSideView();
                }
            }
        });

        mView.findViewById(R.id.side_nav_library).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (currentClass != LibraryActivity.class)
                {
                    Intent libraryIntent = new Intent(mActivity, LibraryActivity.class);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                        libraryIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                    navigateOnHide(libraryIntent);
                }
                else
                {
                    mActivity.mLayoutController.hideSideView();
                }
            }
        });

        mView.findViewById(R.id.side_nav_settings).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                if (currentClass != SettingsActivity.class)
                {
                    navigateOnHide(
                            new Intent(mActivity, SettingsActivity.class));
                }
                else
                {
                    mActivity.mLayoutController.hideSideView();
                }
            }
        });

        // The update entry has no current-class check, so it always starts a new
        // SingleAppUpdateActivity.
        mView.findViewById(R.id.side_nav_update).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                navigateOnHide(new Intent(mActivity, SingleAppUpdateActivity.class));
            }
        });

        View theLogOffView = mView.findViewById(R.id.side_nav_logout);
        theLogOffView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                AWContainerApp.mSessionController.doLogoff();
                Intent logoutInent = new Intent(mActivity, StartupActivity.class);
                // NEW_TASK with CLEAR_TASK discards the existing back stack, so the startup
                // activity becomes the root of a fresh task after logoff.
                logoutInent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                navigateOnHide(logoutInent);
            }
        });

        // Comparing from the literal keeps this check working when the login type is null; in that
        // case the logoff item stays visible.
        String loginType = AWContainerApp.mSessionController.getLoginType();
        if ("anonymous".equals(loginType))
        {
            theLogOffView.setVisibility(View.GONE);
        }

        // The close button may be absent from the layout
        View closeView = mView.findViewById(R.id.side_nav_app_close);
        // When the close item exists, its listener casts the host to AppViewActivity, so any
        // activity whose layout includes it must be one.
        if (closeView != null)
        {
            closeView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    mActivity.mLayoutController.hideSideView();
                    ((AppViewActivity) mActivity).closeApp();
                }
            });
        }
    }
    /**
     * Closes the side view first, then starts the intent from the host activity.
     */
    private void navigateOnHide(Intent intent)
    {
        mActivity.mLayoutController.hideSideView();
        mActivity.startActivity(intent);
    }
}
