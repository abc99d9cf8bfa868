/*
 * Shows the app-wide notifications data as an expandable list with one group per app name and one
 * child row per notification key in that group. Construction binds to the shared data and retries
 * every 100 ms until the notifications controller reports the list loaded. Then
 * reloadNotifications builds the ordered name list mAppNames and the name-to-DisplayGroup map
 * mDisplayGroups, which the adapter reads position by position, so the two must always hold the
 * same names. Each row is a SwipeListItemLayout: a left swipe slides it to reveal a delete action,
 * and taps and deletes go through OnTouchCallback to the shared controllers, the launcher or the
 * list's expand and collapse.
 */
package com.weldero.mobile.android.viewControllers;

import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.NotificationsActivity;
import com.weldero.mobile.android.models.AppDataModel;
import com.weldero.mobile.android.models.NotificationDataModel;
import com.weldero.mobile.android.models.NotificationsListDataModel;
import com.weldero.mobile.android.views.SwipeListItemLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class NotificationsViewController extends ViewController {

    private static final String TAG = "NotificationsVC";

    private NotificationsActivity mActivity;
    private NotificationsListDataModel mNotificationsList;
    private ExpandableListView mListView;
    private LinearLayout mMainView;
    /**
     * Created once by the first reloadNotifications that finds a list view, then reused and only
     * notified on later reloads.
     */
    private NotificationsListAdapter mListAdapter;
    /**
     * Group positions in display order; the adapter maps a group position to a name through this
     * list. It is null until the first reload, which getGroupCount treats as zero groups.
     */
    private ArrayList<String> mAppNames;
    /**
     * Keyed by the same names as mAppNames. It is replaced wholesale on each reload, and the add
     * and remove methods below assume it already exists.
     */
    private HashMap<String, DisplayGroup> mDisplayGroups;
    private OnTouchCallback mOnTouchCallback;

    /**
     * Removes the name from both the map and the ordered list so adapter positions stay
     * consistent. An unknown name is a no-op, and the underlying notification data is not touched.
     */
    public void removeGroup(String appName)
    {
        if (mDisplayGroups.containsKey(appName))
        {
            mDisplayGroups.remove(appName);
            mAppNames.remove(appName);
            mListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Scans every group for the first key whose key field equals seqNo and removes only that one.
     * Both loops stop right after the removal because removeItem changes the list being iterated
     * and removeGroup changes the map's key set; iterating on would throw
     * ConcurrentModificationException. For example, with group keys [7, 5], removing 5 leaves [7],
     * and then removing 7 empties the group and drops the whole group.
     */
    public void removeEvent(Long seqNo)
    {
        boolean deleted = false;
        for (String key : mDisplayGroups.keySet())
        {
            DisplayGroup currentGroup = mDisplayGroups.get(key);
            for (NotificationsListDataModel.ItemKey keyItem : currentGroup.items)
            {
                if (keyItem.key.equals(seqNo))
                {
                    currentGroup.removeItem(keyItem);
                    if (currentGroup.items.size() == 0)
                    {
                        // removeGroup also notifies the adapter, so this path notifies it twice.
                        removeGroup(currentGroup.header.appName);
                    }
                    deleted = true;
                    break;
                }
            }
            if (deleted)
            {
                break;
            }
        }
        if (deleted)
        {
            mListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds the group for the notification's target from the data model, so the new item and
     * all existing ones for that app are picked up. A new name is appended at the end of mAppNames
     * rather than sorted in, so it stays last until the next full reload. Unlike
     * reloadNotifications, this method does not check whether the app is known or runnable.
     */
    public void addEvent(NotificationDataModel notificationDataModel)
    {
        String appName = notificationDataModel.target;
        if ((appName == null) || appName.isEmpty())
        {
            return;
        }
        addDisplayGroup(appName);
        if (!mAppNames.contains(appName))
        {
            mAppNames.add(appName);
        }
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * The seqNo methods serve child rows and the appName methods serve group rows. The onMain
     * methods fire on a tap while the delete action is hidden, and the onDelete methods fire from
     * the revealed action view.
     */
    public interface OnTouchCallback
    {
        void onMainTap(Long seqNo);
        void onDeleteTap(Long seqNo);
        void onMainGroupTap(String appName);
        void onDeleteGroupTap(String appName);
    }

    /**
     * Holds no data of its own and reads the outer fields on each call. A group position is
     * resolved as mAppNames index, then name, then DisplayGroup, and a child position as an index
     * into that group's keys.
     */
    class NotificationsListAdapter extends BaseExpandableListAdapter
    {
        @Override
        public int getGroupCount() {
            return (mAppNames != null)?mAppNames.size():0;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            String appName = mAppNames.get(groupPosition);
            DisplayGroup displayGroup = mDisplayGroups.get(appName);
            return displayGroup.items.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            String appName = mAppNames.get(groupPosition);
            return mDisplayGroups.get(appName);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            NotificationDataModel item = null;
            String appName = mAppNames.get(groupPosition);
            DisplayGroup displayGroup = mDisplayGroups.get(appName);
            if (displayGroup != null)
            {
                NotificationsListDataModel.ItemKey listKey = displayGroup.items.get(childPosition);
                if (listKey != null)
                {
                    item = mNotificationsList.get(listKey);
                }
            }
            if (item == null)
            {
                DebugLog.d(TAG, "Null notification item; " + mNotificationsList.size() + " items in list.");
            }
            return item;
        }

        @Override
        public long getGroupId(int groupPosition) {
            String appName = mAppNames.get(groupPosition);
            return appName.hashCode();
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            String appName = mAppNames.get(groupPosition);
            DisplayGroup displayGroup = mDisplayGroups.get(appName);
            NotificationsListDataModel.ItemKey key = displayGroup.items.get(childPosition);
            return key.key;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
        {
            DisplayGroup displayGroup = (DisplayGroup) getGroup(groupPosition);
            if (convertView == null)
            {
                LayoutInflater layoutInflater = mActivity.getLayoutInflater();
                convertView = layoutInflater.inflate(R.layout.notification_group,
                                                     parent,
                                                     false);
            }
            configureGroupView(displayGroup,
                         (ViewGroup) convertView,
                                mOnTouchCallback);
            return convertView;

        }

        private void configureGroupView(DisplayGroup displayGroup, ViewGroup convertView, OnTouchCallback onTouchCallback)
        {
            // A fresh holder on each bind resets isRevealed. The swipe callbacks installed below
            // capture this holder.
            final ItemViewHolder viewHolder = new ItemViewHolder();

            String appName = displayGroup.header.appName;
            convertView.setTag(appName);

            TextView appNameTextView = (TextView) convertView.findViewById(R.id.activity_app_name);
            // Uses the display name from the shared apps list when the app is known, and falls
            // back to the raw name.
            AppDataModel appData = AWContainerApp.mAppsListData.get(appName);
            if (appData != null)
            {
                appNameTextView.setText(appData.displayName);
            }
            else
            {
                appNameTextView.setText(appName);
            }

            TextView dateTextView = (TextView) convertView.findViewById(R.id.activity_date);
            long now = System.currentTimeMillis();
            // header.created is the earliest created time among the group's items. It is shown
            // relative to now at minute granularity with abbreviated wording.
            String dateText = DateUtils.getRelativeTimeSpanString(displayGroup.header.created,
                                                                  now,
                                                                  DateUtils.MINUTE_IN_MILLIS,
                                                                  DateUtils.FORMAT_ABBREV_RELATIVE).toString();
            dateTextView.setText(dateText);

            TextView titleTextView = (TextView) convertView.findViewById(R.id.activity_title);
            titleTextView.setText(displayGroup.header.title);

            TextView countTextView = (TextView) convertView.findViewById(R.id.activity_count);
            countTextView.setVisibility(View.VISIBLE);
            String countContent = Integer.toString(displayGroup.items.size());
            Resources res = mActivity.getResources();
            float textSize;
            // Chooses the font size by item count: below 99 uses the normal size, 99 through 998
            // the three-digit size, and 999 or more replaces the number with a string resource and
            // the four-digit size. For example, 99 items already use the three-digit size, and
            // 1000 items show the resource text instead of "1000".
            if (displayGroup.items.size() < 99)
            {
                textSize = res.getDimension(R.dimen.text_height_activity_count);
            }
            else if (displayGroup.items.size() < 999)
            {
                textSize = res.getDimension(R.dimen.text_height_activity_count_3d);
            }
            else
            {
                countContent = res.getString(R.string.activity_count_lots);
                textSize = res.getDimension(R.dimen.text_height_activity_count_4d);
            }
            countTextView.setText(countContent);
            countTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

            final View actionView = convertView.findViewById(R.id.activity_action);
            final SwipeListItemLayout touchableView = (SwipeListItemLayout) convertView.findViewById(R.id.lib_item_base);
            viewHolder.touchableView = touchableView;
            // A recycled row may have been left swiped open, so it is snapped shut before reuse.
            closeInstant(touchableView);
            viewHolder.displayTitleTextView = appNameTextView;
            viewHolder.subtitleTextView = titleTextView;
            viewHolder.timeTextView = dateTextView;

            actionView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    closeInstant(touchableView);
                    // Uses the mOnTouchCallback field rather than the onTouchCallback parameter.
                    mOnTouchCallback.onDeleteGroupTap(appName);
                }
            });

            // A null seqNo with a non-null appName routes taps to onMainGroupTap, which expands or
            // collapses the group.
            addTouchGesture(touchableView, actionView, viewHolder, onTouchCallback, null, appName);
        }

        @Override
        public View getChildView(int groupPosition,
                                 int childPosition,
                                 boolean isLastChild,
                                 View convertView,
                                 ViewGroup parent)
        {
            // When getChild returns null, the inflated or recycled view is returned without being
            // rebound.
            NotificationDataModel nDataModel = (NotificationDataModel) getChild(groupPosition, childPosition);
            if (convertView == null)
            {
                LayoutInflater layoutInflater = mActivity.getLayoutInflater();

                convertView = layoutInflater.inflate(R.layout.notification_child,
                                                     parent,
                                                     false);
            }
            if (nDataModel != null)
            {
                configureChildView(nDataModel,
                                   (ViewGroup) convertView,
                                   mOnTouchCallback);
            }
            return convertView;
        }

        void configureChildView(final NotificationDataModel nDataModel,
                                final ViewGroup convertView,
                                final OnTouchCallback onTouchCallback)
        {
            final ItemViewHolder viewHolder = new ItemViewHolder();
            // The child's tag is the sequence number as a string, while group rows are tagged with
            // the app name.
            convertView.setTag(Long.toString(nDataModel.seqNo));

            TextView dateTextView = (TextView) convertView.findViewById(R.id.activity_date);
            long now = System.currentTimeMillis();
            String dateText = DateUtils.getRelativeTimeSpanString(nDataModel.created,
                                                                  now,
                                                                  DateUtils.MINUTE_IN_MILLIS,
                                                                  DateUtils.FORMAT_ABBREV_RELATIVE).toString();
            dateTextView.setText(dateText);

            TextView titleTextView = (TextView)convertView.findViewById(R.id.activity_title);
            titleTextView.setText(nDataModel.title);

            TextView summaryTextView = (TextView)convertView.findViewById(R.id.activity_summary);
            summaryTextView.setText(nDataModel.body);

            final SwipeListItemLayout touchableView = (SwipeListItemLayout) convertView.findViewById(R.id.lib_item_base);
            viewHolder.touchableView = touchableView;
            closeInstant(touchableView);
            viewHolder.displayTitleTextView = titleTextView;
            viewHolder.subtitleTextView = summaryTextView;
            viewHolder.timeTextView = dateTextView;

            final View actionView = convertView.findViewById(R.id.activity_action);
            actionView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                      closeInstant(touchableView);
                      mOnTouchCallback.onDeleteTap(nDataModel.seqNo);
                }
            });

            // A non-null seqNo with a null appName routes taps to onMainTap for this notification.
            addTouchGesture(touchableView, actionView, viewHolder, onTouchCallback, nDataModel.seqNo, null);
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }
    }

    /**
     * Summarises a group from the items fed to addItem. The first item fixes appName, eventType
     * and isEvent, title is taken from the first item with a non-null title, and created keeps the
     * smallest value seen, with -1 meaning nothing added yet.
     */
    private static class ListHeaderItem
    {
        public String appName = null;
        public String title = null;
        public long created = -1;
        String eventType;
        boolean isEvent = false;
        ListHeaderItem()
        {
        }

        void addItem(NotificationDataModel item)
        {
            if (appName == null)
            {
                appName = item.target;
                isEvent = false;
                // isEvent is true only for a non-null, non-empty event string.
                if (item.event != null)
                {
                    isEvent = !item.event.equals("");
                }
                eventType = item.event;
            }
            if (title == null) title = item.title;
            // For example, items created at 500, 300 and 400 give 500, then 300, and it stays 300.
            if (created < 0)
            {
                created = item.created;
            }
            else if (item.created < created)
            {
                created = item.created;
            }
        }
    }

    private class DisplayGroup
    {
        public ListHeaderItem header = new ListHeaderItem();
        public ArrayList<NotificationsListDataModel.ItemKey> items = new ArrayList<NotificationsListDataModel.ItemKey>();
        boolean childrenShown = false;
        DisplayGroup()
        {
        }

        /**
         * Feeds the model for each key into the header, then adopts the passed list itself, so
         * later removeItem calls edit that same list. A null list leaves the group empty with a
         * blank header.
         */
        void setItemList(ArrayList<NotificationsListDataModel.ItemKey> itemList)
        {
            if (itemList != null)
            {
                for (NotificationsListDataModel.ItemKey key : itemList)
                {
                    NotificationDataModel dm = mNotificationsList.get(key);
                    header.addItem(dm);
                }
                items = itemList;
            }
        }

        /**
         * ArrayList.remove(Object) matches by equals and removes only the first equal key.
         */
        public void removeItem(NotificationsListDataModel.ItemKey key)
        {
            items.remove(key);
        }
    }

    /**
     * mListView is assigned before bindToNotificationsList because a synchronous reload attaches
     * the adapter to it. A reload that runs here happens before mOnTouchCallback is assigned.
     */
    public NotificationsViewController(NotificationsActivity hostActivity, ViewGroup mainView)
    {
        mActivity = hostActivity;
        mMainView = (LinearLayout)mainView;
        mListView = (ExpandableListView) mainView.findViewById(R.id.activity_list);
        mDisplayGroups = null;
        mAppNames = null;
        bindToNotificationsList(AWContainerApp.mNotificationsData);
        mActivity.clearTrayNotifications();
        mOnTouchCallback = new OnTouchCallback(){
            @Override
            public void onMainTap(Long seqNo)
            {
                // Looks the item up in the shared data, marks it read by its sequence number as a
                // string, and launches the target app with the item's bundle.
                NotificationDataModel item = AWContainerApp.mNotificationsData.get(seqNo);
                if (item.target != null)
                {
                    AWContainerApp.mNotificationsController.markAsRead(seqNo.toString());

                    // Launch the app with an event
                    AWContainerApp.mLauncher.launchApp(mActivity, item.target, item.toBundle(), null);
                }
            }

            @Override
            public void onDeleteTap(Long seqNo)
            {
                // Deletion is delegated to the shared controller, and this controller's own lists
                // are not changed here.
                AWContainerApp.mNotificationsController.deleteEvent(seqNo, true);
            }

            @Override
            public void onMainGroupTap(String appName)
            {
                // mAppNames indexes match the adapter's group positions, so indexOf gives the list
                // view position. An unknown name returns -1 and is ignored.
                int groupPosition = mAppNames.indexOf(appName);
                if (groupPosition >= 0)
                {
                    if (mListView.isGroupExpanded(groupPosition))
                    {
                        mListView.collapseGroup(groupPosition);
                    }
                    else
                    {
                        mListView.expandGroup(groupPosition);
                    }
                }
            }

            @Override
            public void onDeleteGroupTap(String appName)
            {
                AWContainerApp.mNotificationsController.deleteEventsForApp(appName, true);
            }
        };
    }

    /**
     * Rebuilds both collections from the shared list: it keeps names that are in the apps list and
     * runnable, sorts them, and builds one group per kept name.
     */
    private void reloadNotifications()
    {
        ArrayList<String> appNames = mNotificationsList.getAppsWithNotifications();
        // Only keep apps that are known in the apps list and are runnable.
        mAppNames = new ArrayList<>();
        for (String appName : appNames)
        {
            AppDataModel  appData = AWContainerApp.mAppsListData.get(appName);
            if (appData != null && appData.isRunnable())
            {
                mAppNames.add(appName);
            }
        }

        // Uses natural String order, which is case-sensitive. For example, ["mail", "Chat"]
        // becomes ["Chat", "mail"], because uppercase letters sort first.
        Collections.sort(mAppNames);

        mDisplayGroups = new HashMap<>();

        for (String appName : mAppNames)
        {
            addDisplayGroup(appName);
        }
        if (mListView != null)
        {
            if (mListAdapter == null)
            {
                mListAdapter = new NotificationsListAdapter();
                mListView.setAdapter(mListAdapter);
            }
            else
            {
                mListAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Fetches the app's keys, sorts that returned list in place in reverse natural order, and
     * replaces any existing group for the name. Null or empty names are ignored.
     */
    private void addDisplayGroup(String appName)
    {
        if ( (appName != null) && !appName.isEmpty())
        {
            ArrayList<NotificationsListDataModel.ItemKey> notificationKeys = mNotificationsList.getNotificationKeysForApp(appName);
            Collections.sort(notificationKeys, Collections.reverseOrder());
            DisplayGroup displayGroup = new DisplayGroup();
            displayGroup.setItemList(notificationKeys);
            mDisplayGroups.put(appName, displayGroup);
        }
    }

    @Override
    public void refreshView()
    {
        // The empty placeholder shows when no groups remain. INVISIBLE keeps its layout space when
        // it is hidden.
        reloadNotifications();
        mMainView.findViewById(R.id.activity_empty).setVisibility(
                ((mAppNames != null)?mAppNames.isEmpty():true)?View.VISIBLE:View.INVISIBLE);
        setupHeaderView();
    }

    /**
     * Resets the four header buttons, then installs this controller's tap handler and switcher
     * callback on the activity's layout controller, replacing whatever was set before.
     */
    private void setupHeaderView()
    {
        setHeaderButtonToDefault(LayoutController.ButtonName.LEFT_ONE);
        setHeaderButtonToDefault(LayoutController.ButtonName.LEFT_TWO);
        setHeaderButtonToDefault(LayoutController.ButtonName.RIGHT_ONE);
        setHeaderButtonToDefault(LayoutController.ButtonName.RIGHT_TWO);

        mActivity.mLayoutController.mButtonTapHandler = new LayoutController.ButtonTapHandler()
        {
            @Override
            public void onLeftButtonOneTap()
            {
                leftButtonOneTap();
            }

            @Override
            public void onLeftButtonTwoTap()
            {
                leftButtonTwoTap();
            }

            @Override
            public void onRightButtonOneTap()
            {
                rightButtonOneTap();
            }

            @Override
            public void onRightButtonTwoTap()
            {
                rightButtonTwoTap();
            }
        };

        mActivity.mLayoutController.mSwitcherToggleCallback = new LayoutController.SwitcherToggle()
        {
            @Override
            public void onSwitcherDidOpen()
            {
                /* NOP */
            }

            @Override
            public void onSwitcherDidClose()
            {
                // Closing the switcher restores the right button from its highlighted image to its
                // default.
                setHeaderButtonToDefault(LayoutController.ButtonName.RIGHT_ONE);
            }
        };

    }

    /**
     * Only LEFT_ONE and RIGHT_ONE have defaults, so passing LEFT_TWO or RIGHT_TWO leaves that
     * button unchanged.
     */
    private void setHeaderButtonToDefault(LayoutController.ButtonName name)
    {
        if (name.equals(LayoutController.ButtonName.LEFT_ONE))
        {
            mActivity.mLayoutController.setButtonAppearance(LayoutController.ButtonName.LEFT_ONE,
                                                                LayoutController.ButtonImage.HAMBURGER);
        }

        if (name.equals(LayoutController.ButtonName.RIGHT_ONE))
        {
            // The app menu button shows only when there is at least one favourite app, and
            // otherwise shows no image.
            int count = AWContainerApp.mAppListController.favouriteAppsCount();
            if (count > 0)
            {
                mActivity.mLayoutController.setButtonAppearance(LayoutController.ButtonName.RIGHT_ONE,
                                                                    LayoutController.ButtonImage.APPMENU);
            }
            else
            {
                mActivity.mLayoutController.setButtonAppearance(LayoutController.ButtonName.RIGHT_ONE,
                                                                    LayoutController.ButtonImage.NONE);
            }
        }
    }

    @Override
    protected void addEventListeners()
    {

    }

    private void leftButtonOneTap()
    {
        mActivity.mLayoutController.toggleSideView();
    }

    private void leftButtonTwoTap()
    {

    }

    /**
     * The menu state is read after the toggle, so the image matches the new state.
     */
    private void rightButtonOneTap()
    {
        mActivity.mLayoutController.toggleTopView();
        if (mActivity.mLayoutController.appMenuIsDisplayed())
        {
            /* App menu now visible - set button to correct appearance. */
            mActivity.mLayoutController.setButtonAppearance(LayoutController.ButtonName.RIGHT_ONE,
                                                                LayoutController.ButtonImage.APPMENU_HIGHLIGHT);
        }
        else
        {
            mActivity.mLayoutController.setButtonAppearance(LayoutController.ButtonName.RIGHT_ONE,
                                                                LayoutController.ButtonImage.APPMENU);
        }
    }

    private void rightButtonTwoTap()
    {
    }

    /**
     * Replaces the list view and reattaches an existing adapter. If none exists yet, the next
     * reload creates and attaches one.
     */
    @Override
    public void bindToView(ViewGroup view)
    {
        mListView = (ExpandableListView) view;
        if (mListAdapter != null)
        {
            mListView.setAdapter(mListAdapter);
        }
    }

    private void bindToNotificationsList(NotificationsListDataModel data)
    {
        mNotificationsList = data;
        syncReloadNotifications();
    }

    /**
     * Polls until the notifications list is loaded, re-posting itself every 100 ms with no limit.
     * The no-argument Handler uses the looper of the calling thread.
     */
    private void syncReloadNotifications()
    {
        if (AWContainerApp.mNotificationsController.isListLoaded())
        {
            reloadNotifications();
        }
        else
        {
            final NotificationsViewController controller = this;
            Handler handler = new Handler();
            handler.postDelayed(() -> controller.syncReloadNotifications(), 100);
        }
    }

    /**
     * The two callers pass exactly one of seqNo or appName, which decides whether a tap means open
     * notification or toggle group. The holder's isRevealed flag is shared by the three callbacks.
     */
    private void addTouchGesture(final SwipeListItemLayout parentView,
                                 View actionView,
                                 ItemViewHolder viewHolder,
                                 final OnTouchCallback onTouchCallback,
                                 final Long seqNo,
                                 final String appName)
    {
        try
        {
            parentView.setSwipeCallback(new SwipeListItemLayout.SwipeCallback()
            {
                @Override
                public void onSwipe(MotionEvent event, SwipeListItemLayout.Direction dir)
                {
                    // A left swipe reveals the action, and any other direction hides it.
                    viewHolder.isRevealed = (dir == SwipeListItemLayout.Direction.LEFT);
                    toggleRevealForView(parentView, actionView, dir);
                }

                @Override
                public void onTap(MotionEvent event)
                {
                    // A tap on a revealed row only closes it. A tap on a closed row fires the main
                    // callback, and the row is then animated closed in both cases.
                    if (!viewHolder.isRevealed)
                    {
                        if (seqNo != null)
                        {
                            onTouchCallback.onMainTap(seqNo);
                        }
                        if (appName != null)
                        {
                            onTouchCallback.onMainGroupTap(appName);
                        }
                    }
                    viewHolder.isRevealed = false;
                    toggleRevealForView(parentView, actionView, SwipeListItemLayout.Direction.RIGHT);
                }

                @Override
                public void onCancel()
                {
                    viewHolder.isRevealed = false;
                    toggleRevealForView(parentView, actionView, SwipeListItemLayout.Direction.RIGHT);
                }
            });
        }
        catch (ClassCastException e)
        {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Animates the row's left margin from its current value to 0 when closing, or to minus the
     * action view's width when revealing, over 250 ms. The current margin is read as
     * RelativeLayout.LayoutParams, so the row's parent must be a RelativeLayout. For example, with
     * a 120 px action view, revealing moves the left margin from 0 to -120 while the right margin
     * grows from width to width + 120.
     */
    private void toggleRevealForView(final ViewGroup parentView,
                                     View actionView,
                                     SwipeListItemLayout.Direction dir)
    {
        int actionWidth = actionView.getWidth();
        int newLeftMargin = 0;
        if (dir == SwipeListItemLayout.Direction.LEFT)
        {
            newLeftMargin = -actionWidth;
        }
        ValueAnimator positionAnim = ValueAnimator.ofInt(((RelativeLayout.LayoutParams) parentView.getLayoutParams()).leftMargin, newLeftMargin);
        positionAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) parentView.getLayoutParams();
                int margin = (Integer) animation.getAnimatedValue();
                int width = layoutParams.width;
                // The right margin is computed from the animated left margin, so the two margins
                // move together frame by frame.
                layoutParams.setMargins((Integer) animation.getAnimatedValue(),
                        layoutParams.topMargin,
                        width - margin,
                        layoutParams.bottomMargin);
                parentView.requestLayout();
            }
        });
        positionAnim.setDuration(250);
        positionAnim.start();
    }

    /**
     * Sets the same end state as a closing animation, a left margin of 0 and a right margin equal
     * to the layout width, without animating. It is used while binding recycled rows.
     */
    private void closeInstant(ViewGroup parentView)
    {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) parentView.getLayoutParams();
        int width = layoutParams.width;
        layoutParams.setMargins(0,
                layoutParams.topMargin,
                width,
                layoutParams.bottomMargin);
        parentView.requestLayout();
    }

    /**
     * Per-bind state for one row. isRevealed tracks whether the delete action is currently slid
     * into view.
     */
    private static class ItemViewHolder
    {
        SwipeListItemLayout touchableView;
        TextView displayTitleTextView;
        TextView subtitleTextView;
        TextView timeTextView;
        boolean isRevealed = false;
    }
}
