/*
 * One selectable start-screen option row with an option identifier, a display title and a selected
 * flag, all set through the constructor's setters.
 */
package com.weldero.mobile.android.models;

import com.weldero.mobile.android.appControllers.StartPageController;

public class StartPageRowModel {

    public static final String TAG = SettingsRowModel.class.getSimpleName();

    private StartPageController.StartScreenOptions mIdentifier;
    private String mDisplayTitle;
    private boolean mSelected = false;

    public StartPageRowModel(StartPageController.StartScreenOptions identifier, String DisplayTitle, boolean selected) {
        setIdentifier(identifier);
        setDisplayTitle(DisplayTitle);
        setSelected(selected);
    }

    public void setIdentifier(StartPageController.StartScreenOptions identifier) {
        mIdentifier = identifier;
    }

    public void setDisplayTitle(String DisplayTitle) {
        mDisplayTitle = DisplayTitle;
    }

    public StartPageController.StartScreenOptions getIdentifier() {
        return mIdentifier;
    }

    public String getDisplayTitle() {
        return mDisplayTitle;
    }

    /**
     * The parameter shares the field's name, so the assignment needs this. to reach the field.
     */
    public void setSelected(boolean mSelected) {
        this.mSelected = mSelected;
    }

    public boolean isSelected() {
        return mSelected;
    }
}
