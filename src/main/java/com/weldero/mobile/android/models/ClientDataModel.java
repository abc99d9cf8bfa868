package com.weldero.mobile.android.models;

import android.os.Build;

import com.google.firebase.FirebaseApp;
import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This simple class provides POJO encapsulation of client properties.
 */
public class ClientDataModel {
    
    public String status = "temp status";

    public String os = "android";
    
    public String location = "temp location"; 
    
    public String app;

    // The SDK level of the device
    public String osVersion;

    public String wipeStatus;
    
    // Whether 32bit, 64bit, or unknown.
    public String bitness;
    
    // API level string of the app
    public String version;

    public String type;
    
    public String extraInfo;

    // Runtime specifier from the app configuration
    public String runtime;

    // The Firebase Project ID
    public String firebaseId;
    
		/**
		 * Collects the client properties.
		 */
		public ClientDataModel()
		{
			// In single-app mode the single app's name is reported instead of the configured app
			// name.
			if(AWContainerApp.appConfig.isInSingleAppMode())
			{
				this.app = AWContainerApp.appConfig.getSingleAppName();
			}
			else
			{
				// Setting app name
				this.app = AWContainerApp.appConfig.getAppName();
			}

			osVersion = Integer.toString(Build.VERSION.SDK_INT);
			wipeStatus = "temp wipeStatus";

			// SUPPORTED_64_BIT_ABIS exists only from API 21; on older devices bitness stays null.
			if (android.os.Build.VERSION.SDK_INT >= 21)
			{
				bitness = (Build.SUPPORTED_64_BIT_ABIS.length > 0) ? "64" : "32";
			}

			version = AWContainerApp.Application.getResources().getString(R.string.otag_API_level);

			type = "mobile";
			extraInfo = "temp extraInfo";
			runtime = AWContainerApp.appConfig.getRuntimeSpecifier();
            firebaseId = getFirebaseProjectId();
        }

	public void toJSONObject(JSONObject data) throws JSONException
	{
		data.put("status", status);
		data.put("os", os);
		data.put("location", location);
		data.put("app", app);
		data.put("osVersion", osVersion);
		data.put("wipeStatus", wipeStatus);
		data.put("bitness", bitness);
		data.put("version", version);
		data.put("type", type);
		data.put("extraInfo", extraInfo);
		data.put("runtime", runtime);
		// firebaseProjectId is sent only when the stored "apiVersion" preference is v4. An unset
		// preference counts as v3.
		if (AWContainerApp.mPrefsController.getPrefString("apiVersion", APIModel.defaultApiVersion).equals(APIModel.API_VERSION_4)) {
			data.put("firebaseProjectId", firebaseId);
		}
	}

    /**
     * Get the Firebase Project ID
     *
     * @return Firebase Project ID
     */
    private String getFirebaseProjectId() {
        // Stays an empty string when no FirebaseApp instance is returned.
        String projectId = "";
        FirebaseApp firebaseApp = FirebaseApp.getInstance();
        if (firebaseApp != null) {
            projectId = firebaseApp.getOptions().getProjectId();
        }
        return projectId;
    }

}
