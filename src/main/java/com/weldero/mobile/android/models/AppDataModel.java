package com.weldero.mobile.android.models;

import com.weldero.mobile.android.DebugLog;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This simple class provides POJO encapsulation of all properties for simplified and safe
 * access. It is also simple to serialize and deserialize from file storage.
 */
public class AppDataModel implements Serializable {
	
	private static final String TAG = "AppDataModel";

	public static final String STATUS_HIDDEN = "hidden";
	public static final String STATUS_INSTALLED = "installed";
	public static final String STATUS_INSTALLABLE = "installable";
	public static final String STATUS_UPDATABLE = "updatable";
	
	public String name = "";

	public ArrayList<String> types = new ArrayList<String>();
	
	public String displayName = "";
	
	public String description = "";

	public String version = "";
    
    public String upgradeVersion = "";
    
    public String mobileZipChecksum = "";
    
    public String icon = "";

    public String deploymentState = "";
    
    /**
     * -1 marks a number that the source JSON did not supply; the constructor uses the same
     * fallback.
     */
    public int releaseNumber = -1;
    
    public int upgradeReleaseNumber = -1;
    
    public int minimumClientVersion = -1;

	public long installDate = -1;

	public long initialInstallDate = -1;
    
	public boolean mobileAvailable = false;

	public boolean webAvailable = false;
    
	public boolean webaccessTab = false;
    
	public boolean deleted = false;
    
	public boolean isEnabled = false;
    
	public boolean availableOffline = false;
    
	public boolean isForAllRuntimes = false;
    
	public boolean isForEveryone = false;
    
	public boolean isInstalled = false;

	/**
	 * Matches the constructor's fallback when "installStatus" is missing.
	 */
	public String installStatus = "hidden";

	public int listOrder = -1;
	
	public boolean isFavourite = false;
	
	public boolean installInProgress = false;
    
	/**
	 * Basic constructor
	 */
	public AppDataModel()
	{
		// All properties keep their field defaults.
	}
    
    /**
     * Implementation of a data model, including only the fields of interest in the Container App
     * and included in the gUnity platform API calls.
     * 
     * @param source An unstructured source model that contains most of the data, even if the
     *               object being created will only care about some of it. 
     */
    public AppDataModel(JSONObject source)
    {
    	this.name = source.optString("name", "");
    	
    	// The types come either as a single "type" string, a "types" array or a "types" string.
    	if (!source.optString("type", "").equals("")) {
			// Matched by substring, with "app" checked first. For example "mobile-app" gives
			// ["app"], and a value containing neither word leaves the list empty.
			this.types = new ArrayList<String>();
			if (source.optString("type", "").contains("app")) {
				this.types.add("app");
			}
			else if (source.optString("type", "").contains("component")) {
				this.types.add("component");
			}
    	} else if (source.optJSONArray("types") != null) {
			try {
				// The list is replaced before the loop, so a JSONException keeps only the entries
				// read so far.
				this.types = new ArrayList<String>();
				JSONArray sourceTypes = source.optJSONArray("types");
				if (sourceTypes != null) {
					for (int i = 0; i < sourceTypes.length(); i++) {
						// Array entries are lowercased; the single-string forms only ever yield
						// lowercase "app" or "component".
						this.types.add(sourceTypes.getString(i).toLowerCase());
					}
				}
			}
			catch (JSONException e) {
				DebugLog.e(TAG, e.getLocalizedMessage());
			}
    	} else if (source.optString("types") != null) {
    		// optString returns "" for a missing key, so this branch also runs when no type key is
    		// sent at all, which leaves an empty list.
    		String sourceAppType = source.optString("types");
			this.types = new ArrayList<String>();
    		if (sourceAppType.contains("app")) {
    			this.types.add("app");
    		}
    		else if (sourceAppType.contains("component")) {
    			this.types.add("component");
    		}
    	}

		// Note that display name here means display name in the context of app store.
		this.displayName = source.optString("displayName", "");

		this.description = source.optString("description", "");
		this.version = source.optString("version", "");
		this.upgradeVersion = source.optString("upgradeVersion", "");
		this.mobileZipChecksum = source.optString("mobileZipChecksum", "");
		this.icon = source.optString("icon", "");
		this.deploymentState = source.optString("deploymentState", "");
		this.releaseNumber = source.optInt("releaseNumber", -1);
		this.upgradeReleaseNumber = source.optInt("upgradeReleaseNumber", -1);
		this.minimumClientVersion = source.optInt("minimumClientVersion", -1);
		this.installDate = source.optLong("installDate", -1);
		this.initialInstallDate = source.optLong("initialInstallDate", -1);
		this.mobileAvailable = source.optBoolean("mobileAvailable", false);
		this.webAvailable = source.optBoolean("webAvailable", false);
		this.webaccessTab = source.optBoolean("webaccessTab", false);
		this.deleted = source.optBoolean("deleted", false);
		this.isEnabled = source.optBoolean("isEnabled", false);
		// availableOffline is an old field and isAvailableOffline is a new field; whichever the API sends is used.
		this.availableOffline = source.optBoolean("availableOffline", source.optBoolean("isAvailableOffline", false));
		this.isForAllRuntimes = source.optBoolean("isForAllRuntimes", false);
		this.isForEveryone = source.optBoolean("isForEveryone", false);
		this.isInstalled = source.optBoolean("isInstalled", false);
		this.installStatus = source.optString("installStatus", "hidden");
		this.isFavourite = source.optBoolean("isFavourite", false);
		this.listOrder = source.optInt("listOrder", -1);
	}

