/*
 * Holds a user's profile strings loaded from JSON. Every field is "" after construction, after
 * reset, or when its key is missing. getBestFamiliarName picks the first usable name field and
 * otherwise reads a stored preference with the session user name as its default.
 */
package com.weldero.mobile.android.models;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.StringUtil;

import org.json.JSONObject;

public class UserDataModel {

    /**
     * Has the same text as the JSON key that loadFromJSONObject reads for userName.
     */
    public static final String kUserName           = "userName";

    public String firstName;
    public String lastName;
    public String fullName;
    public String isOTAG;
    public String admin;
    public String userName;
    public String userID;
    public String email;
    public String title;
    public String phone;

    public UserDataModel() {
        reset();
    }
    public void reset() {
        firstName       = "";
        lastName        = "";
        fullName        = "";
        isOTAG          = "";
        admin           = "";
        userName        = "";
        userID          = "";
        email           = "";
        title           = "";
        phone           = "";
    }
    /**
     * Overwrites all ten fields, so a key missing from this object clears any value left from an
     * earlier load.
     */
    public void loadFromJSONObject(JSONObject jsonObject) {
        firstName       = jsonObject.optString("firstName", "");
        lastName        = jsonObject.optString("lastName", "");
        fullName        = jsonObject.optString("fullName", "");
        isOTAG          = jsonObject.optString("isOTAG", "");
        admin           = jsonObject.optString("admin", "");
        userName        = jsonObject.optString("userName", "");
        userID          = jsonObject.optString("userID", "");
        email           = jsonObject.optString("email", "");
        title           = jsonObject.optString("title", "");
        phone           = jsonObject.optString("phone", "");
    }
    /**
     * Takes the first of firstName, fullName, userName and userID that
     * StringUtil.isNullEmptyOrNullValue does not reject. Example: firstName "" and fullName "Sam"
     * return "Sam".
     */
    public String getBestFamiliarName() {
        String bestName = null;
        if ( ! StringUtil.isNullEmptyOrNullValue(firstName)){
            bestName = firstName;
        } else if ( ! StringUtil.isNullEmptyOrNullValue(fullName)){
            bestName = fullName;
        } else if ( ! StringUtil.isNullEmptyOrNullValue(userName)){
            bestName = userName;
        } else if ( ! StringUtil.isNullEmptyOrNullValue(userID)){
            bestName = userID;
        }
        if (bestName == null) {
            // the user model might not be set up; fall back to the stored first name or the session user name
            bestName = AWContainerApp.mPrefsController.getPrefString("firstName", AWContainerApp.mSessionController.getUsername());
        }
        return bestName;
    }
}
