package com.weldero.mobile.android.viewControllers;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.AWActivity;
import com.weldero.mobile.android.appControllers.LauncherController;
import com.weldero.mobile.android.models.AppDataModel;

import java.io.File;

public class LauncherViewController extends ViewController {
    // non-UI controller holding data
    private LauncherController mLauncher = null;
    // ref to activity
    AWActivity mActivity = null;

    public LauncherViewController(AWActivity parentActivity, ViewGroup parentView, LauncherController launcher) {
        mLauncher = launcher;
        mActivity = parentActivity;
        // mView is the app_switcher child, not the given parent, so every tile lookup is scoped to
        // it.
        bindToView((ViewGroup)parentView.findViewById(R.id.app_switcher));
    }

    // Refresh a specific app tile, for example, to update
    // notification count or app icon
    public void refreshTile(String appName) {
        AppDataModel app = AWContainerApp.mAppsListData.get(appName);
        // Only a tile currently shown is updated; an unknown name is ignored.
        View tile = mView.findViewWithTag(appName);
        if (tile != null) {
            configureTile(app, tile);
        }
    }

    /*
     * Refresh all tiles from current app list model
     */
    public void refreshView() {
        mView.removeAllViews();
        // Null names are skipped, so a tile's child index can differ from the launcher index.
        for (int i = 0; i < mLauncher.getAppCount(); i++) {
            String appName = mLauncher.getAppName(i);
            if (appName != null) {
                View tile = createTile(appName);
                mView.addView(tile);
            }
        }
    }

    private void configureTile(AppDataModel app, View appTile) {
        ImageView tileIcon = (ImageView) appTile.findViewById(R.id.app_tile_icon);
        // prefer the thumbnail, fall back to the full icon file
        File iconThumbFile = (AWContainerApp.mFileManager.hasAppIconThumbnail(app.name)) ?
                AWContainerApp.mFileManager.getAppIconThumbnail(app.name) :
                AWContainerApp.mFileManager.getAppIconFile(app.name);
        Uri thumbUri = Uri.fromFile(iconThumbFile);
        tileIcon.setImageURI(thumbUri);
        TextView tileName = (TextView) appTile.findViewById(R.id.app_tile_name);
        tileName.setText(app.displayName);

        // set visibility of tile running graphic
        appTile.findViewById(R.id.app_tile_run).setVisibility(
                mLauncher.isRunning(app.name) ? View.VISIBLE : View.INVISIBLE
        );

        // set tag and add handler to launch this app when tile is clicked
        appTile.setTag(app.name);
        addClickHandler(appTile);

        // Set the Notification Count on Each Tile
        int noOfUnreadNotificationsForTile =
                AWContainerApp.mNotificationsData.getUnreadNotificationCountForApp(app.name);
        TextView notificationCountText = (TextView)appTile.findViewById(R.id.app_tile_notify_count);
        // The count is shown only when it is above zero, and the badge is skipped if the layout
        // lacks it.
        if ( notificationCountText != null) {
            if (noOfUnreadNotificationsForTile > 0) {
                notificationCountText.setText(String.valueOf(noOfUnreadNotificationsForTile));
                notificationCountText.setVisibility(View.VISIBLE);
            } else {
                notificationCountText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * set the app notification count on the corresponding view
     */
    public void setAppNotificationCount(String appName, int pendingNotificationCount) {
        // Uses the same show and hide rule as configureTile, so both paths render a count the same
        // way.
        ViewGroup appTile = (ViewGroup) mView.findViewWithTag(appName);
        if (appTile != null) {
            TextView notificationCountText = (TextView)appTile.findViewById(R.id.app_tile_notify_count);
            if ( notificationCountText != null) {
                if (pendingNotificationCount > 0) {
                    notificationCountText.setText(String.valueOf(pendingNotificationCount));
                    notificationCountText.setVisibility(View.VISIBLE);
                } else {
                    notificationCountText.setVisibility(View.GONE);
                }
            }
        }
    }

    private View createTile(String appName) {
        AppDataModel app = AWContainerApp.mAppsListData.get(appName);
        // create/configure tile
        // 'attachToRoot' false so the tile is not attached to the parent yet
        View appTile = mActivity.getLayoutInflater().inflate(
                R.layout.app_switcher_tile,
                mView,
                false
        );
        configureTile(app, appTile);
        return appTile;
    }

    /*
     * Add a tile for the app at the given position
     */
    public void addApp(String appName, int position) {
        View appTile = createTile(appName);
        // The position must lie within the current child count; -1 appends.
        mView.addView(appTile, position);
    }

    /*
     * Remove the app's tile, if present
     */
    public void removeApp(String appName) {
        // Only the first tile with this tag is removed.
        View appTile = mView.findViewWithTag(appName);
        if (appTile != null) {
            mView.removeView(appTile);
        }
    }

    /*
     * Notifies the activity that the user
     * clicked on a tile
     */
    private void launchApp(String appName) {
        // Clicks do nothing unless both the launcher and the activity are set.
        if (mLauncher != null && mActivity != null) {
            mActivity.appLaunched(appName);
        }
    }

    private void addClickHandler(View tile) {
        tile.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The tag is read at click time, so a later setTag changes which app launches.
                launchApp((String)tile.getTag());
            }
        });
    }

    /**
     * Click handlers are attached per tile in configureTile, so nothing is registered here.
     */
    @Override
    protected void addEventListeners() {
    }
}
