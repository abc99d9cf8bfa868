package com.weldero.mobile.android.viewControllers;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.AppSorterActivity;
import com.weldero.mobile.android.models.AppDataModel;

import java.util.ArrayList;
import java.util.Set;

/**
 * The sort list uses the external drag-sort components.
 * NOTE: this reorders the source list when an item is dropped,
 * so the list always holds the exact order shown to the user.
 */
public class AppSorterViewController extends ViewController {

    private AppSorterActivity               mActivity;
    private ArrayList<String>               mAppList;
    private DragSortListView                mListView;
    private AppSorterListAdapter            mAdapter;
    private DragSortListView.DropListener   mDropListener;
    private DragSortController              mDragSortController;

    /**
     * initAppList must run before bindToView, because binding can reach setUpListView, which needs
     * mAppList.
     */
    public AppSorterViewController(AppSorterActivity activity, ViewGroup parentView) {
        mActivity = activity;
        initAppList();
        bindToView(parentView);
    }

    /**
     * Builds the list of favourite apps ordered by their stored list order
     */
    private void initAppList() {
        // Every key must map to a model; a missing one throws on the field reads below.
        Set<String> apps = AWContainerApp.mAppsListData.keySet();
        int numApps = apps.size();
        mAppList = new ArrayList<String>(numApps);
        String[] tempAppList = new String[numApps];
        int maxIndex = -1;
        for (String appName : apps) {
            AppDataModel appData = AWContainerApp.mAppsListData.get(appName);
            // Only favourites with a non-negative listOrder are placed. listOrder must be below
            // the total app count, or the array store throws.
            if (appData.isFavourite & appData.listOrder >= 0) {
                // Slots are indexed by listOrder, so a duplicate order keeps the last app seen and
                // gaps stay null. For example, orders 2 and 0 among 4 apps give [A, null, B,
                // null], and with maxIndex 2 the list becomes [A, B], as null gaps are skipped.
                tempAppList[appData.listOrder] = appData.name;
                if (appData.listOrder > maxIndex) {
                    maxIndex = appData.listOrder;
                }
            }
        }
        for (int i = 0; i <= maxIndex; i++) {
            if (tempAppList[i] != null) {
                mAppList.add(tempAppList[i]);
            }
        }
    }

    /**
     * Runs lazily from refreshView. If the list view is not found, mListView stays null and the
     * next refresh tries again.
     */
    private void setUpListView() {
        mListView = (DragSortListView) mView.findViewById(R.id.app_sorter_list);
        if (mListView != null && mAppList != null) {
            if (mAdapter == null) { // Only need to do this once
                mAdapter = new AppSorterListAdapter();
                mListView.setAdapter(mAdapter);
            }

            mDropListener =
                    new DragSortListView.DropListener() {
                        @Override
                        public void drop(int from, int to) {
                            if (from != to) {
                                // Removal by value takes the first equal name, which is the entry
                                // at from while names are distinct. to is the final index after
                                // removal: [A,B,C] with drop(0,2) gives [B,C] and then [B,C,A].
                                String item = mAppList.get(from);
                                mAppList.remove(item);
                                mAppList.add(to, item);

                                mAdapter.notifyDataSetChanged();// Without the reordering wouldn't get updated
                            }
                        }
                    };
            mDragSortController = new DragSortController(mListView);
            mDragSortController.setDragHandleId(R.id.app_sort_item_base);
            mDragSortController.setDragInitMode(1);
            mDragSortController.setRemoveEnabled(false);
            mDragSortController.setSortEnabled(true);



            // The controller acts as both float view manager and touch listener, so drags start
            // from the drag handle view.
            mListView.setDropListener(mDropListener);
            mListView.setFloatAlpha(0.5f); // Without setting this the dropped item gets spread to the whole screen
            mListView.setFloatViewManager(mDragSortController);
            mListView.setOnTouchListener(mDragSortController);
            mListView.setDragEnabled(true);
        }
    }

    public void refreshView() {
        if (mListView == null) {
            setUpListView();
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Positions are written as contiguous orders 0..n-1, replacing any gaps or duplicates loaded
     * in initAppList.
     */
    private void saveOrderAndExit() {
        for (int i = 0; i < mAppList.size(); i++) {
            String appName = mAppList.get(i);
            AppDataModel appData = AWContainerApp.mAppsListData.get(appName);
            appData.listOrder = i;
            AWContainerApp.mAppListController.updateAppCacheFile(appName);
        }
        // reload app list in launcher
        AWContainerApp.mLauncher.initAppList();
        // end activity
        mActivity.finish();
    }

    @Override
    protected void addEventListeners() {
        ImageButton saveButton = (ImageButton) mView.findViewById(R.id.app_sorter_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                saveOrderAndExit();
            }
        });

        // Cancel finishes without writing, so reordering that lives only in mAppList is discarded.
        ImageButton cancelButton = (ImageButton) mView.findViewById(R.id.app_sorter_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mActivity.finish();
            }
        });
    }

    /**
     * Call this to set the appearance of a View to indicate
     * the status of an AppDataModel
     */
    public void configureItemView(AppDataModel appData, View appListItem) {
        // The tag holds the app name, so a row can later be found by name.
        appListItem.setTag(appData.name);

        TextView itemTitle = (TextView) appListItem.findViewById(R.id.app_sort_item_title);
        itemTitle.setText(appData.displayName);

        ImageView itemIcon = (ImageView) appListItem.findViewById(R.id.app_sort_item_icon);
        setIconImage(appData.name, itemIcon);

        TextView itemDesc = (TextView) appListItem.findViewById(R.id.app_sort_item_desc);
        itemDesc.setText(appData.description);
    }


    private void setIconImage(String appName, ImageView iconHolder) {
        // Without an icon file, the ImageView keeps whatever image it already had.
        if (AWContainerApp.mFileManager.hasAppIconFile(appName)) {
            iconHolder.setImageURI(Uri.fromFile(AWContainerApp.mFileManager.getAppIconFile(appName)));
        }
    }

    private class AppSorterListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mAppList.size();
        }

        @Override
        public Object getItem(int position) {
            String appName = mAppList.get(position);
            return AWContainerApp.mAppsListData.get(appName);
        }

        @Override
        public long getItemId(int position) {
            // The row id is derived from the app name, not from the position.
            return mAppList.get(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AppDataModel appData = (AppDataModel) getItem(position);
            View sortItem = convertView;
            if (convertView == null) {
                sortItem = mActivity.getLayoutInflater().inflate(R.layout.app_sorter_item, parent, false);
            }
            configureItemView(appData, sortItem);
            return sortItem;
        }
    }
}
