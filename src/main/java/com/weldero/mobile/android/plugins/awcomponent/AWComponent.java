/*
 * Cordova plugin through which a web app opens, lists, checks and closes other installed apps and
 * components. Lookups read the shared component or app maps held in AWContainerApp, chosen by an
 * object type that defaults to "component". Opening registers the caller's callback with the
 * component manager as the child's parent delegate before launching. Closing the child later looks
 * that delegate up, removes it, and answers it with the child's return data after a delay. Listing
 * reads each entry's component.properties file into a flat JSON object of key/value pairs.
 */
package com.weldero.mobile.android.plugins.awcomponent;

import android.app.Activity;
import android.os.Handler;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.ModalAppWebviewActivity;
import com.weldero.mobile.android.models.AppDataModel;
import com.weldero.mobile.android.models.AppListDataModel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class handles dynamic component Cordova plugin calls.
 *
 */
public class AWComponent extends CordovaPlugin {
    /**
     * This is the default object type: a type equal to it ignoring case selects the component map,
     * and any other type selects the app map.
     */
    private static final String COMPONENT = "component";
    private static final String TAG = "AWComponent";
    /**
     * This scratch reference is reassigned by getAllObjects and isInstalled on every call and
     * carries nothing between calls.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private AppListDataModel mAppList;

	/*
	 * (non-Javadoc)
	 *
	 * @see org.apache.cordova.CordovaPlugin#execute(java.lang.String,
	 * org.apache.cordova.CordovaArgs, org.apache.cordova.CallbackContext)
	 */
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {

        // Only the modal web view is refused by this exact class match, and open then casts the
        // activity to AppViewActivity.
        if (cordova.getActivity().getClass().equals(ModalAppWebviewActivity.class)) {
            callbackContext.error(action + " can only be used in main app view");
            return false;
        }

		/*
		 * The object name is the first string, the query is optional, second
		 * string. The third string is the type of object to be opened.
		 */
        if (action.equals("open")) {
            open(args, callbackContext);
            return true;
        }
        if (action.equals("list")) {
            list(args, callbackContext);
            return true;
        }
        if (action.equals("check")) {
            check(args, callbackContext);
            return true;
        }
        if (action.equals("close")) {
            close(args, callbackContext);
            return true;
        }
        return false;
    }

    /**
     * Open component from container app
     */
    private void open(CordovaArgs args, CallbackContext callbackContext) {
        Activity activity = cordova.getActivity();
        String params = "";
        AppViewActivity appViewActivity = (AppViewActivity) activity;
        String objectName = "";
        String objectType;

        // JSONArray.isNull is true for a missing index as well as an explicit null, so both cases
        // fail here.
        if (args.isNull(0)) {
            callbackContext.error("App or component name must be supplied");
            return;
        } else {
            try {
                // If the value cannot be read as a string, the name stays the empty string and the
                // lookup below proceeds with it.
                objectName = args.getString(0);
            } catch (JSONException e) {
                DebugLog.d(TAG, "Open with bad obj name ", e);
            }
        }
        if (!args.isNull(1)) {
            try {
                params = args.getString(1);
            } catch (JSONException e) {
                DebugLog.d(TAG, "Open with bad query", e);
            }
        }

        if (!args.isNull(2)) {
            try {
                // Lowercasing uses a fixed locale so the result does not depend on the device
                // language; for example "COMPONENT" becomes "component".
                objectType = args.getString(2).toLowerCase(Locale.US);
            } catch (JSONException e) {
                DebugLog.d(TAG, "Open with bad component type", e);
                objectType = COMPONENT;
            }
        } else {
            objectType = COMPONENT;
        }

        String parentObject = AWContainerApp.mComponentManager.getActiveApp();
        if (isInstalled(objectName, objectType)) {
            JSONObject delegateModel = new JSONObject();
            try {
                delegateModel.put("callbackContext", callbackContext);
            } catch (JSONException e) {
                DebugLog.d(TAG, "Create delegate", e);
            }
            // Any delegate left from an earlier open of this child under the same parent is
            // removed before the current callback is registered, and parentCallback later
            // retrieves that callback by the child's name.
            AWContainerApp.mComponentManager.deleteDelegateModel(objectName, parentObject);
            AWContainerApp.mComponentManager.addDelegateForChild(parentObject, objectName, callbackContext);
            // The optional query string goes to the launcher, and the callback is left pending
            // here until the child closes.
            AWContainerApp.mLauncher.launchApp(appViewActivity, objectName, null, params);
        } else {
            callbackContext.error("Component not available");
        }
    }

