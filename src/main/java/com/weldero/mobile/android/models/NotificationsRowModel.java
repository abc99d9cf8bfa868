/*
 * Describes one row of a notification list: either a HEADER for a time SECTION with its display
 * text, or an ITEM carrying a notification. No field has a default, so each getter returns null
 * until its setter runs.
 */
package com.weldero.mobile.android.models;

public class NotificationsRowModel {
    public enum ROW_TYPE {
        ITEM,
        HEADER
    }
    /**
     * Declared from newest to oldest, so ordinal order runs from most recent to oldest.
     */
    public enum SECTION {
        NEW,
        TODAY,
        YESTERDAY,
        THIS_WEEK,
        LAST_WEEK,
        TWO_WEEKS_AGO,
        THREE_WEEKS_AGO,
        LAST_MONTH,
        OLDER
    }
    private ROW_TYPE mRowType;
    private SECTION mSection;
    private String mSectionDisplay;
    private NotificationDataModel mNotificationDataModel;

    public void setNotificationDataModel(NotificationDataModel notificationDataModel) {
        mNotificationDataModel = notificationDataModel;
    }

    public NotificationDataModel getNotificationDataModel() {
        return mNotificationDataModel;
    }

    public void setRowType(ROW_TYPE type) {
        mRowType = type;
    }

    public ROW_TYPE getRowType() {
        return mRowType;
    }

    public void setSectionDisplay(String section) {
        mSectionDisplay = section;
    }

    public String getSectionDisplay() {
        return mSectionDisplay;
    }

    public void setSection(SECTION section) {
        mSection = section;
    }

    public SECTION getSection() {
        return mSection;
    }
}
