package com.weldero.mobile.android.models;

import android.os.Build;
import android.provider.Settings;

import com.weldero.mobile.android.AWContainerApp;
import com.stericson.RootShell.RootShell;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This simple class provides POJO encapsulation of device properties.
 */
public class DeviceDataModel {
    
    // When the device is rooted, this status will be "true", if not, it will be "false"
    public String jailBreakStatus = "false";
    
    // The app's package name
    public String appID;
    
    // Device ID is the Android ID
    public String deviceID;
    
    // Info from device - manufacturer and product model
    public String model;
    
    // Since it will take a while for gcmToken to be found, we need to make sure its updated any time its called.
    public String cloudPushKey;
    
    /**
     * Collects the device properties.
     */
    public DeviceDataModel()
    {
        // Any exception from the root check leaves "false", so a failed check reports the device
        // as not rooted.
        try
        {
            jailBreakStatus =  RootShell.isRootAvailable() ? "true" : "false";
        } catch (Exception e) {}
        
        appID = AWContainerApp.Application.getPackageName();
        
        deviceID = Settings.Secure.getString(AWContainerApp.Application.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        
        model = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;

        // Read once at construction. A model built before the token is stored sends "", so create
        // a new model to pick up a later token.
        cloudPushKey = AWContainerApp.mPrefsController.getPrefString("GcmToken", "");
    }
    
    public void toJSONObject(JSONObject data) throws JSONException
    {
        data.put("jailBreakStatus", jailBreakStatus);
        data.put("appID", appID);
        data.put("deviceID", deviceID);
        data.put("model", model);
        data.put("cloudPushKey", cloudPushKey);
    }
}
