/*
 * Keeps the launcher's ordered list of app ids and the record of which apps are open in which
 * activity class, and pushes changes to a bound LauncherViewController. initAppList rebuilds the
 * list from each app's listOrder in AWContainerApp.mAppsListData, and every later add or remove
 * writes the new positions back into those models. launchApp borrows one of a fixed set of
 * AppViewActivity classes from an LRU pool; when the pool is full, the least recently used class
 * goes to the new app and the app that held it is marked closed through entryRemoved and
 * removeClassFromRunList.
 */
package com.weldero.mobile.android.appControllers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.LruCache;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.activities.AppViewActivity1;
import com.weldero.mobile.android.activities.AppViewActivity10;
import com.weldero.mobile.android.activities.AppViewActivity2;
import com.weldero.mobile.android.activities.AppViewActivity3;
import com.weldero.mobile.android.activities.AppViewActivity4;
import com.weldero.mobile.android.activities.AppViewActivity5;
import com.weldero.mobile.android.activities.AppViewActivity6;
import com.weldero.mobile.android.activities.AppViewActivity7;
import com.weldero.mobile.android.activities.AppViewActivity8;
import com.weldero.mobile.android.activities.AppViewActivity9;
import com.weldero.mobile.android.models.AppDataModel;
import com.weldero.mobile.android.viewControllers.LauncherViewController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class LauncherController {
	private static volatile LauncherController mInstance;
	
	// Control ViewController binding, for sending UI updates when datamodel changes.
	// May be null while no view controller is bound.
	private LauncherViewController mVC = null;
	
	// this array holds the list of apps in indexed array.
	private ArrayList<String> mAppList;
	
	// this holds the itemList of all running appviews, by app name
	private HashMap<String, Class> mRunList;
	
	private static final int max_activity_classes = 10;
	private int mMaxApps;
	
	private LauncherController() {
		reset();
	}

	public void reset() {
		// Caps open apps at one less than the class count, lowered further by the configured
		// maximum: a configured 5 gives 5, a configured 20 gives 9. LruCache rejects a size of
		// zero or less.
		mMaxApps = max_activity_classes - 1;
		if (AWContainerApp.appConfig.getMaxAllowedOpenApps() < mMaxApps)
			mMaxApps = AWContainerApp.appConfig.getMaxAllowedOpenApps();
		
		mAppList = new ArrayList<String>();
		mRunList = new HashMap<String, Class>();
		
		// A fresh pool hands out classes from the first one again, matching the emptied run list.
		mClassPool = new AppClassPool(mMaxApps);

	}

	public static LauncherController getInstance() {
        if (mInstance == null) {
        	synchronized (LauncherController.class) {
                if (mInstance == null) {
                	mInstance = new LauncherController();
                }
            }
        }
        return mInstance;
    }
	
	/**
	 * Passing null unbinds; a non-null controller is refreshed at once to show the current list.
	 */
	public void bindToViewController(LauncherViewController vc) {
		mVC = vc;
        if (mVC != null)
        	mVC.refreshView();
    }
	
	public void releaseViewController(LauncherViewController vc) {
		if (mVC == null)
			return;
		// Only the bound controller can release itself, so a stale release after a newer bind
		// leaves the newer one in place.
		if (mVC.equals(vc))
			mVC = null;
	}

	/**
	 * Rebuilds the list by listOrder: A=0, B=3, C=-1 gives count 3, maxOrder 3, slots [A, null,
	 * null, B], list [A, B], then listOrder A=0, B=1, C=-1.
	 */
	public void initAppList() {
		mAppList.clear();
		int count = AWContainerApp.mAppsListData.size();
		
		if (count > 0) {
			Set<String> keys = AWContainerApp.mAppsListData.keySet();
			
			// Starting at count keeps the slot array at least count+1 long even when every stored
			// order is smaller.
			int maxOrder = count;
			for (int i=0; i<count; i++) {
				AppDataModel app = AWContainerApp.mAppsListData.getByIndex(i);
				if (app.listOrder > maxOrder)
					maxOrder = app.listOrder;
			}
			ArrayList<String> order = new ArrayList<String>(maxOrder+1);
			for (int i=0; i<=maxOrder; i++)
				order.add(i, null);
			
			for (String key : keys) {
				AppDataModel app = AWContainerApp.mAppsListData.get(key);
				// Negative orders keep an app out of the list; two apps with the same order share
				// a slot and the one visited later wins.
				if (app.listOrder >= 0) {
					String name = app.name;
					order.set(app.listOrder, name);
				}
			}
			
			int idx = 0;
			for (int i=0; i<order.size(); i++) {
				if (order.get(i) != null) {
					addApp(order.get(i), idx);
					idx++;
				}
			}
		}
		if (mVC != null)
			mVC.refreshView();
	}
	
	private void addApp(String appname, int listIdx) {
		// Inserts at listIdx, shifting later entries right; reindexing then stores each app's
		// position, or -1 if its key is not in the list.
		mAppList.add(listIdx, appname);
		reIndexAppsList();
	}
	
	private void reIndexAppsList() {
		Set<String> keys = AWContainerApp.mAppsListData.keySet();
		for (String key : keys) {
			AppDataModel app = AWContainerApp.mAppsListData.get(key);
			// Matches on the map key, so an app is found only when its stored name equals its key.
			app.listOrder = mAppList.indexOf(key);
		}	
	}

	public int getAppCount(){
		return mAppList.size();
	}

	public String getAppName(int index) {
		if (index < 0 || index >= mAppList.size())
			return null;
		return mAppList.get(index);
	}

	public void removeApp(String appid) {
		AppDataModel app = AWContainerApp.mAppsListData.get(appid);

		// Removes by stored position, so listOrder must be current; reindexing then moves later
		// apps down, e.g. removing position 1 of [A, B, C] leaves C at 1.
		if (app.listOrder >= 0  && app.listOrder < mAppList.size())
			mAppList.remove(app.listOrder);
		
		reIndexAppsList();
		
		mRunList.remove(appid);
		
		if (mVC != null)
			mVC.removeApp(appid);
	}

	public void addApp(String appid) {
		int idx = mAppList.size();
		
		AppDataModel app = AWContainerApp.mAppsListData.get(appid);
		if (app != null) {
			app.isFavourite = true;
			app.listOrder = idx;
			addApp(appid, idx);
		}

		// The view is told about the insert even when the id is not in the data model.
		if (mVC != null)
			mVC.addApp(appid, idx);
	}
	
	
	// managing activity class instances
	
	private class AppClassPool extends LruCache<String, Class> {
		private int mMaxSize;
		private int mNewClassIdx;
		private Class mNextAvailableClass;
		private Class[] mClassList = {AppViewActivity1.class, AppViewActivity2.class, AppViewActivity3.class, AppViewActivity4.class, AppViewActivity5.class, 
                AppViewActivity6.class, AppViewActivity7.class, AppViewActivity8.class, AppViewActivity9.class, AppViewActivity10.class};

		public AppClassPool(int maxSize) {
			super(maxSize);
			mMaxSize = maxSize;
			mNewClassIdx = 0;
			mNextAvailableClass = mClassList[mNewClassIdx];
		}
		
		/**
		 * Called by LruCache.get on a miss. Below the limit it hands out the next unused class;
		 * once all are out it takes the first snapshot entry's class, the least recently used, and
		 * LruCache then evicts that entry because the cache is over size.
		 */
		@Override
		protected Class create(String appName){
			if (mNewClassIdx < mMaxSize)
				mNextAvailableClass = mClassList[mNewClassIdx++];
			else {
				// all classes handed out: reuse the class of the first cached entry
				Map<String, Class> cacheItems = snapshot();
				Set<Map.Entry<String, Class>> itemList = cacheItems.entrySet();
				for (Map.Entry<String, Class> item : itemList) {
					mNextAvailableClass = item.getValue();
					break;
				}
			}
			return mNextAvailableClass;
		}
		/**
		 * Runs on eviction or replacement, so the app whose activity used the old class stops
		 * counting as running.
		 */
		@Override
		protected void entryRemoved(boolean evicted,
									String appName,
									Class oldAppViewClass,
									Class newAppViewClass){
			removeClassFromRunList(oldAppViewClass);
		}
	}	

	private AppClassPool mClassPool;
	public void removeClassFromRunList(Class c) {
		// find app for this activity and remove 
		Set<String> keys = mRunList.keySet();
		for (String key : keys) {
			Class running = mRunList.get(key);
			if(running.equals(c)) {
				// remove from the runlist using the appid (key)
				appClosed(key);
				// Stops right after appClosed removes from mRunList, so the key-set iteration
				// never continues over a changed map.
				break;
			}

		} 
	}
	

	public void launchApp(Activity fromActivity, String appid, Bundle notify, String query) {
		// check if selected app is still updating
		// disallow action if update is in progress
		if (fromActivity == null || appid == null || appIsUpdating(appid))
			return;
		// The id may belong to an app or a component; unknown ids do nothing.
		if (!AWContainerApp.mAppsListData.containsKey(appid) && !AWContainerApp.mComponentsListData.containsKey(appid))
			return;

		// find an activity class for this app
    	Class c = mClassPool.get(appid);
    	
	    // The pool get refreshes this app's recency and never returns null, since create always
	    // yields a class.
	    Intent appViewIntent = new Intent(fromActivity, c);
	    // Brings an already running instance of that activity class to the front instead of
	    // starting another.
	    appViewIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

	    AppDataModel app = AWContainerApp.mAppsListData.get(appid);

	    appViewIntent.putExtra("launch_app_name", appid);

		if (query != null)
			appViewIntent.putExtra("appQuery", query);
	    
	    if (notify != null)
	    	appViewIntent.putExtra("notify_bundle", notify);
	    
	    fromActivity.startActivity(appViewIntent);
	    // record the app as running and refresh its tile
	    appLaunched(appid, c);
	}
	
	public boolean appIsUpdating(String appid) {
		AppDataModel app = AWContainerApp.mAppsListData.get(appid);
		if (app != null) {
			if (app.installInProgress)
				return true;
		}
    	return false;
	}

	public void appLaunched(String appid, Class c) {
		mRunList.put(appid, c);
		if (mVC != null)
			mVC.refreshTile(appid);
	}
	public void appClosed(String appid) {
		if (mRunList.containsKey(appid))
			mRunList.remove(appid);
		if (mVC != null)
			mVC.refreshTile(appid);
	}
	public boolean isRunning(String appid) {
		return mRunList.containsKey(appid);
	}
	
	/**
	 * Only apps recorded as running are notified; others get false and nothing is started.
	 */
	public boolean sendNotificationToApp(Activity fromActivity, String appid, Bundle notify) {
		boolean notified = false;
		if (isRunning(appid)) {
			Class c = mClassPool.get(appid);
		    Intent appViewIntent = new Intent(fromActivity, c);
		    appViewIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		    appViewIntent.putExtra("launch_app_name", appid);
		    appViewIntent.putExtra("notify_bundle", notify);
		    fromActivity.startActivity(appViewIntent);
		    notified = true;
		}
		return notified;
	}
	
	public void updateAppState(String appid) {
		if (mVC != null)
			mVC.refreshTile(appid);
	}

}
