package com.weldero.mobile.android.plugins.awrealm;

import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.appControllers.RealmController;

import io.realm.DynamicRealmObject;
import io.realm.RealmList;
import io.realm.RealmResults;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each public method posts its work to the UI thread and returns at once. Every RealmController
 * call therefore runs there, and results reach JavaScript only through callbackContext. Arguments
 * are read by position, and index 0 is always the object name.
 */
public class AWRealmImpl {
    static final String TAG = AWRealmImpl.class.getSimpleName();

    /**
     * Reports success back to the caller; no further setup is done here.
     * @param callbackContext - receives success.
     */
    public void startRealm(AppViewActivity activity, CordovaArgs args, CallbackContext callbackContext) {
        // No argument or database work is done here; this only confirms back to JavaScript.
        activity.runOnUiThread(() -> {
            try {
                callbackContext.success();
            } catch (Exception e) {
                DebugLog.d(TAG, e.getLocalizedMessage());
                callbackContext.error(e.getLocalizedMessage());
            }
        });
    }

    /**
     * Gets an array of objects already in the db.
     * @param callbackContext - list of all objects found.
     */
    public void getAllObjectNames(AppViewActivity activity, CordovaArgs args, CallbackContext callbackContext) {
        activity.runOnUiThread(() -> callbackContext.success(activity.getRealmController().getAllObjectNames()));
    }

