/*
 * Groups notifications under one time section with a display title, and starts with an empty list
 * that callers fill through the public field.
 */
package com.weldero.mobile.android.models;

import java.util.ArrayList;

public class NotificationSectionModel {
    public NotificationsRowModel.SECTION mSection;
    public String mTitle;
    public ArrayList<NotificationDataModel> mNotificationDataModels;

    public NotificationSectionModel(NotificationsRowModel.SECTION Section, String Title) {
        mNotificationDataModels = new ArrayList<NotificationDataModel>();
        mSection = Section;
        mTitle = Title;
    }
}
