/*
 * Shows the notifications of one app, named by the kAppName extra, grouped into sections by read
 * state and age; without the extra it finishes at once. onCreate fills mListItems and builds an
 * adapter over that same list. It then marks the app's notifications as read, updates the app's
 * notification marker and posts an acknowledgement. refreshView rebuilds the shared list in place
 * from AWContainerApp.mNotificationsData. Tapping an item sends it to the app and closes with
 * RESULT_OK, while delete taps remove events and refresh.
 */
package com.weldero.mobile.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.HttpRequestTask;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.adapters.NotificationsAdapter;
import com.weldero.mobile.android.models.NotificationDataModel;
import com.weldero.mobile.android.models.NotificationSectionModel;
import com.weldero.mobile.android.models.NotificationsListDataModel;
import com.weldero.mobile.android.models.NotificationsRowModel;
import com.weldero.mobile.android.views.StylableTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class AppNotificationsActivity extends AWActivity {

    private static final String TAG = "AppNotificationsActivity";

    private String mAppName;

    /**
     * The adapter holds this exact list, so it must be cleared and refilled in place, never
     * replaced.
     */
    ArrayList<NotificationsRowModel> mListItems = new ArrayList<>();
    NotificationsAdapter mAdapter;
    /**
     * Intent extra key that carries the app name.
     */
    public static final String kAppName = "eventListAppName";

    @Override
    public void activityResult(int requestCode, int resultCode, Intent data) {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent launchIntent = getIntent();
        mAppName = launchIntent.getStringExtra(kAppName);

        if(mAppName != null) {
            setContentView(R.layout.app_notifications);

            // Set up the notifications list
            ListView  listView  = notificationsListView();

            // notify is false because mAdapter is only created on the next line.
            refreshView(false);
            mAdapter = notificationsAdapter( mListItems, touchCallback());

            listView.setAdapter(mAdapter);

            final AppNotificationsActivity activity = this;
            cancelButton().setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.closeView(false);
                }
            });
            clearAllButton().setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Deletes every event for this app, then rebuilds the list so the screen
                    // empties.
                    AWContainerApp.mNotificationsController.deleteEventsForApp(mAppName, false);
                    activity.refreshView(true);
                }
            });

            // Everything shown for this app is marked read as soon as the screen opens.
            ArrayList<NotificationsListDataModel.ItemKey> keys = AWContainerApp.mNotificationsData.getNotificationKeysForApp(mAppName);
            AWContainerApp.mNotificationsController.markNotificationsAsRead(keys);

            // Remove the notification marker for the associated app.
            AWContainerApp.mNotificationsController.updateAppNotificationMarker(mAppName);
            // send ACK to server for the current app's notifications.
            AWContainerApp.mNotificationsController.postAcknowledgement(mAppName, null, AWContainerApp.mNotificationsController,
                    AWContainerApp.mPrefsController, new HttpRequestTask());


        } else {
            finish();
        }
    }

    public NotificationsAdapter.OnTouchCallback touchCallback() {
        return new NotificationsAdapter.OnTouchCallback() {
            @Override
            public void onMainTap(Object data) {
                // Rows reach the callback as plain objects and are cast back to row models.
                NotificationsRowModel row = (NotificationsRowModel)data;

                // Header taps do nothing; only item rows are sent to the app.
                if (row.getRowType() == NotificationsRowModel.ROW_TYPE.ITEM) {
                    sendNotificationToAppViewer(row.getNotificationDataModel());
                }
            }

            @Override
            public void onDeleteTap(Object data) {
                NotificationsRowModel row = (NotificationsRowModel)data;
                if (row.getRowType() == NotificationsRowModel.ROW_TYPE.ITEM) {
                    NotificationDataModel model = row.getNotificationDataModel();
                    AWContainerApp.mNotificationsController.deleteEvent(model.seqNo, false);

                } else if (row.getRowType() == NotificationsRowModel.ROW_TYPE.HEADER) {
                    // A header delete gathers the seqNo of every item row in the same section and
                    // removes them all in one call.
                    NotificationsRowModel.SECTION section = row.getSection();
                    //delete all events belongs to this section
                    final List<Long> seqNumbers = new ArrayList<Long>();
                    for (NotificationsRowModel r : mListItems) {
                        if (r.getRowType().equals(NotificationsRowModel.ROW_TYPE.ITEM) && r.getSection().equals(section)) {
                            NotificationDataModel model = r.getNotificationDataModel();
                            seqNumbers.add(model.seqNo);
                        }
                    }
                    AWContainerApp.mNotificationsController.deleteEvents(seqNumbers);
                }
                //refresh view after deleting events
                AppNotificationsActivity.this.refreshView(true);
            }
        };
    }


    public void refreshView(boolean notify) {
        mListItems.clear();
        // The list from the data model is sorted in place by getNotificationListItems.
        mListItems.addAll(getNotificationListItems(AWContainerApp.mNotificationsData.getNotificationForApp(mAppName)));
        if(notify) {
            mAdapter.notifyDataSetChanged();
        }
    }

    public ArrayList<NotificationsRowModel> getNotificationListItems(ArrayList<NotificationDataModel> notificationDataModels) {
        ArrayList<NotificationsRowModel> list = new ArrayList<>();
        // Sorting newest first before bucketing keeps each section in newest-first order.
        sortNotificationsByCreated(notificationDataModels);

        ArrayList<NotificationSectionModel> sectionModels = new ArrayList<>();

        // Create the buckets for this range of data
        NotificationSectionModel newSection =
                new NotificationSectionModel(NotificationsRowModel.SECTION.NEW,
                        getString(R.string.notification_section_new));
        NotificationSectionModel todaySection =
                new NotificationSectionModel(NotificationsRowModel.SECTION.TODAY,
                        getString(R.string.notification_section_today));
        NotificationSectionModel yesterdaySection =
                new NotificationSectionModel(NotificationsRowModel.SECTION.YESTERDAY,
                        getString(R.string.notification_section_yesterday));
        NotificationSectionModel thisWeekSection =
                new NotificationSectionModel(NotificationsRowModel.SECTION.THIS_WEEK,
                        getString(R.string.notification_section_this_week));
        NotificationSectionModel lastWeekSection =
                new NotificationSectionModel(NotificationsRowModel.SECTION.LAST_WEEK,
                        getString(R.string.notification_section_last_week));
        NotificationSectionModel twoWeeksAgoSection =
                new NotificationSectionModel(NotificationsRowModel.SECTION.TWO_WEEKS_AGO,
                        getString(R.string.notification_section_two_weeks_ago));
        NotificationSectionModel threeWeeksAgoSection =
                new NotificationSectionModel(NotificationsRowModel.SECTION.THREE_WEEKS_AGO,
                        getString(R.string.notification_section_three_weeks_ago));
        NotificationSectionModel lastMonthSection =
                new NotificationSectionModel(NotificationsRowModel.SECTION.LAST_MONTH,
                        getString(R.string.notification_section_last_month));
        NotificationSectionModel olderSection =
                new NotificationSectionModel(NotificationsRowModel.SECTION.OLDER,
                        getString(R.string.notification_section_older));

        for(int i = 0; i < notificationDataModels.size(); i++) {
            NotificationDataModel model = notificationDataModels.get(i);

            NotificationSectionModel section = null;
            // Unread notifications always go to New, whatever their age.
            if (!model.read) {
                section = newSection;
            } else {
                DateTime created = new DateTime(model.created);
                // Joda counts whole days elapsed. Something created 30 hours ago gives 1 and goes
                // to Yesterday, while 23 hours ago gives 0 and goes to Today even if the date has
                // changed.
                Integer daysAgo = Days.daysBetween(created, DateTime.now()).getDays();

                // The buckets are 0 Today, 1 Yesterday, 2–6 This Week, 7–13 Last Week, 14–20,
                // 21–27, 28–59 Last Month and 60 or more Older. A negative value from a future
                // date falls under This Week.
                if(daysAgo == 0){
                    section = todaySection;
                } else if (daysAgo == 1){
                    section = yesterdaySection;
                } else if (daysAgo < 7){
                    section = thisWeekSection;
                } else if (daysAgo < 14){
                    section = lastWeekSection;
                } else if (daysAgo < 21) {
                    section = twoWeeksAgoSection;
                } else if (daysAgo < 28) {
                    section = threeWeeksAgoSection;
                } else if (daysAgo < 60) {
                    section = lastMonthSection;
                } else {
                    section = olderSection;
                }
            }
            section.mNotificationDataModels.add(model);
        }

        // Sections appear in this fixed order, and empty ones are skipped by appendGroup.
        appendGroup(sectionModels, newSection);
        appendGroup(sectionModels, todaySection);
        appendGroup(sectionModels, yesterdaySection);
        appendGroup(sectionModels, thisWeekSection);
        appendGroup(sectionModels, lastWeekSection);
        appendGroup(sectionModels, twoWeeksAgoSection);
        appendGroup(sectionModels, threeWeeksAgoSection);
        appendGroup(sectionModels, lastMonthSection);
        appendGroup(sectionModels, olderSection);

        buildListItemsFromSections(list, sectionModels);
        return list;
    }

    /**
     * Each section gives one header row followed by its item rows, all tagged with the section.
     * Two sections holding 3 and 1 notifications give 6 rows.
     */
    public void buildListItemsFromSections(ArrayList<NotificationsRowModel> list, ArrayList<NotificationSectionModel> sections) {
        for(int i = 0; i < sections.size(); i++){
            // Build the header
            NotificationsRowModel header = new NotificationsRowModel();
            NotificationsRowModel.SECTION sectionIndex = sections.get(i).mSection;
            header.setRowType(NotificationsRowModel.ROW_TYPE.HEADER);
            header.setSection(sectionIndex);
            header.setSectionDisplay(sections.get(i).mTitle);
            list.add(header);

            // Build the items
            NotificationSectionModel sectionModel = sections.get(i);
            for(int j = 0; j < sectionModel.mNotificationDataModels.size(); j++) {
                NotificationsRowModel item = new NotificationsRowModel();
                item.setRowType(NotificationsRowModel.ROW_TYPE.ITEM);
                item.setSection(sectionIndex);
                item.setNotificationDataModel(sectionModel.mNotificationDataModels.get(j));
                list.add(item);
            }
        }
    }

    void appendGroup(ArrayList<NotificationSectionModel> sectionModelList, NotificationSectionModel model){
        // An empty section would show a header with no items, so it is left out.
        if(!model.mNotificationDataModels.isEmpty()){
            sectionModelList.add(model);
        }
    }

    public NotificationsAdapter notificationsAdapter(ArrayList<NotificationsRowModel> list, NotificationsAdapter.OnTouchCallback callback) {
        return new NotificationsAdapter(this, list, callback);
    }

    public void sendNotificationToAppViewer(NotificationDataModel notification) {

        // With no notification or no message nothing is sent and the screen stays open.
        if(notification != null && notification.message != null) {
            // Send the notification
            AWContainerApp.mLauncher.sendNotificationToApp(this, mAppName, notification.toBundle());

            // Close the view indicating a notification has been sent
            closeView(true);
        }
    }

    ListView notificationsListView() {
        return (ListView)findViewById(R.id.notifications_list_view);
    }

    ImageButton cancelButton() {
        return (ImageButton)findViewById(R.id.notifications_cancel_button);
    }

    StylableTextView clearAllButton() {
        return (StylableTextView)findViewById(R.id.notifications_clear_all_button);
    }

    void closeView(boolean notificationSent) {
        // RESULT_OK tells the caller a notification was delivered; a plain close gives
        // RESULT_CANCELED.
        setResult(notificationSent ? RESULT_OK : RESULT_CANCELED);
        finish();
    }

    public void finish() {
        // Adds nothing to the platform finish.
        super.finish();
    }

    public void sortNotificationsByCreated(ArrayList<NotificationDataModel> notifications) {
        Collections.sort(notifications, new NotificationCreateComparator());
    }

    class NotificationCreateComparator implements Comparator<NotificationDataModel> {
        public int compare(NotificationDataModel model1, NotificationDataModel model2) {
            // Sorting by reverse chronological order, need to flip the compare
            return Long.compare(model2.created, model1.created);
        }
    }
}