    /**
     * Checks and sends whether the specified object exists.
     * @param args - the name of the object to find.
     * @param callbackContext - if object already exists then true else false.
     */
    public void objectExists(AppViewActivity activity, CordovaArgs args, CallbackContext callbackContext) {
        activity.runOnUiThread(() -> {
            try {
                String objectName = args.getString(0);
                boolean exists = activity.getRealmController().objectExists(objectName);
                // CallbackContext has no boolean success overload, so the OK result is built
                // directly and JavaScript receives true or false.
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, exists));

            } catch (Exception e) {
                DebugLog.d(TAG, e.getLocalizedMessage());
                callbackContext.error(e.getLocalizedMessage());
            }
        });
    }

    /**
     * Create a new realm object
     *
     * @param args             - The objectName to be created.
     * @param callbackContext - success if created, else the error message.
     */
    public void createRealmObject(AppViewActivity activity, CordovaArgs args, CallbackContext callbackContext) {
        activity.runOnUiThread(() -> {
            try {
                String objectName = args.getString(0);
                // The controller answers through RealmQueryResult, and each outcome is forwarded
                // unchanged to JavaScript.
                activity.getRealmController().createRealmObject(objectName, new RealmController.RealmQueryResult() {

                    @Override
                    public void success() {
                        callbackContext.success();
                    }

                    @Override
                    public void error(String error) {
                        callbackContext.error(error);
                    }
                });
            } catch (JSONException e) {
                // JSONException here can only come from reading the arguments, for example when
                // index 0 is missing. The message is logged and also sent to JavaScript.
                DebugLog.d(TAG, e.getLocalizedMessage());
                callbackContext.error(e.getLocalizedMessage());
            }
        });
    }

    /**
     * add field to specified object.
     *
     * @param args             - object name and field definition.
     * @param callbackContext - success if added, else the error message.
     */
    public void addField(AppViewActivity activity, CordovaArgs args, CallbackContext callbackContext) {
        activity.runOnUiThread(() -> {
            try {
                String objectName = args.getString(0);
                // Index 1 must be a single JSON object describing one field, while addFields takes
                // an array instead.
                JSONObject field = args.getJSONObject(1);
                activity.getRealmController().addField(objectName, field, new RealmController.RealmQueryResult() {
                    @Override
                    public void success() {
                        callbackContext.success();
                    }

                    @Override
                    public void error(String error) {
                        callbackContext.error(error);
                    }
                });
            } catch (JSONException e) {
                DebugLog.d(TAG, e.getLocalizedMessage());
                callbackContext.error(e.getLocalizedMessage());
            }
        });
    }

    /**
     * add fields to specified object.
     *
     * @param args             - object name and field definitions.
     * @param callbackContext - success if added, else the error message.
     */
    public void addFields(AppViewActivity activity, CordovaArgs args, CallbackContext callbackContext) {
        activity.runOnUiThread(() -> {
            try {
                String objectName = args.getString(0);
                // Index 1 must be a JSON array of field definitions, and a single object here
                // throws JSONException.
                JSONArray fieldsArr = args.getJSONArray(1);
                activity.getRealmController().addFields(objectName, fieldsArr, new RealmController.RealmQueryResult() {
                    @Override
                    public void success() {
                        callbackContext.success();
                    }

                    @Override
                    public void error(String error) {
                        callbackContext.error(error);
                    }
                });
            } catch (JSONException e) {
                DebugLog.d(TAG, e.getLocalizedMessage());
                callbackContext.error(e.getLocalizedMessage());
            }
        });
    }

    /**
     * get objects fields
     *
     * @param args             - object-specific paramters.
     * @param callbackContext - the object's field description, else the error message.
     */
    public void describeObject(AppViewActivity activity, CordovaArgs args, CallbackContext callbackContext) {
        activity.runOnUiThread(() -> {
            try {
                String objectName = args.getString(0);
                JSONObject describes = activity.getRealmController().describeObject(objectName);
                callbackContext.success(describes);
            } catch (JSONException e) {
                DebugLog.d(TAG, e.getLocalizedMessage());
                callbackContext.error(e.getLocalizedMessage());
            }
        });
    }

    /**
     * Check if a field exists in an object
     *
     * @param args             - object-specific parameters.
     * @param callbackContext - true if the field exists, else false; the error message on failure.
     */
    public void objectHasField(AppViewActivity activity, CordovaArgs args, CallbackContext callbackContext) {
        activity.runOnUiThread(() -> {
            try {
                String objectName = args.getString(0);
                String fieldName = args.getString(1);
                boolean exists = activity.getRealmController().objectHasField(objectName, fieldName);
                // The result is sent as a boolean for the same reason as in objectExists.
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, exists));
            } catch (JSONException e) {
                DebugLog.d(TAG, e.getLocalizedMessage());
                callbackContext.error(e.getLocalizedMessage());
            }
        });
    }

    /**
     * Check a field's type
     *
     * @param args             - object-specific parameters.
     * @param callbackContext - string containing the type of the field, else the error message.
     */
    public void getFieldType(AppViewActivity activity, CordovaArgs args, CallbackContext callbackContext) {
        activity.runOnUiThread(() -> {
            try {
                String objectName = args.getString(0);
                String fieldName = args.getString(1);
                String type = activity.getRealmController().getFieldType(objectName, fieldName);
                callbackContext.success(type);
            } catch (JSONException e) {
                DebugLog.d(TAG, e.getLocalizedMessage());
                callbackContext.error(e.getLocalizedMessage());
            }
        });
    }

    /**
     * Insert the provided data into the table
     *
     * @param args             - object-specific parameters.
     * @param callbackContext - success if inserted, else the error message.
     */
    public void insert(AppViewActivity activity, CordovaArgs args, CallbackContext callbackContext) {
        activity.runOnUiThread(() -> {
            try {
                String objectName = args.getString(0);
                // Index 1 holds one row as a JSON object, and an array in that position throws
                // JSONException before anything is inserted.
                JSONObject data = args.getJSONObject(1);
                activity.getRealmController().insert(objectName, data, new RealmController.RealmQueryResult() {
                    @Override
                    public void success() {
                        callbackContext.success();
                    }

                    @Override
                    public void error(String error) {
                        callbackContext.error(error);
                    }
                });
            } catch (JSONException e) {
                DebugLog.d(TAG, e.getLocalizedMessage());
                callbackContext.error(e.getLocalizedMessage());
            }
        });
    }

    /**
     * Remove the rows matching the provided filters from the table
     *
     * @param args             - object-specific parameters.
     * @param callbackContext - success if removed, else the error message.
     */
    public void remove(AppViewActivity activity, CordovaArgs args, CallbackContext callbackContext) {
        activity.runOnUiThread(() -> {
            try {
                String objectName = args.getString(0);
                // Index 1 must be present as a JSON array of filters, or JSONException is thrown
                // before the controller is called.
                JSONArray filters = args.getJSONArray(1);
                activity.getRealmController().remove(objectName, filters, new RealmController.RealmQueryResult() {
                    @Override
                    public void success() {
                        callbackContext.success();
                    }

                    @Override
                    public void error(String error) {
                        callbackContext.error(error);
                    }
                });
            } catch (JSONException e) {
                DebugLog.d(TAG, e.getLocalizedMessage());
                callbackContext.error(e.getLocalizedMessage());
            }
        });
    }

    /**
     * Delete all data inside the table
     *
     * @param args             - object-specific parameters.
     * @param callbackContext - success if removed, else the error message.
     */
    public void removeAll(AppViewActivity activity, CordovaArgs args, CallbackContext callbackContext) {
        activity.runOnUiThread(() -> {
            try {
                // Only the object name is read, and no filters are taken.
                String objectName = args.getString(0);
                activity.getRealmController().removeAll(objectName, new RealmController.RealmQueryResult() {
                    @Override
                    public void success() {
                        callbackContext.success();
                    }

                    @Override
                    public void error(String error) {
                        callbackContext.error(error);
                    }
                });
            } catch (JSONException e) {
                DebugLog.d(TAG, e.getLocalizedMessage());
                callbackContext.error(e.getLocalizedMessage());
            }
        });
    }

    /**
     * Update the rows matching the provided filters with the provided data
     *
     * @param args             - object-specific parameters.
     * @param callbackContext - success if updated, else the error message.
     */
    public void update(AppViewActivity activity, CordovaArgs args, CallbackContext callbackContext) {
        activity.runOnUiThread(() -> {
            try {
                String objectName = args.getString(0);
                JSONObject data = args.getJSONObject(1);
                // Arguments are ordered as name, data, then filters, unlike select, which takes
                // filters at index 1.
                JSONArray filters = args.getJSONArray(2);
                activity.getRealmController().update(objectName, data, filters, new RealmController.RealmQueryResult() {
                    @Override
                    public void success() {
                        callbackContext.success();
                    }

                    @Override
                    public void error(String error) {
                        callbackContext.error(error);
                    }
                });
            } catch (JSONException e) {
                DebugLog.d(TAG, e.getLocalizedMessage());
                callbackContext.error(e.getLocalizedMessage());
            }
        });
    }

    /**
     * Select the rows matching the provided filters, with optional sorting
     *
     * @param args - object-specific parameters.
     * @param callbackContext - the selected rows as JSON, else the error message.
     */
    public void select(final AppViewActivity activity, CordovaArgs args, CallbackContext callbackContext) {
        activity.runOnUiThread(() -> {
            try {
                final String objectName = args.getString(0);
                JSONArray filters = args.getJSONArray(1);
                // Sort is optional. isNull is true both when index 2 is absent and when it is JSON
                // null, and in either case null is passed on. Filters at index 1 are still
                // required.
                JSONObject sort = (!args.isNull(2)) ? args.getJSONObject(2) : null;
                activity.getRealmController().select(objectName, filters, sort, new RealmController.RealmSelectQueryResult() {
                    @Override
                    public void success(RealmResults<DynamicRealmObject> queryResults) {
                        // The outer catch handles only JSONException from reading the arguments,
                        // so failures while converting rows need this handler to reach JavaScript.
                        try {
                            // The converter takes a RealmList, so the query results are copied
                            // into one first.
                            RealmList<DynamicRealmObject> realmObjectList = new RealmList<>();
                            realmObjectList.addAll(queryResults);
                            JSONArray results = activity.getRealmController().realmListToJSON(realmObjectList, objectName, false);
                            callbackContext.success(results);
                        } catch (Exception e) {
                            DebugLog.d(TAG, e.getLocalizedMessage());
                            callbackContext.error(e.getLocalizedMessage());
                        }
                    }

                    @Override
                    public void error(String error) {
                        callbackContext.error(error);
                    }
                });
            } catch (JSONException e) {
                DebugLog.d(TAG, e.getLocalizedMessage());
                callbackContext.error(e.getLocalizedMessage());
            }
        });
    }
}
