/*
 * Runs the library screen, a list of apps taken from the shared app list model. Each row shows an
 * icon, a name, a description, a favourite toggle and a command button whose action depends on the
 * app's installStatus. refreshView rebinds the model, shows or hides the first-time controls,
 * creates or notifies the adapter, and rewires the header buttons and the unread notification
 * badges. Each row is tagged with its app name, so later callbacks (icon downloads, install
 * progress, reauthentication failure) find the row with findViewWithTag and reconfigure it. Icons
 * come from a cached thumbnail, else the full icon file, else a download, and a full icon's first
 * drawn image is saved as a thumbnail.
 */
package com.weldero.mobile.android.viewControllers;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.StringUtil;
import com.weldero.mobile.android.activities.AWActivity;
import com.weldero.mobile.android.activities.LibraryActivity;
import com.weldero.mobile.android.appControllers.AWCacheController;
import com.weldero.mobile.android.appControllers.AppDeleteController;
import com.weldero.mobile.android.appControllers.AppInstallController;
import com.weldero.mobile.android.appControllers.FileManager;
import com.weldero.mobile.android.appControllers.NotificationsController;
import com.weldero.mobile.android.appControllers.RealmController;
import com.weldero.mobile.android.appControllers.SessionController;
import com.weldero.mobile.android.helpers.AlertDialogHelper;
import com.weldero.mobile.android.models.AppDataModel;
import com.weldero.mobile.android.models.AppListDataModel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class LibraryViewController extends ViewController {

    private static final String TAG = "LibraryViewController";
    /**
     * Rebound from AWContainerApp.mAppsListData in the constructor and on each refreshView; the
     * adapter reads it live by index, so rebinding and then notifying shows the new content.
     */
    private AppListDataModel mAppList;
    /**
     * Created on the first refreshView that has a non-null list; later refreshes only call
     * notifyDataSetChanged.
     */
    private AppListAdapter mAdapter = null;
    /**
     * Set by the pull-to-refresh listener and only assigned there, so it stays in effect until the
     * next pull. While true, setIconImage bypasses the icon caches for apps not yet in
     * mRefreshedIcons.
     */
    private boolean mRefreshIcons = false;
    /**
     * Names of apps whose icon has downloaded since the last pull, so rebinding a row does not
     * download the same icon again; emptied on each pull and lazily created in setIconImage.
     */
    private ArrayList<String> mRefreshedIcons;
    AWActivity mActivity;
    /**
     * Assigned in addEventListeners and null before that runs.
     */
    public SwipeRefreshLayout mSwipeContainer;
    private ViewGroup mMainView;
    private ListView mListView;

    /**
     * Binds to the global app list and hands the list view to bindToView; no adapter is attached
     * until refreshView runs with a non-null list.
     */
    public LibraryViewController(@NonNull final AWActivity activity, @NonNull final ViewGroup view) {
        mActivity = activity;
        mMainView = view;

        mListView = (ListView) view.findViewById(R.id.library_list);
        bindToAppList(AWContainerApp.mAppsListData);
        bindToView(mListView);
    }

    public void bindToAppList(AppListDataModel appListModel) {
        mAppList = appListModel;
    }

    /**
     * Can run many times: on each call it rebinds the model, reapplies the first-time state and
     * replaces the new-notification callback, so only the latest callback is registered.
     */
    @Override
    public void refreshView() {
        bindToAppList(AWContainerApp.mAppsListData);

        if (mActivity.getSessionController().hasPreviousLogin()) {
            hideFirstTimeControls();
        } else {
            showFirstTimeControls();
        }

        // With a null list no adapter is created and the list stays empty.
        if (mAppList != null) {
            if (mAdapter == null) {
                mAdapter = new AppListAdapter();
                mListView.setAdapter(mAdapter);
            } else {
                mAdapter.notifyDataSetChanged();
            }
        }

        showNotificationIndicator();

        // The callback hops to the UI thread with runOnUiThread because the badge update touches
        // views and the callback's thread is not fixed here.
        AWContainerApp.mNotificationsController.setNewNotificationCallback(new NotificationsController.NewNotificationCallback() {
            @Override
            public void newNotification() {
                mActivity.runOnUiThread(() -> showNotificationIndicator());
            }
        });
    }

    /**
     * The same unread count feeds both the header badge and the side-navigation badge.
     */
    final void showNotificationIndicator() {
        int unreadCount = AWContainerApp.mNotificationsData.getUnreadNotificationCount();
        updateNotificationIndicator(R.id.app_header_activity_count, R.id.side_nav_activity_count, unreadCount);
    }

    /**
     * For each badge, a count above zero is shown as text and made VISIBLE; zero or less clears
     * the text and sets GONE, e.g. 3 shows "3" and 0 hides the badge. A badge view that is missing
     * is skipped. Ending with setupHeaderView means each badge update also resets the header
     * buttons and their handlers.
     */
    private void updateNotificationIndicator(int headerCountID, int sideCountID, int unreadCount) {
        View view = mActivity.mLayoutController.getHeaderView();
        TextView countView = (TextView) view.findViewById(headerCountID);
        if (countView != null) {
            if (unreadCount > 0) {
                countView.setText(String.valueOf(unreadCount));
                countView.setVisibility(View.VISIBLE);
            } else {
                countView.setText("");
                countView.setVisibility(View.GONE);
            }
        }

        view = mActivity.mLayoutController.getSideViewContainer();
        countView = (TextView) view.findViewById(sideCountID);
        if (countView != null) {
            if (unreadCount > 0) {
                countView.setText(String.valueOf(unreadCount));
                countView.setVisibility(View.VISIBLE);
            } else {
                countView.setText("");
                countView.setVisibility(View.GONE);
            }
        }
        setupHeaderView();
    }

    /**
     * Replaces whatever tap handler and switcher callback the layout controller held, so the
     * header buttons route to this screen. Closing the switcher restores the right-one icon that
     * rightButtonOneTap may have highlighted.
     */
    private void setupHeaderView() {
        setHeaderButtonToDefault(LayoutController.ButtonName.LEFT_ONE);
        setHeaderButtonToDefault(LayoutController.ButtonName.LEFT_TWO);
        setHeaderButtonToDefault(LayoutController.ButtonName.RIGHT_ONE);
        setHeaderButtonToDefault(LayoutController.ButtonName.RIGHT_TWO);

        mActivity.mLayoutController.mButtonTapHandler = new LayoutController.ButtonTapHandler() {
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
        };

        mActivity.mLayoutController.mSwitcherToggleCallback = new LayoutController.SwitcherToggle() {
            @Override
            public void onSwitcherDidClose() {
                setHeaderButtonToDefault(LayoutController.ButtonName.RIGHT_ONE);
            }

            @Override
            public void onSwitcherDidOpen() {

            }
        };
    }

    /**
     * LEFT_ONE always gets the hamburger. RIGHT_ONE gets the app menu and RIGHT_TWO gets settings
     * only while at least one favourite exists, otherwise both get NONE; with 0 favourites,
     * neither right button shows an icon. There is no case for LEFT_TWO, so that button keeps its
     * current appearance.
     */
    private void setHeaderButtonToDefault(LayoutController.ButtonName name) {
        if (name.equals(LayoutController.ButtonName.LEFT_ONE)) {
            mActivity.mLayoutController.setButtonAppearance(LayoutController.ButtonName.LEFT_ONE, LayoutController.ButtonImage.HAMBURGER);
        }
        if (name.equals(LayoutController.ButtonName.RIGHT_ONE)) {
            if (AWContainerApp.mAppListController.favouriteAppsCount() > 0) {
                mActivity.mLayoutController.setButtonAppearance(LayoutController.ButtonName.RIGHT_ONE, LayoutController.ButtonImage.APPMENU);
            } else {
                mActivity.mLayoutController.setButtonAppearance(LayoutController.ButtonName.RIGHT_ONE, LayoutController.ButtonImage.NONE);
            }
        }
        if (name.equals(LayoutController.ButtonName.RIGHT_TWO)) {
            if (AWContainerApp.mAppListController.favouriteAppsCount() > 0) {
                mActivity.mLayoutController.setButtonAppearance(LayoutController.ButtonName.RIGHT_TWO, LayoutController.ButtonImage.SETTINGS);
            } else {
                mActivity.mLayoutController.setButtonAppearance(LayoutController.ButtonName.RIGHT_TWO, LayoutController.ButtonImage.NONE);
            }
        }
    }

    private void leftButtonOneTap() {
        mActivity.mLayoutController.toggleSideView();
    }

    private void leftButtonTwoTap() {
        return;
    }

    /**
     * The top view is toggled before its state is read, so the icon matches the result:
     * highlighted when the app menu is now shown and plain when it is hidden.
     */
    private void rightButtonOneTap() {
        mActivity.mLayoutController.toggleTopView();
        if(mActivity.mLayoutController.appMenuIsDisplayed()) {
            mActivity.mLayoutController.setButtonAppearance(LayoutController.ButtonName.RIGHT_ONE, LayoutController.ButtonImage.APPMENU_HIGHLIGHT);
        } else {
            mActivity.mLayoutController.setButtonAppearance(LayoutController.ButtonName.RIGHT_ONE, LayoutController.ButtonImage.APPMENU);
        }
    }

    /**
     * Requires the hosting activity to be a LibraryActivity; any other AWActivity fails the cast.
     */
    private void rightButtonTwoTap() {
        ((LibraryActivity) mActivity).showAppSorter();
    }

    /**
     * Each "$" in the activity_title string is replaced with the user's familiar name, because
     * String.replace substitutes every occurrence. The finished button records the previous login
     * and calls refreshView, which then takes the hideFirstTimeControls branch.
     */
    private void showFirstTimeControls() {
        mMainView.findViewById(R.id.library_first_time).setVisibility(View.VISIBLE);
        final TextView welcome = (TextView) mMainView.findViewById(R.id.library_welcome);
        welcome.setText(mActivity.getResources().getString(R.string.activity_title).replace("$", AWContainerApp.mUserData.getBestFamiliarName()));
        mMainView.findViewById(R.id.library_footer).setVisibility(View.VISIBLE);
        View button = mMainView.findViewById(R.id.library_finished_button);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.getSessionController().setHasPreviousLogin(true);
                    refreshView();
                }
            });
        }
    }

    private void hideFirstTimeControls() {
        mMainView.findViewById(R.id.library_first_time).setVisibility(View.GONE);
        mMainView.findViewById(R.id.library_footer).setVisibility(View.GONE);
    }

    @Override
    protected void addEventListeners() {
        // The layout must contain library_swipe_container, or the listener setup below fails on a
        // null view.
        mSwipeContainer = (SwipeRefreshLayout) mMainView.findViewById(R.id.library_swipe_container);
        mSwipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The app list is refetched even offline; icons are only refreshed when online
                mRefreshIcons = !mActivity.getSessionController().isWorkingOffline();
                // A fresh list means every icon downloads at most once during the rebuild that
                // this refresh triggers.
                mRefreshedIcons = new ArrayList<>();
                ((LibraryActivity) mActivity).triggerFetchAppList();
            }
        });
        mSwipeContainer.setColorSchemeResources(R.color.button_fg, R.color.button_bg);
    }

    /**
     * Does nothing when the app's row is not currently attached to the list, for example after
     * scrolling or recycling, or when the app is no longer in the model.
     */
    public void configureItemView(@NonNull final String appName) {
        View view = mListView.findViewWithTag(appName);
        final AppDataModel item = mAppList.get(appName);
        if (view != null && item != null) {
            configureItemView(item, view);
        }
    }

    /**
     * Rows are recycled, so every visual state (icon, favourite, progress, spinner, command,
     * alpha, click listener) is set explicitly here rather than assumed from the layout. The tag
     * is set first so asynchronous lookups by name find this row.
     */
    public void configureItemView(final AppDataModel item, View view) {

        view.setTag(item.name);
        TextView name = (TextView) view.findViewById(R.id.lib_item_name);
        name.setText(item.displayName);
        ImageView icon = (ImageView) view.findViewById(R.id.lib_item_icon);
        // Clears the previous bitmap and drawing cache so a recycled row neither shows nor
        // captures the previous app's icon while the new one loads.
        icon.setImageBitmap(null);
        icon.destroyDrawingCache();
        setIconImage(icon, item);
        TextView desc = (TextView) view.findViewById(R.id.lib_item_desc);
        desc.setText(item.description);
        ImageView favourite = (ImageView) view.findViewById(R.id.lib_item_fav);
        // A listOrder of 0 or more counts as favoured, the same test toggleFavourite uses;
        // installable apps get no favourite control at all.
        if (item.installStatus.equals("installable")) {
            favourite.setVisibility(View.INVISIBLE);
        } else {
            favourite.setVisibility(View.VISIBLE);
            if (item.listOrder >= 0) {
                favourite.setImageResource(R.drawable.favourite_on);
            } else {
                favourite.setImageResource(R.drawable.favourite_off);
            }
            favourite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleFavourite(item, v);
                }
            });
        }
        ProgressBar bar = (ProgressBar) view.findViewById(R.id.lib_item_progress);
        bar.setProgress(0);
        bar.setVisibility(View.INVISIBLE);
        View spinner = view.findViewById(R.id.lib_item_spinner);
        spinner.setVisibility(View.INVISIBLE);
        ImageButton command = (ImageButton) view.findViewById(R.id.lib_item_command);
        command.setVisibility(View.VISIBLE);
        setAppCommand(item, command);

        // The action is chosen from item.installStatus at click time; statuses other than the
        // three below do nothing.
        command.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String installStatus = item.installStatus;
                if (installStatus.equals("installable")) {
                    installApplication(item, view);
                } else if (installStatus.equals("updatable")) {
                    updateApplication(item, view);
                } else if (installStatus.equals("installed")) {
                    removeApplication(item, view);
                }
            }
        });

        // Alpha and the click listener are reset before the decision. A runnable app launches on
        // tap unless the session is offline and the app is not available offline; then it is
        // dimmed to 0.35 and not clickable. Non-runnable apps get no row click.
        view.setAlpha(1f);
        view.setOnClickListener(null);
        if (item.isRunnable()) {
            if (AWContainerApp.mSessionController.isWorkingOffline()&& !item.availableOffline){
                view.setAlpha(0.35f);

            }
            else {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        launchTheApp(item, view);
                    }
                });
            }
        }

        // Runs last so an install already in progress overrides the command button and spinner
        // states set above.
        if (item.installInProgress) {
            setUpViewForInstall((ViewGroup) view);
        }
    }

    /**
     * API 23 and later use the getColor overload that takes a theme, here null; older versions use
     * the one-argument form.
     */
    private int getColorValue(Resources resources, int colorID) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return resources.getColor(colorID, null);
        }
        else {
            return resources.getColor(colorID);
        }
    }

    /**
     * The icon defaults to remove, so installed and any other status show remove, installable
     * shows add and updatable shows refresh. When offline, anything not installed hides the button
     * instead. For example, offline plus updatable gives INVISIBLE, which relies on
     * configureItemView making the button VISIBLE before each call.
     */
    public void setAppCommand(AppDataModel item, ImageButton button) {
        final String installStatus = item.installStatus;
        final Resources resources = AWContainerApp.Application.getResources();
        Drawable drawable = resources.getDrawable(R.drawable.remove);
        if (installStatus.equals("installable")) {
            drawable = resources.getDrawable(R.drawable.add);
        } else if (installStatus.equals("updatable")) {
            drawable = resources.getDrawable(R.drawable.refresh);
        }
        if (mActivity.getSessionController().isWorkingOffline() && !installStatus.equals("installed")) {
            button.setVisibility(View.INVISIBLE);
        }
        else {
            button.setImageDrawable(drawable);
        }
    }

    /**
     * refreshThisIcon is true only when a pull is active, this app has not yet been refreshed and
     * the session is online. Otherwise the order is thumbnail, then full icon file, then download.
     * After a pull while online, app "x" skips both caches and downloads; on success "x" is
     * recorded, so the next rebind of "x" uses the cached file.
     */
    public void setIconImage(ImageView imageView, final AppDataModel app) {
        final String theAppName = app.name;

        if (mRefreshedIcons == null) {
            mRefreshedIcons = new ArrayList<>();
        }

        boolean refreshThisIcon = false;

        if (mRefreshIcons) {
            if (!mRefreshedIcons.contains(theAppName)) {
                if (!mActivity.getSessionController().isWorkingOffline()) {
                    refreshThisIcon = true;
                }
            }
        }

        if ((AWContainerApp.mFileManager.hasAppIconThumbnail(app.name)) && (!refreshThisIcon)) {
            updateIconView(app.name, imageView, true);
        } else if (AWContainerApp.mFileManager.hasAppIconFile(app.name) && (!refreshThisIcon)) {
            updateIconView(app.name, imageView, false);
        } else {
            // The download result finds the row again by name instead of reusing imageView,
            // because the view may have been recycled for another app by then. A failure is only
            // logged and leaves the icon empty.
            AWContainerApp.mFileManager.downloadAppIcon(app.name, new FileManager.FileOpCallback() {
                @Override
                public void onComplete(FileManager.FileOpResult result) {
                    if (result.success) {
                        if ((mRefreshedIcons != null) && (!mRefreshedIcons.contains(theAppName))) {
                            mRefreshedIcons.add(theAppName);
                        }
                        updateAppIcon(result.file, theAppName);
                    } else {
                        DebugLog.d(TAG, "Unable to load icon file for " + app.name + ";" + result.errorString);
                    }
                }
            });
        }
    }

    /**
     * Removing the listener first means the capture happens once per prepareViewForThumbnail call.
     * The drawing cache captures the ImageView as rendered; only a non-null bitmap with positive
     * height is saved, and an IOException is logged.
     */
    private void createImageThumbnail(ImageView imageView, final String appName, ViewTreeObserver.OnDrawListener preDrawListener) {
        // remove onDraw listener (so it's only called once)
        imageView.getViewTreeObserver().removeOnDrawListener(preDrawListener);
        // ensure icon display of library item
        imageView.setDrawingCacheEnabled(true);
        Bitmap bitmap = imageView.getDrawingCache();
        // create thumbnail
        if (bitmap != null) {
            if (bitmap.getHeight() > 0) {
                try {
                    AWContainerApp.mFileManager.createAppIconThumbnail(bitmap, appName);
                } catch (IOException e) {
                    DebugLog.d(TAG, "createImageThumbnail", e);
                }
            }
        }
    }

    /**
     * If the row has scrolled away or been reused for another app, the tag lookup finds nothing
     * and the downloaded file is simply left for the next rebind.
     */
    private void updateAppIcon(final File imageFile, final String appName) {
        final ViewGroup group = (ViewGroup) mListView.findViewWithTag(appName);
        if (group != null) {
            ImageView imageView = (ImageView) group.findViewById(R.id.lib_item_icon);
            if (imageView != null) {
                updateIconView(appName, imageView, false);
            }
        }
    }

    /**
     * Decodes whichever cached file is chosen; a file BitmapFactory cannot decode yields null,
     * which shows no image. Only the full-icon path schedules a thumbnail capture, so thumbnails
     * are never regenerated from themselves.
     */
    private void updateIconView(final String appName, final ImageView imageView, boolean isThumbnail) {
        Bitmap bitmap;
        File imageFile;
        if (isThumbnail) {
            imageFile = AWContainerApp.mFileManager.getAppIconThumbnail(appName);
        } else {
            imageFile = AWContainerApp.mFileManager.getAppIconFile(appName);
        }
        bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
        imageView.invalidate();
        imageView.setImageBitmap(bitmap);
        if (!isThumbnail) {
            prepareViewForThumbnail(appName, imageView);
        }
    }

    /**
     * The listener waits for the first draw after the full icon bitmap is set, so the captured
     * drawing cache holds the rendered icon.
     */
    private void prepareViewForThumbnail(final String appName, final ImageView imageView) {
        DebugLog.d(TAG, "Prepare view for thumbnail for app:" + appName);
        ViewTreeObserver.OnDrawListener preDrawListener = new ViewTreeObserver.OnDrawListener() {
            // inner anonymous class needs reference to itself, hence this trick:
            ViewTreeObserver.OnDrawListener self = this;

            @Override
            public void onDraw() {
                // run the code in post, because we can't run it here
                imageView.post(new Runnable() {
                    @Override
                    public void run() {
                        createImageThumbnail(imageView, appName, self);
                    }
                });
            }
        };
        // Registered on the ImageView's own tree observer; createImageThumbnail removes it using
        // the self reference held by the listener.
        imageView.getViewTreeObserver().addOnDrawListener(preDrawListener);
    }

    /**
     * Only reapplies the install state (spinner shown, progress reset and hidden, command hidden)
     * to the row tagged with appName, if that row is currently attached.
     */
    public void updateInstallProgress(@NonNull final String appName, int percentage) {
        final ViewGroup group = (ViewGroup) mListView.findViewWithTag(appName);
        if (group != null) {
            setUpViewForInstall(group);
        }
    }

    /**
     * Rechecks that the app is runnable and that a launcher exists; otherwise the tap does
     * nothing.
     */
    private void launchTheApp(@NonNull final AppDataModel app, final View view) {

        if (app.isRunnable() && AWContainerApp.mLauncher != null) {
            AWContainerApp.mLauncher.launchApp(mActivity, app.name, null, null);
        }
    }

    /**
     * Uses the same listOrder test as the row's star. The header is refreshed afterwards because
     * the favourite count decides whether the right header buttons appear.
     */
    private void toggleFavourite(@NonNull final AppDataModel app, final View view) {
        if (app.listOrder >= 0) {
            AWContainerApp.mAppListController.appDisfavoured(app.name);
        } else {
            AWContainerApp.mAppListController.appFavoured(app.name);
        }
        setupHeaderView();
    }

    /**
     * A null group is ignored, but the progress, command and spinner views are assumed to exist
     * inside a non-null group.
     */
    private void setUpViewForInstall(final ViewGroup group) {
        if (group != null) {
            ProgressBar bar = (ProgressBar) group.findViewById(R.id.lib_item_progress);
            bar.setProgress(0);
            bar.setVisibility(View.INVISIBLE);
            View command = group.findViewById(R.id.lib_item_command);
            command.setVisibility(View.INVISIBLE);
            View spinner = group.findViewById(R.id.lib_item_spinner);
            spinner.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The spinner is shown before the session check. With an invalid session, a successful
     * reauthentication starts the install; a failure reconfigures the row by name, which brings
     * back the command button unless installInProgress is set. updateApplication reuses this same
     * path for updatable apps.
     */
    private void installApplication(@NonNull final AppDataModel app, View view) {
        final AppInstallController installer = new AppInstallController(mActivity, app.name);
        setUpViewForInstall((ViewGroup) view);
        if (mActivity.getSessionController().isSessionValid()) {
            installer.startInstall();
        }
        else {
            mActivity.getSessionController().reauthenticate(mActivity, new SessionController.ReauthenticationCallback() {
                @Override
                public void onSuccess() {
                    installer.startInstall();
                }

                @Override
                public void onFail() {
                    configureItemView(app.name);
                }
            });
        }
    }

    private void updateApplication(@NonNull final AppDataModel app, View view) {
        installApplication(app, view);
    }

    /**
     * The confirm step unfavours the app, then constructs an AppDeleteController without keeping
     * it, then clears realm data, notifications and cache. The header and badge are refreshed
     * because the favourite count and unread count may both have changed.
     */
    private void removeApplication(@NonNull final AppDataModel app, View view) {
        AlertDialogHelper.create(mActivity)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(R.string.remove_app_title)
                .setMessage(appMessageRemovalPrefix(app) + mActivity.getResources().getString(R.string.remove_app_body))
                .setPositiveButton(R.string.remove_app_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //Confirmed - proceed
                        AWContainerApp.mAppListController.appDisfavoured(app.name);
                        new AppDeleteController(app.name, AWContainerApp.mAppListController);
                        removeRealm(app.name);
                        removeNotifications(app.name);
                        removeCache(app.name);
                        setupHeaderView();
                        showNotificationIndicator();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.settings_cancel, new DialogInterface.OnClickListener() //set negative button
                    {
                        //All good - do nothing
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    }
                )
                .show();
    }

    /**
     * A displayName of "Maps" gives "Maps: "; a null or empty name gives "", so the message starts
     * directly with the body text.
     */
    public String appMessageRemovalPrefix(AppDataModel app) {
        return StringUtil.isNullOrEmpty(app.displayName) ? "" : app.displayName + ": ";
    }

    /**
     * Both a false result and an exception are only logged, so the removal steps that follow still
     * run.
     */
    private void removeRealm(@NonNull final String appName) {
        final RealmController controller = new RealmController(appName);
        try {
            if (!controller.deleteAll()) {
                DebugLog.d(TAG, "Couldn't delete app realm objects");
            }
        } catch (Exception e) {
            DebugLog.d(TAG, e.getLocalizedMessage());
        }
    }

    private void removeNotifications(@NonNull final String appName) {
        AWContainerApp.mNotificationsController.deleteEventsForApp(appName, false);
    }

    private void removeCache(final String appName) {
        new AWCacheController(appName).clearAllCacheData();
    }

    /**
     * Reads mAppList on every call rather than a copy, so a rebind in refreshView followed by
     * notifyDataSetChanged shows the new list. Item ids are the model's hashCode.
     */
    private class AppListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mAppList.size();
        }

        @Override
        public Object getItem(int position) {
            return mAppList.getByIndex(position);
        }

        @Override
        public long getItemId(int position) {
            return mAppList.getByIndex(position).hashCode();
        }

        @Override
        public View getView(int position, View theCell, ViewGroup parent) {
            final AppDataModel item = (AppDataModel) getItem(position);
            if (theCell == null) {
                LayoutInflater inflater = mActivity.getLayoutInflater();
                //Note, not inflating this into the parent - that throws an exception
                theCell = inflater.inflate(R.layout.app_library_item, parent, false);
            }
            configureItemView(item, theCell);
            return theCell;
        }
    }
}