	/**
	 * Write the object's properties into the given JSON object
	 * @param data The JSON object to fill
	 */
	public void toJSONObject(JSONObject data)
	{
		// Writes every field except installInProgress, so a model rebuilt from this JSON starts
		// with it false. The offline flag goes under the old "availableOffline" key, which the
		// constructor reads first.
		try	{
			data.put("name", name);
			data.put("types", types);
			data.put("displayName", displayName);
			data.put("description", description);
			data.put("version", version);
			data.put("upgradeVersion", upgradeVersion);
			data.put("mobileZipChecksum", mobileZipChecksum);
			data.put("icon", icon);
			data.put("deploymentState", deploymentState);
			data.put("releaseNumber", releaseNumber);
			data.put("upgradeReleaseNumber", upgradeReleaseNumber);
			data.put("minimumClientVersion", minimumClientVersion);
			data.put("installDate", installDate);
			data.put("initialInstallDate", initialInstallDate);
			data.put("mobileAvailable", mobileAvailable);
			data.put("webAvailable", webAvailable);
			data.put("webaccessTab", webaccessTab);
			data.put("deleted", deleted);
			data.put("isEnabled", isEnabled);
			data.put("availableOffline", availableOffline);
			data.put("isForAllRuntimes", isForAllRuntimes);
			data.put("isForEveryone", isForEveryone);
			data.put("isInstalled", isInstalled);
			data.put("isFavourite", isFavourite);
			data.put("installStatus", installStatus);
			data.put("listOrder", listOrder);

		} catch (JSONException e) {
			// A failed put is only logged, so the caller may get a partly filled object.
			DebugLog.d(TAG, "App model to JSON:", e);
		}
	}
	
    /**
     * Convert object to JSON string
     * @return The JSON string
     */
	public String toJSONStr() throws JSONException
	{
		JSONObject jsonobj = new JSONObject();
		toJSONObject(jsonobj);
		return jsonobj.toString();
	}
	
	/**
	 * Check if the item described by this object can be viewed by the user in the app list.
	 * If this method returns false, even a locally installed app, won't show in the lists for the
	 * user. This is a logical operation over local data only.<br>
	 * <br>
	 * Viewable apps are enabled, installed, deployed apps that have type "app".<br>
	 * Apps of type "component" are not supposed to be seen by the user.<br>
	 * 
	 * @return true if app is viewable, false otherwise
	 */
	public boolean isViewable()
	{
		// A checksum of "TBD", or one containing "null" in any case (e.g. "NULL"), counts as not
		// yet available, even when every other flag is set.
		if (isEnabled && isInstalled && !deleted && types.contains("app") && "DEPLOYED".equalsIgnoreCase(deploymentState) && !"TBD".equalsIgnoreCase(mobileZipChecksum) &&  !mobileZipChecksum.toLowerCase().contains("null")) {

			return true;
        }
		else {
			return false;
		}
	}
	
	/**
	 * Check if the given item is a live component. This method is used to filter out broken app metadata which contains 
	 * data related to uninstalled components.
	 * 
     * @return true if app is a live component, false otherwise
     */
	public boolean isLiveComponent()
	{
		// Same conditions as isViewable except the type. An entry listing both "app" and
		// "component" passes both checks.
		if (isEnabled && isInstalled && !deleted && types.contains("component") && "DEPLOYED".equalsIgnoreCase(deploymentState) && !"TBD".equalsIgnoreCase(mobileZipChecksum) &&  !mobileZipChecksum.toLowerCase().contains("null")) {

    			return true;
        }
		else {
			return false;
		}
	}
	
	/**
	 * Return true if an app is currently runnable/startable
	 * 
	 * @return true or false
	 */
	public boolean isRunnable()
	{
		// Viewable apps whose status is "installable" or "hidden" are not runnable.
		return (isViewable() && (STATUS_UPDATABLE.equals(installStatus) || STATUS_INSTALLED.equals(installStatus)));
	}
}