    /**
     * List all the installed components or apps from container app
     */
    private void list(CordovaArgs args, CallbackContext callbackContext) {
        String objectType;

        if (!args.isNull(0)) {
            try {
                // Unlike open, this does not lowercase the type, but getAllObjects compares it
                // case-insensitively.
                objectType = args.getString(0);
            } catch (JSONException e) {
                DebugLog.d(TAG, "List components", e);
                objectType = COMPONENT;
            }
        } else {
            objectType = COMPONENT;
        }

        JSONArray result;
        result = getAllObjects(objectType);
        if (result != null) {
            callbackContext.success(result);
        } else {
            callbackContext.error("Could get list of components");
        }
    }

    /**
     * Check the installation of component from container app
     */
    private void check(CordovaArgs args, CallbackContext callbackContext) {
        String objectName = "";
        String objectType = COMPONENT;
        boolean installed;

        if (args.isNull(0)) {
            callbackContext.error("App or component name must be supplied");
            return;
        } else {
            try {
                objectName = args.getString(0);
            } catch (JSONException e) {
                DebugLog.d(TAG, "Check parameter", e);
            }
        }

        // A type that is present but unreadable as a string keeps the COMPONENT default set at its
        // declaration.
        if (args.isNull(1)) {
            objectType = COMPONENT;
        } else {
            try {
                objectType = args.getString(1);
            } catch (JSONException e) {
                DebugLog.d(TAG, "Bad object type", e);
            }
        }

        installed = isInstalled(objectName, objectType);
        // Both outcomes are sent as success, with 1 for installed and 0 for not, so the JavaScript
        // side must read the value rather than rely on the error path.
        if (installed)
            callbackContext.success(toInt(true));
        else
            callbackContext.success(toInt(false));
    }

