package com.weldero.mobile.android.models;

import com.weldero.mobile.android.appControllers.AppInfoController;

/**
 * Model for an app information view's row.
 */
public class AppInfoRowModel {

    public static final String TAG = SettingsRowModel.class.getSimpleName();

    //The Application info system type.
    private AppInfoController.AppInfoType mAppInfoType;

    //The Application display name
    private String mAppDisplayName;

    //The Application version
    private String mAppVersion;

    //The link
    private String mLink;

    /**
     * Constructor
     * @param info The App info type
     * @param appDisplayName The App display name.
     * @param value as Link or Version
     */
    public AppInfoRowModel(AppInfoController.AppInfoType info, String appDisplayName, String value){
        // The type is set first because it decides which field receives value.
        setAppInfoType(info);
        setAppDisplayName(appDisplayName);
        // Only one of link and version is stored, chosen by the type. The other stays null, so its
        // getter returns null for this row.
        if(info == AppInfoController.AppInfoType.LINK)
        {
            setLink(value);
        }
        else
        {
            setAppVersion(value);
        }
    }

    /**
     * Set the Application info type
     * @param appInfoType The application type
     */
    public void setAppInfoType(AppInfoController.AppInfoType appInfoType) {
        mAppInfoType = appInfoType;
    }

    /**
     * Get the Application info type
     * @return The application type
     */
    public AppInfoController.AppInfoType getAppInfoType() {
        return mAppInfoType;
    }

    /**
     * Set the Application  display name type
     * @param appDisplayName The application name
     */
    public void setAppDisplayName(String appDisplayName) {
        mAppDisplayName = appDisplayName;
    }

    /**
     * Get the Application display name for this type
     * @return The application system name
     */
    public String getAppDisplayName() {
        return mAppDisplayName;
    }

    /**
     * Set the Application version
     * @param appVersion The application version
     */
    public void setAppVersion(String appVersion) {
        mAppVersion = appVersion;
    }

    /**
     * Get the Application version
     * @return The application version
     */
    public String getAppVersion() {
        return mAppVersion;
    }

    /**
     * Set the Application link
     * @param appLink The application link
     */
    public void setLink(String appLink) {
        mLink = appLink;
    }

    /**
     * Get the Application link
     * @return The application link
     */
    public String getLink() {
        return mLink;
    }
}
