/*
 * Shows the app library page and keeps its app list current from the gateway. On create, the page
 * layout and its LibraryViewController are built and bound to the shared app list controller and
 * launcher, and then a fetch starts. The fetch runs again on each restart. If the session is not
 * valid, it reauthenticates first and fetches only on success. A successful fetch updates
 * installed components before the view refreshes. Success and error both refresh the view and stop
 * the swipe-to-refresh spinner. A new intent rebinds the views and reloads the cached list before
 * asking the gateway.
 */
package com.weldero.mobile.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.appControllers.AppListController;
import com.weldero.mobile.android.appControllers.ComponentInstallController;
import com.weldero.mobile.android.appControllers.SessionController;
import com.weldero.mobile.android.viewControllers.LibraryViewController;

public class LibraryActivity extends AWActivity {
	private LibraryViewController mViewController;
	private ComponentInstallController componentInstallController;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fade animations apply to this activity's entrance.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		// The page must be built first, because the fetch callbacks dereference mViewController.
		showLibraryPage();
		triggerFetchAppList();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The app controllers are shared statics, so this re-attaches this activity's views before
		// the callbacks below use them.
		bindViewsToAppControllers();

		// reload the cached list, then refresh it from the gateway
		AWContainerApp.mAppListController.loadAppCacheList(new AppListController.AppListLoadCallback() {
			@Override
			public void onLoaded() {
				// The gateway is asked only after the cached list loads. If the cache load fails,
				// neither step refreshes the view.
				AWContainerApp.mAppListController.requestGatewayAppList(new AppListController.AppListLoadCallback() {
					@Override
					public void onLoaded() {
						mViewController.refreshView();
					}

					@Override
					public void onError() {

					}
				});
			}

			@Override
			public void onError() {

			}
		});
	}

	@Override
	public void onRestart() {
		super.onRestart();
		triggerFetchAppList();
	}


	public void triggerFetchAppList() {
		// With a valid session the fetch starts at once, otherwise only after reauthentication
		// succeeds.
		if (getSessionController().isSessionValid()) {
			doFetchAppList();
		} else {
			getSessionController().reauthenticate(this, new SessionController.ReauthenticationCallback() {
				@Override
				public void onSuccess() {
					doFetchAppList();
				}

				// On a failed reauthentication no fetch is made.
				@Override
				public void onFail() {
				}
			});
		}
	}

	private void doFetchAppList() {
		AWContainerApp.mAppListController.requestGatewayAppList(new AppListController.AppListLoadCallback() {
			@Override
			public void onLoaded() {
				// The install controller is created on the first successful fetch and reused on
				// later ones.
				if(componentInstallController == null) {
					componentInstallController = new ComponentInstallController();
				}
				componentInstallController.updateComponents();
				mViewController.refreshView();
				// This clears the spinner, which a swipe-to-refresh gesture may have started.
				mViewController.mSwipeContainer.setRefreshing(false);
			}

			@Override
			public void onError() {
				mViewController.refreshView();
				mViewController.mSwipeContainer.setRefreshing(false);
			}
		});
	}

	private void showLibraryPage() {
		addLayoutWithAccessories(R.layout.app_library,R.layout.top_bar_main);

		// set page title in header
		ViewGroup contentView = (ViewGroup) mLayoutController.getContentView();
		// mLayoutController comes from AWActivity and is filled by the addLayoutWithAccessories
		// call above.
		ViewGroup headerView = (ViewGroup) mLayoutController.getHeaderView();
		TextView title = (TextView) headerView.findViewById(R.id.page_title);
		title.setText(getResources().getString(R.string.app_page_library));

		// The view controller must exist before binding, since the controllers keep a reference to
		// it.
		mViewController = new LibraryViewController(this, contentView);
		bindViewsToAppControllers();
	}

	@Override
	protected void bindViewsToAppControllers() {
		AWContainerApp.mAppListController.bindToViewController(mViewController);
		AWContainerApp.mLauncher.bindToViewController(mLaunchViewController);
	}

	@Override
	protected void releaseViewsFromAppControllers() {
		// This releases the same two controllers that bindViewsToAppControllers attaches.
		AWContainerApp.mAppListController.releaseViewController(mViewController);
		AWContainerApp.mLauncher.releaseViewController(mLaunchViewController);
	}

	@Override
	public void activityResult(int requestCode, int resultCode, Intent intent) {
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	public void showAppSorter() {
		// Opens the sorter without expecting a result back.
		Intent i = new Intent(this, AppSorterActivity.class);
		startActivity(i);
	}

	public LibraryViewController getViewController() {
		return mViewController;
	}
}