    /**
     * Close the opened component from container app
     */
    private void close(CordovaArgs args, CallbackContext callbackContext) {
        JSONObject returnData = new JSONObject();

        Activity activity = cordova.getActivity();
        if (activity instanceof AppViewActivity) {
            AppViewActivity appViewActivity = (AppViewActivity) activity;
            // Only apps present in the component map may close this way, and a top-level
            // application gets an error instead.
            if (!AWContainerApp.mComponentsListData.containsKey(appViewActivity.getAppName())) {
                callbackContext.error("Close component called on application.");
                return;
            } else {
                // appClosed runs on the UI thread, and the parent is answered independently of
                // when that runnable executes.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        ((AppViewActivity) activity).appClosed();
                    }
                });
            }

            if (!args.isNull(0)) {
                try {
                    // This is optional return data for the parent; if it cannot be read, the empty
                    // object created above is sent.
                    returnData = args.getJSONObject(0);
                } catch (JSONException e) {
                    DebugLog.d(TAG, "", e);
                }
            }

            parentCallback(returnData, appViewActivity.getAppName());
            callbackContext.success();
        }
    }

    /**
     * This variant is for native callers: it closes the given activity's component with empty
     * return data and answers only the parent. It does nothing for activities not in the component
     * map.
     */
    public void close(final AppViewActivity appActivity) {
        JSONObject returnData = new JSONObject();

        if (AWContainerApp.mComponentsListData.containsKey(appActivity.getAppName())) {
            appActivity.runOnUiThread(new Runnable() {
                public void run() {
                    appActivity.appClosed();
                }
            });
        } else {
            return;
        }
        parentCallback(returnData, appActivity.getAppName());
    }


    private void parentCallback(JSONObject returnData, String appName) {
        JSONObject returnMessage;
        // A null return value becomes an empty object, so the parent always receives a JSON
        // object.
        if (returnData == null) {
            returnMessage = new JSONObject();
        } else {
            returnMessage = returnData;
        }
        String parentName = AWContainerApp.mComponentManager.getParentName(appName);
        final CallbackContext callbackContext = AWContainerApp.mComponentManager.getParentCallBack(appName);
        // The parent's name and callback are read before the delegate is deleted, so the deletion
        // cannot remove them first.
        AWContainerApp.mComponentManager.deleteDelegateModel(appName, parentName);
        // Handler() binds to the current thread's looper, and the parent is answered one second
        // after the close was posted to the UI thread.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                callbackContext.success(returnMessage);
            }
        }, 1000);
    }


    /**
     * get all the installed component/apps from container app
     */
    private JSONArray getAllObjects(String objectType) {
        JSONArray result = new JSONArray();
        // This uses the same selection rule as isInstalled: "Component" or "COMPONENT" picks the
        // components map, and anything else picks the apps map.
        if (objectType.equalsIgnoreCase(COMPONENT)) {
            mAppList = AWContainerApp.mComponentsListData;
        } else {
            mAppList = AWContainerApp.mAppsListData;
        }

        // Each entry becomes {name, properties}; an entry whose JSON build fails is logged and
        // left out, while the rest are still returned.
        for (Map.Entry<String, AppDataModel> entry : mAppList.entrySet()) {
            try {
                JSONObject jObj = new JSONObject();
                jObj.put("name", entry.getKey());
                jObj.put("properties", getProperties(entry.getKey()));
                result.put(jObj);
            } catch (JSONException e) {
                DebugLog.d(TAG, "", e);
            }
        }
        return result;
    }

    /**
     * get properties from the component.properties
     */
    private JSONObject getProperties(String objName) {
        JSONObject retobj = new JSONObject();
        // The component contents folder path is used for both object types.
        String contentsFolder = AWContainerApp.mFileManager.getComponentContentsFolderPath(objName);

        ArrayList<String> propertiesContents = getTextFileContents(contentsFolder + "/component.properties");

        // A missing or unreadable file yields no lines, so the entry gets an empty properties
        // object.
        if (propertiesContents.size() == 0) {
            return retobj;
        } else {
            retobj = arrayToJSON(propertiesContents);

        }
        return retobj;
    }

    /**
     * convert ArrayList to JSON object
     */
    private JSONObject arrayToJSON(ArrayList<String> propertiesList) {
        JSONObject returnObj = new JSONObject();
        if (propertiesList.size() == 0) {
            return returnObj;
        }
        for (String entry : propertiesList) {
            // Each line is split on '=' with the whitespace around it dropped. "version = 1.2"
            // gives key "version" and value "1.2", while "a=b=c" keeps only "b" as the value. A
            // line without '=' or with nothing after it is skipped.
            List<String> property = Arrays.asList(entry.split("\\s*=\\s*"));
            if (property.size() > 1) {
                String key = property.get(0);
                String value = property.get(1);
                try {
                    // A repeated key overwrites the earlier value, so the last occurrence in the
                    // file wins.
                    returnObj.put(key, value);
                } catch (JSONException e) {
                    DebugLog.e(TAG, e.getMessage());
                }
            }
        }
        return returnObj;
    }

    /**
     * get the content from the text file
     */
    private ArrayList<String> getTextFileContents(String fileName) {
        File file = new File(fileName);
        ArrayList<String> contents = new ArrayList<String>();
        // A missing file returns an empty list, and a read error part way through keeps the lines
        // already read.
        if (file.exists()) {
            try (FileInputStream fis = new FileInputStream(file);
                 BufferedReader br = new BufferedReader(new InputStreamReader(fis, StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) {
                    contents.add(line);
                }
            } catch (Exception e) {
                DebugLog.e(TAG, e.getMessage());
            }
        }

        return contents;
    }

    /**
     * check the component installation from object name and object type
     */
    private boolean isInstalled(String objName, String objType) {
        if (objType.equalsIgnoreCase(COMPONENT)) {
            mAppList = AWContainerApp.mComponentsListData;
        } else {
            mAppList = AWContainerApp.mAppsListData;
        }
        // A name counts as installed when the chosen map holds a non-null entry for it.
        return mAppList.get(objName) != null;
    }

    /**
     * This turns the flag into the 1 or 0 integer that check sends back.
     */
    private int toInt(boolean value) {
        if (value) {
            return 1;
        }
        else {
            return 0;
        }
    }

}
