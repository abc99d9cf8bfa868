/*
 * One settings row with an identifier, a display title, an optional subtitle and an Intent. The
 * constructor sets everything except the subtitle, which stays null until setSubtitle is called.
 */
package com.weldero.mobile.android.models;

import android.content.Intent;

public class SettingsRowModel {

    public static final String TAG = SettingsRowModel.class.getSimpleName();

    private String mIdentifier;
    private String mDisplayTitle;
    private String mSubtitle;
    private Intent mIntent;

    public SettingsRowModel(String Identifier, String DisplayTitle, Intent Intent) {
        setIdentifier(Identifier);
        setDisplayTitle(DisplayTitle);
        setIntent(Intent);
    }

    public void setIdentifier(String Identifier) {
        mIdentifier = Identifier;
    }

    public void setDisplayTitle(String DisplayTitle) {
        mDisplayTitle = DisplayTitle;
    }

    public void setSubtitle(String subtitle) {
        mSubtitle = subtitle;
    }

    public void setIntent(Intent intent) {
        mIntent = intent;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public String getDisplayTitle() {
        return mDisplayTitle;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    /**
     * Returns the stored Intent object itself, so a caller's changes to it also show up in this
     * row.
     */
    public Intent getIntent() {
        return mIntent;
    }
}
