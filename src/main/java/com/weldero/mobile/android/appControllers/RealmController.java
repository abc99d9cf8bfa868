/*
 * Wraps one Realm database file, named at construction, behind a JSON-driven API for schema
 * changes, writes and queries on untyped objects. Each schema or data method opens its own
 * DynamicRealm through startRealm and closes it before it returns or after its callback, so no
 * Realm instance is kept between calls. The schema methods, deleteAll and realmListToJSON run on
 * the caller's thread, while insert, removeAll and select run on AsyncTask's executor and answer
 * through RealmQueryResult or RealmSelectQueryResult. update and remove first run select with a
 * JSON condition list and then write to the matched objects inside its success callback. Values
 * travel as JSON: setObjectValue writes JSON values into fields, addQueryCondition turns condition
 * objects into RealmQuery calls, and realmObjectToJSON turns stored objects back into JSON.
 */
package com.weldero.mobile.android.appControllers;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;

import io.realm.Case;
import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmFieldType;
import io.realm.RealmList;
import io.realm.RealmObjectSchema;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.RealmSchema;
import io.realm.Sort;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controller to handle access to the Realm database
 */
public class RealmController {
    /**
     * Log tag; insert uses it when a primary key value cannot be read from the JSON.
     */
    private static final String TAG = RealmController.class.getSimpleName();

    // ***********************
    // Constants
    // ***********************
    private static final String REALM_EXTENSION = ".realm";

    // These describe an object
    public static final String OBJECT_DESCRIPTION_TYPE = "type";
    public static final String OBJECT_DESCRIPTION_KEY = "key";
    public static final String OBJECT_DESCRIPTION_INDEX = "index";
    public static final String OBJECT_DESCRIPTION_NAME = "name";
    public static final String OBJECT_DESCRIPTION_FIELDS = "fields";

    /**
     * Type names accepted in a field definition's "type". addFieldWithType compares them ignoring
     * case, while insert and addQueryCondition compare them exactly against RealmFieldType names
     * such as "STRING" or "INTEGER".
     */
    public static final String FIELD_TYPE_BINARY = "BINARY";
    public static final String FIELD_TYPE_BOOLEAN = "BOOLEAN";
    public static final String FIELD_TYPE_BYTE = "BYTE";
    public static final String FIELD_TYPE_DATE = "DATE";
    public static final String FIELD_TYPE_DOUBLE = "DOUBLE";
    public static final String FIELD_TYPE_FLOAT = "FLOAT";
    public static final String FIELD_TYPE_INTEGER = "INTEGER";
    public static final String FIELD_TYPE_LIST = "LIST";
    public static final String FIELD_TYPE_LONG = "LONG";
    public static final String FIELD_TYPE_OBJECT = "OBJECT";
    public static final String FIELD_TYPE_SHORT = "SHORT";
    public static final String FIELD_TYPE_STRING = "STRING";

    /**
     * Keys of one field definition JSON passed to addField or addFields, e.g. {"name": "Title",
     * "type": "string", "key": true, "index": false}; "relationship" names the target class for
     * OBJECT and LIST fields.
     */
    public static final String FIELD_OBJECT_NAME = "name";
    public static final String FIELD_OBJECT_TYPE = "type";
    public static final String FIELD_OBJECT_RELATIONSHIP = "relationship";
    public static final String FIELD_OBJECT_PRIMARYKEY = "key";
    public static final String FIELD_OBJECT_INDEX = "index";

    // These are related to query to a database
    public static final String QUERY_OBJECT_NAME = "object";
    /**
     * Keys of a condition object read by addQueryCondition and of the sort object read by select;
     * getDynamicObject and getDynamicObjects also read "object", "field" and "value" to find
     * linked objects.
     */
    public static final String QUERY_FIELD = "field";
    public static final String QUERY_VALUE = "value";
    public static final String QUERY_VALUE_2 = "value2";
    public static final String QUERY_TYPE = "type";
    public static final String QUERY_SORT = "sort";
    public static final String QUERY_SORT_ASC = "asc";
    public static final String QUERY_SORT_DESC = "desc";

    /**
     * Condition types, compared ignoring case in addQueryCondition; a type it does not recognise
     * leaves the query unchanged.
     */
    public static final String QUERY_TYPE_EQUAL_TO = "equalTo";
    public static final String QUERY_TYPE_NOT_EQUAL_TO = "notEqualTo";
    public static final String QUERY_TYPE_GREATER_THAN = "greaterThan";
    public static final String QUERY_TYPE_GREATER_THAN_OR_EQUAL_TO = "greaterThanOrEqualTo";
    public static final String QUERY_TYPE_BETWEEN = "between";
    public static final String QUERY_TYPE_LESS_THAN = "lessThan";
    public static final String QUERY_TYPE_LESS_THAN_OR_EQUAL_TO = "lessThanOrEqualTo";
    public static final String QUERY_TYPE_IN = "in";
    public static final String QUERY_TYPE_LIKE = "like";
    public static final String QUERY_TYPE_BEGINS_WITH = "beginsWith";
    public static final String QUERY_TYPE_ENDS_WITH = "endsWith";
    public static final String QUERY_TYPE_CONTAINS = "contains";

    /**
     * Combinators: addQueryCondition handles "and" and "or", while a group is opened and closed by
     * select when it finds a nested JSON array.
     */
    public static final String QUERY_TYPE_BEGIN_GROUP = "beginGroup";
    public static final String QUERY_TYPE_END_GROUP = "endGroup";
    public static final String QUERY_TYPE_AND = "and";
    public static final String QUERY_TYPE_OR = "or";



    // ***********************
    // Private fields
    // ***********************
    private String mRealmName = null;

    // ***********************
    // Interfaces
    // ***********************
    public interface RealmQueryResult {
        /**
         * Outcome of a write or schema change; error receives the exception's localized message or
         * a fixed text such as "Schema is null".
         */
        void success();
        void error(String error);
    }
    /**
     * The results belong to the realm select opened, which it closes right after success returns,
     * so a receiver must read or convert them inside this call.
     */
    public interface RealmSelectQueryResult {
        void success(RealmResults<DynamicRealmObject> realmResults);
        void error(String error);
    }

    // ***********************
    // Public Functions
    // ***********************
    public RealmController(String realmName) {
        // Only the name is stored; no realm file is opened until a method calls startRealm.
        this.setRealmName(realmName);
    }
    /**
     * Opens the file "<realmName>.realm" with default settings; the same name always maps to the
     * same file, and the caller owns the returned instance and must close it.
     */
    public DynamicRealm startRealm(Context context) {
        // Realm.init runs on every open, so no method depends on Realm being set up elsewhere
        // first.
        Realm.init(context);
        RealmConfiguration config = new RealmConfiguration.Builder()
                .name(this.getRealmName() + REALM_EXTENSION)
                .build();
        return DynamicRealm.getInstance(config);
    }
    /**
     * Accepts null so callers can close in a finally block without checking whether the open
     * succeeded.
     */
    public void closeRealm(DynamicRealm dynamicRealm) {
        if (dynamicRealm != null) {
            dynamicRealm.close();
        }
    }
    /**
     * True only for a non-null instance that has not been closed.
     */
    public boolean isRunning(DynamicRealm dynamicRealm) {
        if (dynamicRealm != null && !dynamicRealm.isClosed()) {
            return true;
        }
        return false;
    }

    // ********************************
    // *** Database Schema Functions ***
    // ********************************

    // Returns if a realm object exists
    public boolean objectExists(String realmObject) {
        // Opens and closes a realm just for this check; any failure while reading the schema is
        // reported as false rather than thrown.
        DynamicRealm realm = startRealm(AWContainerApp.Application.getApplicationContext());
        try {
            boolean exists = realm.getSchema().contains(realmObject);
            closeRealm(realm);
            return exists;
        } catch (Exception ex) {
            ex.printStackTrace();
            closeRealm(realm);
            return false;
        }
    }
    // Get all the object names
    public JSONArray getAllObjectNames() {
        // Collects class names into a JSON array; on failure it returns whatever names were added
        // before the error, possibly an empty array.
        JSONArray objectNames = new JSONArray();
        DynamicRealm realm = startRealm(AWContainerApp.Application.getApplicationContext());
        try {
            RealmSchema schema = realm.getSchema();
            Set<RealmObjectSchema> realmObjectSchemas = schema.getAll();
            Iterator<RealmObjectSchema> schemaIterator = realmObjectSchemas.iterator();
            while (schemaIterator.hasNext()) {
                // Add the name of the realm object
                objectNames.put(schemaIterator.next().getClassName());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeRealm(realm);
        }
        return objectNames;
    }
    // Creates a realm object
    public void createRealmObject(String objName, RealmQueryResult queryResult) {
        // Idempotent: an existing class counts as success, so callers can call this before every
        // use of a class.
        DynamicRealm realm = startRealm(AWContainerApp.Application.getApplicationContext());
        try {
            // Check to see if the object already exists
            RealmSchema realmSchema = realm.getSchema();
            // Checking first avoids creating a class twice, which Realm would reject.
            if (realmSchema.contains(objName)) {
                // The object already exists so do nothing but return success
                queryResult.success();
            } else {
                // The object does not exist so create it
                realm.beginTransaction();
                // On a DynamicRealm, schema changes are only allowed inside a write transaction,
                // hence the begin and commit around create.
                realmSchema.create(objName);
                realm.commitTransaction();
                queryResult.success();
            }
        } catch (Exception ex) {
            // Rolls back a half-made schema change before the error is reported to the caller.
            realm.cancelTransaction();
            ex.printStackTrace();
            queryResult.error(ex.getLocalizedMessage());
        } finally {
            closeRealm(realm);
        }
    }
    // Removes a realm object
    public void dropRealmObject(String objName, RealmQueryResult queryResult) {
        // Idempotent like createRealmObject: a missing class is treated as already removed and
        // reported as success.
        DynamicRealm realm = startRealm(AWContainerApp.Application.getApplicationContext());
        try {
            // First make sure the object exists so we do not throw an error
            // If it does exist, delete it, otherwise just return success as that is our goal
            RealmSchema realmSchema = realm.getSchema();
            if (realmSchema.contains(objName)) {
                // The object exists so delete it
                realm.beginTransaction();
                // Removes the class and all its stored objects in the same transaction.
                realmSchema.remove(objName);
                realm.commitTransaction();
                queryResult.success();
            } else {
                // The object does not exist so just return success
                queryResult.success();
            }
        } catch (Exception ex) {
            realm.cancelTransaction();
            ex.printStackTrace();
            queryResult.error(ex.getLocalizedMessage());
        } finally {
            closeRealm(realm);
        }
    }
    // deletes all objects in a database
    public boolean deleteAll() {
        // Synchronous, unlike insert and removeAll; it empties every class but keeps the schema,
        // and returns false if any step fails.
        DynamicRealm realm = startRealm(AWContainerApp.Application.getApplicationContext());
        try {
            // Deleting objects is a write and needs a transaction; a failure cancels it so nothing
            // partial is kept.
            realm.beginTransaction();
            realm.deleteAll();
            realm.commitTransaction();
            closeRealm(realm);
            return true;
        } catch (Exception ex) {
            realm.cancelTransaction();
            ex.printStackTrace();
            closeRealm(realm);
            return false;
        }
    }
    // Add a field to an object
    public void addField(String objName, JSONObject fieldInfo, RealmQueryResult queryResult) {
        // Adds one field described by fieldInfo to class objName inside a single transaction; any
        // failure, including a missing "name" or "type" key, cancels it and reaches
        // queryResult.error.
        DynamicRealm realm = startRealm(AWContainerApp.Application.getApplicationContext());
        try {
            realm.beginTransaction();
            RealmSchema realmSchema = realm.getSchema();
            // The class must already exist, e.g. via createRealmObject; an unknown name yields
            // null and the field addition fails.
            RealmObjectSchema realmObjectSchema = realmSchema.get(objName);

            String realmField = fieldInfo.getString(FIELD_OBJECT_NAME);
            String realmFieldType = fieldInfo.getString(FIELD_OBJECT_TYPE);
            // "key" and "index" default to false when absent, so a definition may carry only a
            // name and a type.
            boolean realmFieldIsPrimaryKey = (fieldInfo.has(FIELD_OBJECT_PRIMARYKEY) && fieldInfo.getBoolean(FIELD_OBJECT_PRIMARYKEY));
            boolean realmFieldIsIndexed = (fieldInfo.has(FIELD_OBJECT_INDEX) && fieldInfo.getBoolean(FIELD_OBJECT_INDEX));
            // Only OBJECT and LIST fields use the relationship; for other types it is passed along
            // and ignored.
            String realmFieldRelationship = fieldInfo.has(FIELD_OBJECT_RELATIONSHIP) ? fieldInfo.getString(FIELD_OBJECT_RELATIONSHIP) : null;
            // The schema is changed while the transaction opened above is still active.
            this.addFieldWithType(realmObjectSchema, realmField, realmFieldType, realmFieldIsPrimaryKey, realmFieldIsIndexed, realmFieldRelationship);

            // Commit follows the schema change so the new field exists before the caller is told
            // success.
            realm.commitTransaction();
            queryResult.success();
        } catch (Exception ex) {
            realm.cancelTransaction();
            ex.printStackTrace();
            queryResult.error(ex.getLocalizedMessage());
        } finally {
            closeRealm(realm);
        }
    }
    // Add fields to an object
    public void addFields(String objName, JSONArray fieldsInfo, RealmQueryResult queryResult) {
        // Same as addField for every definition in fieldsInfo, all in one transaction: one bad
        // definition cancels the whole batch, so earlier fields in the array are not kept either.
        DynamicRealm realm = startRealm(AWContainerApp.Application.getApplicationContext());
        try {
            // One transaction for the whole loop makes the batch all-or-nothing.
            realm.beginTransaction();
            RealmSchema realmSchema = realm.getSchema();
            RealmObjectSchema realmObjectSchema = realmSchema.get(objName);

            // An empty array still commits and reports success without changing the schema.
            for (int i = 0; i < fieldsInfo.length(); i++) {
                JSONObject fieldInfo = fieldsInfo.getJSONObject(i);

                String realmField = fieldInfo.getString(FIELD_OBJECT_NAME);
                String realmFieldType = fieldInfo.getString(FIELD_OBJECT_TYPE);
                boolean realmFieldIsPrimaryKey = (fieldInfo.has(FIELD_OBJECT_PRIMARYKEY) && fieldInfo.getBoolean(FIELD_OBJECT_PRIMARYKEY));
                boolean realmFieldIsIndexed = (fieldInfo.has(FIELD_OBJECT_INDEX) && fieldInfo.getBoolean(FIELD_OBJECT_INDEX));
                String realmFieldRelationship = fieldInfo.has(FIELD_OBJECT_RELATIONSHIP) ? fieldInfo.getString(FIELD_OBJECT_RELATIONSHIP) : null;
                this.addFieldWithType(realmObjectSchema, realmField, realmFieldType, realmFieldIsPrimaryKey, realmFieldIsIndexed, realmFieldRelationship);
            }
            // Reached only when every definition was applied without an exception.
            realm.commitTransaction();
            queryResult.success();
        } catch (Exception ex) {
            realm.cancelTransaction();
            ex.printStackTrace();
            queryResult.error(ex.getLocalizedMessage());
        } finally {
            closeRealm(realm);
        }
    }
    // Helper function for addField and addFields
    private void addFieldWithType(RealmObjectSchema realmObjectSchema, String realmField, String realmFieldType, boolean realmFieldIsPrimaryKey, boolean realmFieldIsIndexed, String realmFieldRelationship) {
        // Adds a field only if the class lacks one by that name, then applies the primary key and
        // index flags even when the field already existed, so a repeated call can still mark an
        // existing field.
        try {
            // An existing field is never retyped: asking again for "Title" as INTEGER when it is a
            // STRING changes nothing.
            if (!realmObjectSchema.hasField(realmField)) {
                // The checks are separate ifs with case-insensitive matches, so "string" and
                // "STRING" both give a String field, and a type name matching none of them adds
                // nothing and raises no error.
                if (realmFieldType.equalsIgnoreCase(FIELD_TYPE_STRING)) {
                    realmObjectSchema.addField(realmField, String.class);
                }
                if (realmFieldType.equalsIgnoreCase(FIELD_TYPE_INTEGER)) {
                    realmObjectSchema.addField(realmField, Integer.class);
                }
                if (realmFieldType.equalsIgnoreCase(FIELD_TYPE_BOOLEAN)) {
                    realmObjectSchema.addField(realmField, Boolean.class);
                }
                if (realmFieldType.equalsIgnoreCase(FIELD_TYPE_SHORT)) {
                    realmObjectSchema.addField(realmField, Short.class);
                }
                if (realmFieldType.equalsIgnoreCase(FIELD_TYPE_LONG)) {
                    realmObjectSchema.addField(realmField, Long.class);
                }
                if (realmFieldType.equalsIgnoreCase(FIELD_TYPE_FLOAT)) {
                    realmObjectSchema.addField(realmField, Float.class);
                }
                if (realmFieldType.equalsIgnoreCase(FIELD_TYPE_DOUBLE)) {
                    realmObjectSchema.addField(realmField, Double.class);
                }
                if (realmFieldType.equalsIgnoreCase(FIELD_TYPE_DATE)) {
                    realmObjectSchema.addField(realmField, Date.class);
                }
                if (realmFieldType.equalsIgnoreCase(FIELD_TYPE_BYTE)) {
                    realmObjectSchema.addField(realmField, Byte.class);
                }
                if (realmFieldType.equalsIgnoreCase(FIELD_TYPE_BINARY)) {
                    realmObjectSchema.addField(realmField, byte[].class);
                }
                // A link field needs the relationship to name a class that already exists;
                // otherwise the field is silently not added.
                if (realmFieldType.equalsIgnoreCase(FIELD_TYPE_OBJECT)) {
                    RealmObjectSchema realmMappedObjectSchema = getRealmObjectSchema(realmFieldRelationship);
                    // Both null checks must pass, so a missing or unknown relationship leaves the
                    // schema unchanged for this field.
                    if (realmMappedObjectSchema != null && realmFieldRelationship != null) {
                        realmObjectSchema.addRealmObjectField(realmField, realmMappedObjectSchema);
                    }
                }
                // A list field follows the same rule as OBJECT: the target class must already
                // exist.
                if (realmFieldType.equalsIgnoreCase(FIELD_TYPE_LIST)) {
                    RealmObjectSchema realmMappedListObjectSchema = getRealmObjectSchema(realmFieldRelationship);
                    if (realmMappedListObjectSchema != null && realmFieldRelationship != null) {
                        realmObjectSchema.addRealmListField(realmField, realmMappedListObjectSchema);
                    }
                }
            }
        } catch (IllegalArgumentException ex) {
            // Realm reports rejected schema changes, e.g. an invalid name, with
            // IllegalArgumentException; it is logged and rethrown so the caller cancels the
            // transaction.
            ex.printStackTrace();
            // Rethrowing lets addField or addFields report the error instead of committing a
            // partial schema.
            throw ex;
        }
        // Only the first key request wins: once the class has a primary key, later requests for
        // other fields are ignored.
        if (realmFieldIsPrimaryKey) {
            if (!realmObjectSchema.hasPrimaryKey()) {
                realmObjectSchema.addPrimaryKey(realmField);
            }
        }
        // An index is added once; asking again for an indexed field does nothing.
        if (realmFieldIsIndexed) {
            if (!realmObjectSchema.hasIndex(realmField)) {
                realmObjectSchema.addIndex(realmField);
            }
        }
    }
    // Helper function for addFieldWithType
    private RealmObjectSchema getRealmObjectSchema(String objectName) {
        // Returns null when the class is absent, which addFieldWithType treats as "do not add the
        // link field".
        RealmObjectSchema realmMappedListObjectSchema = null;
        // Opens a separate realm only to look up the target class by name.
        DynamicRealm realm = startRealm(AWContainerApp.Application.getApplicationContext());
        if (realm.getSchema().contains(objectName)) {
            realmMappedListObjectSchema = realm.getSchema().get(objectName);
        }
        closeRealm(realm);
        return realmMappedListObjectSchema;
    }
    // Gets a description of the object so people can know what fields are available
    public JSONObject describeObject(String objName) {
        // Builds {"name": ..., "key": ..., "index": ..., "fields": [{"name": ..., "type": ...}]};
        // "key" appears only when the class has a primary key and "index" only when some field is
        // indexed.
        JSONObject description = new JSONObject();
        DynamicRealm realm = startRealm(AWContainerApp.Application.getApplicationContext());
        try {
            // For an unknown class get returns null, the first put throws, the catch logs it, and
            // an empty JSON object is returned.
            RealmObjectSchema realmObjectSchema = realm.getSchema().get(objName);

            // Get the name of the object
            description.put(OBJECT_DESCRIPTION_NAME, realmObjectSchema.getClassName());

            // Get the name of the primary key object
            if (realmObjectSchema.hasPrimaryKey()) {
                // Stores the primary key's field name, not its value.
                description.put(OBJECT_DESCRIPTION_KEY, realmObjectSchema.getPrimaryKey());
            }

            // Create an array of the fields
            JSONArray fields = new JSONArray();
            // Each field's type is put as a RealmFieldType value, which shows as names such as
            // "STRING" or "INTEGER" when the JSON is printed.
            if (realmObjectSchema.getFieldNames() != null) {
                for (String fieldName : realmObjectSchema.getFieldNames()) {
                    fields.put(new JSONObject().put(OBJECT_DESCRIPTION_NAME,fieldName).put(OBJECT_DESCRIPTION_TYPE, realmObjectSchema.getFieldType(fieldName)));
                    // "index" holds a single name, so with several indexed fields only the last
                    // one met in the loop remains.
                    if (realmObjectSchema.hasIndex(fieldName)) {
                        description.put(OBJECT_DESCRIPTION_INDEX, fieldName);
                    }
                }
            }
            description.put(OBJECT_DESCRIPTION_FIELDS, fields);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeRealm(realm);
        }
        return description;
    }
    // Returns if the field exists in the object
    public boolean objectHasField(String objectName, String fieldName) {
        // Defaults to false, so an unknown class, an unknown field or any exception all report
        // false.
        boolean hasField = false;
        DynamicRealm realm = startRealm(AWContainerApp.Application.getApplicationContext());
        try {
            RealmObjectSchema realmObjectSchema = realm.getSchema().get(objectName);
            // The null check covers a class that does not exist.
            if (realmObjectSchema != null && realmObjectSchema.hasField(fieldName)) {
                hasField = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeRealm(realm);
        }
        return hasField;
    }
    // Returns the type of field
    public String getFieldType(String objectName, String fieldName) {
        // Returns "" when the class is unknown or the lookup throws, otherwise a RealmFieldType
        // name such as "STRING" or "INTEGER", matching the FIELD_TYPE_ constants.
        String typeValue = "";
        DynamicRealm realm = startRealm(AWContainerApp.Application.getApplicationContext());
        try {
            RealmObjectSchema realmObjectSchema = realm.getSchema().get(objectName);
            if (realmObjectSchema != null) {
                // An unknown field throws here and is caught below, leaving the empty string.
                typeValue = realmObjectSchema.getFieldType(fieldName).toString();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeRealm(realm);
        }
        return typeValue;
    }

    // *********************************
    // *** Database Data Manipulation **
    // *********************************

    // Inserts data into db
    public void insert(final String dataObjectName, final JSONObject insertJSON, final RealmQueryResult queryResult) {
        // Runs on AsyncTask's executor, so insert returns at once and the callback fires on that
        // background thread.
        AsyncTask.execute(() -> {
            DynamicRealm realm = startRealm(AWContainerApp.Application.getApplicationContext());
            try {
                // The transaction starts before the schema is read so that object creation and
                // every field write commit together or not at all.
                realm.beginTransaction();
                RealmSchema realmSchema = realm.getSchema();
                RealmObjectSchema realmObjectSchema = realmSchema.get(dataObjectName);
                // A missing class is answered with an error and the open transaction is cancelled.
                if (realmObjectSchema != null) {
                    String primaryKey = null;
                    Object primaryKeyObject = null;
                    if (realmObjectSchema.hasPrimaryKey()) {
                        // Set the primary key. If it is not available in the data we create something random.
                        primaryKey = realmObjectSchema.getPrimaryKey();
                        // A key value in the JSON is used as given; if reading it fails the error
                        // is logged and the object is created without a key value.
                        if (insertJSON.has(primaryKey)) {
                            try {
                                primaryKeyObject = insertJSON.get(primaryKey);
                            } catch (JSONException e) {
                                DebugLog.e(TAG, e.getLocalizedMessage());
                            }
                        } else {
                            // With no key in the JSON a random one is made by the key field's
                            // RealmFieldType name; any type other than INTEGER falls to a random
                            // UUID string.
                            switch (realmObjectSchema.getFieldType(primaryKey).toString()) {
                                case FIELD_TYPE_INTEGER:
                                    // The int cast keeps the low 32 bits of the UUID's most
                                    // significant long: 0x0000000100000002 becomes 2, and the
                                    // result may be negative.
                                    primaryKeyObject = (int) UUID.randomUUID().getMostSignificantBits();
                                    break;
                                case FIELD_TYPE_STRING:
                                    primaryKeyObject = UUID.randomUUID().toString();
                                    break;
                                case FIELD_TYPE_LONG:
                                    // Here the whole most significant long of a fresh UUID is used
                                    // as the key.
                                    primaryKeyObject = UUID.randomUUID().getMostSignificantBits();
                                    break;
                                default:
                                    // A UUID string such as "3f2a..." with hyphens, used when the
                                    // key field type is neither INTEGER nor LONG.
                                    primaryKeyObject = UUID.randomUUID().toString();
                                    break;
                            }
                        }
                    }

                    // Create the object.
                    DynamicRealmObject dynamicRealmObject;
                    // Classes without a primary key, or whose key value could not be read, are
                    // created with the one-argument form.
                    if (primaryKeyObject == null) {
                        dynamicRealmObject = realm.createObject(dataObjectName);
                    } else {
                        dynamicRealmObject = realm.createObject(dataObjectName, primaryKeyObject);
                    }

                    // Set the realm values based on the JSON values
                    Iterator<String> jsonIterator = insertJSON.keys();
                    // Every JSON key is written, the primary key included; setObjectValue catches
                    // conversion errors itself, so one bad value only leaves that field unset
                    // while the rest of the object is still stored.
                    while (jsonIterator.hasNext()) {
                        String key = jsonIterator.next();
                        // A key naming no field in the class fails inside setObjectValue before
                        // its try, so it cancels the whole insert and is reported as an error.
                        setObjectValue(realm, realmObjectSchema, dynamicRealmObject, key, insertJSON.get(key));
                    }
                    realm.commitTransaction();
                    queryResult.success();
                } else {
                    // Cancel before answering so no empty transaction stays open on this thread.
                    realm.cancelTransaction();
                    queryResult.error("Scheme is null");
                }
            } catch (Exception ex) {
                realm.cancelTransaction();
                queryResult.error(ex.getLocalizedMessage());
                ex.printStackTrace();
            } finally {
                closeRealm(realm);
            }
        });
    }
    /**
     * Writes one JSON value into field by the field's Realm type. Conversion failures are caught
     * and logged, so the field keeps its old or default value; types not listed, such as BYTE or
     * SHORT names, write nothing.
     */
    private void setObjectValue(DynamicRealm realm, RealmObjectSchema realmObjectSchema, DynamicRealmObject dynamicRealmObject, String field, Object value) {
        // The type lookup sits outside the try, so an unknown field name reaches the caller's
        // catch instead of being swallowed here.
        RealmFieldType type = realmObjectSchema.getFieldType(field);
        // Must be called inside an open write transaction on the realm that owns
        // dynamicRealmObject, as insert and update do.
        try {
            switch (type) {

                case STRING:
                    // Any JSON value becomes text: 42 is stored as "42" and true as "true".
                    dynamicRealmObject.setString(field, value.toString());
                    break;
                case INTEGER:
                    // A String is parsed and anything else must already be an Integer or a Long: "42"
                    // and 42 both store 42, while 42.0, which org.json reads as a Double, fails the cast
                    // and is skipped.
                    long integerValue = value.getClass() == String.class ? Long.parseLong(value.toString()) : value.getClass() == Integer.class ? (int) value : (long) value;
                    dynamicRealmObject.setLong(field, integerValue);
                    break;
                case BOOLEAN:
                    // Only a real JSON boolean works; the string "true" fails the cast and the
                    // field is left unchanged.
                    dynamicRealmObject.setBoolean(field, (Boolean) value);
                    break;
                case FLOAT:
                    // A String is parsed; anything else must already be a Float, so a JSON number
                    // such as 1.5, which org.json reads as a Double, fails the cast and is
                    // skipped.
                    float floatValue = value.getClass() == String.class ? Float.parseFloat(value.toString()) : (float) value;
                    dynamicRealmObject.setFloat(field, floatValue);
                    break;
                case DOUBLE:
                    // A String is parsed; otherwise the value must be a Double, so a whole JSON
                    // number such as 2, read as an Integer, fails the cast and is skipped.
                    double doubleValue = value.getClass() == String.class ? Double.parseDouble(value.toString()) : (double) value;
                    dynamicRealmObject.setDouble(field, doubleValue);
                    break;
                case DATE:
                    // The text must match jsonDateFormat's pattern for this device's API level;
                    // otherwise a ParseException is caught and the date is not set.
                    dynamicRealmObject.setDate(field, jsonDateFormat().parse(value.toString()));
                    break;
                case BINARY:
                    // Stores the bytes of the value's text in the platform default charset;
                    // realmObjectToJSON reverses this with new String(blob).
                    dynamicRealmObject.setBlob(field, value.toString().getBytes());
                    break;
                case OBJECT:
                    // The value must be a lookup object {"object": class, "field": name, "value":
                    // text}; the first match is linked, and a failed lookup leaves the link
                    // unchanged.
                    DynamicRealmObject dynamicRealmChildObjectResult = getDynamicObject(realm, (JSONObject)value);
                    dynamicRealmObject.setObject(field, dynamicRealmChildObjectResult);
                    break;
                case LIST:
                    // The value is the same kind of lookup object; the list is replaced by every
                    // match, and an empty match empties the list.
                    RealmList<DynamicRealmObject> dynamicRealmChildObjectsResult = getDynamicObjects(realm, (JSONObject)value);
                    dynamicRealmObject.setList(field, dynamicRealmChildObjectsResult);
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Updates values in db
    public void update(String objectName, JSONObject changesJSON, JSONArray queryJSON, RealmQueryResult queryResult) {
        // Runs select with no sort, then applies changesJSON to every match on select's background
        // thread; an empty queryJSON matches every object of the class, so all of them are
        // updated.
        this.select(objectName, queryJSON, null, new RealmSelectQueryResult() {
            @Override
            public void success(RealmResults realmResults) {
                // A null result set counts as nothing to update and is reported as success.
                if (realmResults == null) {
                    queryResult.success();
                    return;
                }
                // Opened on the same background thread select used, so the writes happen on the
                // thread that owns the results.
                DynamicRealm realm = startRealm(AWContainerApp.Application.getApplicationContext());
                try {
                    RealmObjectSchema realmObjectSchema = realm.getSchema().get(objectName);
                    // Returns before any transaction begins; the finally block still closes the
                    // realm.
                    if (realmObjectSchema == null) {
                        queryResult.error("Schema is null");
                        return;
                    }
                    // One transaction for all matched objects, so either every change is committed
                    // or none is.
                    realm.beginTransaction();
                    // Go through all the objects and update them
                    for (int i = 0; i < realmResults.size(); i++) {
                        // Each JSON key is written with setObjectValue, so a bad value skips only
                        // that field on that object, while an unknown field name aborts the whole
                        // update.
                        DynamicRealmObject objectToUpdate = (DynamicRealmObject) realmResults.get(i);
                        Iterator<String> jsonIterator = changesJSON.keys();
                        while (jsonIterator.hasNext()) {
                            String key = jsonIterator.next();
                            setObjectValue(realm, realmObjectSchema, objectToUpdate, key, changesJSON.get(key));
                        }
                    }

                    realm.commitTransaction();
                    queryResult.success();
                } catch (Exception ex) {
                    realm.cancelTransaction();
                    ex.printStackTrace();
                    queryResult.error(ex.getLocalizedMessage());
                } finally {
                    closeRealm(realm);
                }
            }

            @Override
            public void error(String error) {
                // Return with the error
                queryResult.error(error);
            }
        });
    }

    // Deletes data from our db
    public void removeAll(final String objectToDelete, final RealmQueryResult queryResult) {
        // Deletes every object of the class on AsyncTask's executor while keeping the class in the
        // schema.
        AsyncTask.execute(() -> {
            DynamicRealm realm = startRealm(AWContainerApp.Application.getApplicationContext());
            try {
                realm.beginTransaction();
                // Removes all objects of the named class; an unknown class name throws and is
                // reported through error.
                realm.delete(objectToDelete);
                realm.commitTransaction();
                queryResult.success();
            } catch (Exception ex) {
                realm.cancelTransaction();
                ex.printStackTrace();
                queryResult.error(ex.getLocalizedMessage());
            } finally {
                closeRealm(realm);
            }
        });
    }

    // Deletes data from our db
    public void remove(final String dataObjectName, final JSONArray queryJSON, final RealmQueryResult queryResult) {
        // Finds matches through select and deletes them on its background thread; an empty
        // queryJSON matches every object, which makes this equal to removeAll for that class.
        this.select(dataObjectName, queryJSON, null, new RealmSelectQueryResult() {
            @Override
            public void success(RealmResults realmResults) {
                // Delete the data
                DynamicRealm realm = startRealm(AWContainerApp.Application.getApplicationContext());
                try {
                    realm.beginTransaction();
                    // Deletes exactly the objects select matched, inside the transaction opened
                    // just above.
                    realmResults.deleteAllFromRealm();
                    realm.commitTransaction();
                    queryResult.success();
                } catch (Exception ex) {
                    realm.cancelTransaction();
                    ex.printStackTrace();
                    queryResult.error(ex.getLocalizedMessage());
                } finally {
                    closeRealm(realm);
                }
            }

            @Override
            public void error(String error) {
                // Return with the error
                queryResult.error(error);
            }
        });
    }

    // Query for the data
    public void select(final String dataObjectName, final JSONArray queryJSON, final JSONObject sortJSON, final RealmSelectQueryResult queryResult) {
        // Builds a RealmQuery from queryJSON on AsyncTask's executor and hands the live results to
        // the callback before closing the realm.
        AsyncTask.execute(() -> {
            DynamicRealm realm = startRealm(AWContainerApp.Application.getApplicationContext());
            try {
                // The class schema gives addQueryCondition each field's type so it can convert the
                // textual values.
                RealmObjectSchema schema = realm.getSchema().get(dataObjectName);
                // Conditions are chained onto this query; Realm joins consecutive conditions with
                // AND unless an "or" entry stands between them.
                RealmQuery<DynamicRealmObject> dynamicObjectQuery = realm.where(dataObjectName);
                // queryJSON must not be null: entries that are objects become conditions, arrays
                // become groups, and anything else such as a bare string is ignored.
                for (int i = 0; i < queryJSON.length(); i++) {
                    Class valueClass = queryJSON.get(i).getClass();
                    // The exact class is compared, so only org.json's own JSONObject and JSONArray
                    // are recognised.
                    if (valueClass.equals(JSONObject.class)) {
                        dynamicObjectQuery = addQueryCondition(dynamicObjectQuery, queryJSON.getJSONObject(i), schema);
                    } else if (valueClass.equals(JSONArray.class)) {
                        // A nested array forms a group of conditions
                        JSONArray childJSONArray = queryJSON.getJSONArray(i);
                        for (int s = 0; s < childJSONArray.length(); s++) {
                            if (childJSONArray.get(s).getClass().equals(JSONObject.class)) {
                                // The group opens only if element 0 is a condition object and
                                // closes only if the last element is one;
                                // [{"type":"equalTo",...},{"type":"or"},{"type":"equalTo",...}]
                                // becomes ( a OR b ).
                                if (s == 0) {
                                    dynamicObjectQuery = dynamicObjectQuery.beginGroup();
                                }
                                dynamicObjectQuery = addQueryCondition(dynamicObjectQuery, childJSONArray.getJSONObject(s), schema);
                                // For a one-element array, s == 0 is also the last index, so the
                                // group opens and closes around that single condition.
                                if (s == (childJSONArray.length()-1)) {
                                    dynamicObjectQuery = dynamicObjectQuery.endGroup();
                                }
                            }
                        }
                    }
                }
                // Results are fetched before sorting; sort returns a new sorted RealmResults over
                // the same matches.
                RealmResults<DynamicRealmObject> results = dynamicObjectQuery.findAll();
                // Sort the results
                if (sortJSON != null) {
                    // Any "sort" value other than "desc", compared ignoring case, gives ascending
                    // order; sortJSON must contain both "sort" and "field", or getString throws
                    // and the error callback is called.
                    Sort srt = Sort.ASCENDING;
                    if (QUERY_SORT_DESC.equalsIgnoreCase(sortJSON.getString(QUERY_SORT))) {
                        srt = Sort.DESCENDING;
                    }
                    // Sorts by the field named under "field", e.g. {"field": "Rating", "sort":
                    // "desc"}.
                    results = results.sort(sortJSON.getString(QUERY_FIELD), srt);
                }
                // Return with the results
                queryResult.success(results);
                // Cleanup
                closeRealm(realm);
            } catch (Exception ex) {
                ex.printStackTrace();
                // The realm is closed before error is called, so the callback never receives live
                // data on failure.
                closeRealm(realm);
                queryResult.error(ex.getLocalizedMessage());
            }
        });
    }
    /**
     * Applies one condition object to query and returns the extended query; a condition whose type
     * or field type has no branch below falls through and the query comes back unchanged.
     */
    private RealmQuery<DynamicRealmObject> addQueryCondition(RealmQuery<DynamicRealmObject> query, JSONObject queryObj, RealmObjectSchema schema) throws JSONException, ParseException {
        // The queries follow this format:
        // { "type": "contains", "field": "Title", "value": "Title" },
        // { "type": "between", "field": "Rating", "value": 10, "value2": 100 }
        // { "type": "and" },
        // { "type": "lessThanOrEqualTo", "field": "Rating", "value": 20 },
        // { "type": "or" },
        // { "type": "equalTo", "field": "Title", "value": "titleSearch" }
        // { "type": "like", "field": "Title", "value": "title*" }
        // { "type": "in", "field": "Title", "value": ["Title-Test1", "Title-Test2", "Title-Test3"] }

        String queryType = queryObj.getString(QUERY_TYPE);
        // Field and values stay null when absent, which skips all field-based conditions and
        // leaves only "and" and "or".
        String queryField = null;
        if (queryObj.has(QUERY_FIELD)) {
            queryField = queryObj.getString(QUERY_FIELD);
        }
        String queryValue = null;
        if (queryObj.has(QUERY_VALUE)) {
            queryValue = queryObj.getString(QUERY_VALUE);
        }
        String queryValue2 = null;
        if (queryObj.has(QUERY_VALUE_2)) {
            queryValue2 = queryObj.getString(QUERY_VALUE_2);
        }

        // Values are read with getString, so a JSON number is turned into text first and parsed
        // back for the field's type: {"value": 10} on an INTEGER field becomes "10", then
        // Long.valueOf("10") = 10. An "in" array also passes this check, because getString
        // returns the array's text; its elements are read again from the real array further down.
        if (queryField != null && queryValue != null) {
            // The field must exist in the class; an unknown field throws here and select reports
            // the error.
            String fieldType = schema.getFieldType(queryField).toString();
            // Realm reports every integral field as INTEGER, so values are read as long.
            if (FIELD_TYPE_INTEGER.equals(fieldType)) {
                fieldType = FIELD_TYPE_LONG;
            }
            // Each comparison picks a typed overload by field type; string matches here are
            // case-insensitive, e.g. "title" finds "Title".
            if (QUERY_TYPE_EQUAL_TO.equalsIgnoreCase(queryType)) {
                switch (fieldType) {
                    case FIELD_TYPE_STRING:
                        // queryValue is already a String, so this passes the text straight to
                        // Realm.
                        return query.equalTo(queryField, queryValue.toString(), Case.INSENSITIVE);
                    case FIELD_TYPE_INTEGER:
                        return query.equalTo(queryField, Integer.valueOf(queryValue));
                    case FIELD_TYPE_BOOLEAN:
                        return query.equalTo(queryField, Boolean.valueOf(queryValue));
                    case FIELD_TYPE_LONG:
                        return query.equalTo(queryField, Long.valueOf(queryValue));
                    case FIELD_TYPE_DOUBLE:
                        return query.equalTo(queryField, Double.valueOf(queryValue));
                    case FIELD_TYPE_FLOAT:
                        return query.equalTo(queryField, Float.valueOf(queryValue));
                    case FIELD_TYPE_DATE:
                        return query.equalTo(queryField, jsonDateFormat().parse(queryValue.toString()));
                }
            } else if (QUERY_TYPE_NOT_EQUAL_TO.equalsIgnoreCase(queryType)) {
                switch (fieldType) {
                    case FIELD_TYPE_STRING:
                        return query.notEqualTo(queryField, queryValue.toString(), Case.INSENSITIVE);
                    case FIELD_TYPE_INTEGER:
                        return query.notEqualTo(queryField, Integer.valueOf(queryValue));
                    case FIELD_TYPE_BOOLEAN:
                        return query.notEqualTo(queryField, Boolean.valueOf(queryValue));
                    case FIELD_TYPE_LONG:
                        return query.notEqualTo(queryField, Long.valueOf(queryValue));
                    case FIELD_TYPE_DOUBLE:
                        return query.notEqualTo(queryField, Double.valueOf(queryValue));
                    case FIELD_TYPE_FLOAT:
                        return query.notEqualTo(queryField, Float.valueOf(queryValue));
                    case FIELD_TYPE_DATE:
                        return query.notEqualTo(queryField, jsonDateFormat().parse(queryValue.toString()));
                }
            } else if (QUERY_TYPE_GREATER_THAN.equalsIgnoreCase(queryType)) {
                switch (fieldType) {
                    case FIELD_TYPE_INTEGER:
                        return query.greaterThan(queryField, Integer.valueOf(queryValue));
                    case FIELD_TYPE_LONG:
                        return query.greaterThan(queryField, Long.valueOf(queryValue));
                    case FIELD_TYPE_DOUBLE:
                        return query.greaterThan(queryField, Double.valueOf(queryValue));
                    case FIELD_TYPE_FLOAT:
                        return query.greaterThan(queryField, Float.valueOf(queryValue));
                    case FIELD_TYPE_DATE:
                        return query.greaterThan(queryField, jsonDateFormat().parse(queryValue.toString()));
                }
            } else if (QUERY_TYPE_GREATER_THAN_OR_EQUAL_TO.equalsIgnoreCase(queryType)) {
                switch (fieldType) {
                    case FIELD_TYPE_INTEGER:
                        return query.greaterThanOrEqualTo(queryField, Integer.valueOf(queryValue));
                    case FIELD_TYPE_LONG:
                        return query.greaterThanOrEqualTo(queryField, Long.valueOf(queryValue));
                    case FIELD_TYPE_DOUBLE:
                        return query.greaterThanOrEqualTo(queryField, Double.valueOf(queryValue));
                    case FIELD_TYPE_FLOAT:
                        return query.greaterThanOrEqualTo(queryField, Float.valueOf(queryValue));
                    case FIELD_TYPE_DATE:
                        return query.greaterThanOrEqualTo(queryField, jsonDateFormat().parse(queryValue.toString()));
                }
            } else if (QUERY_TYPE_LESS_THAN.equalsIgnoreCase(queryType)) {
                switch (fieldType) {
                    case FIELD_TYPE_INTEGER:
                        return query.lessThan(queryField, Integer.valueOf(queryValue));
                    case FIELD_TYPE_LONG:
                        return query.lessThan(queryField, Long.valueOf(queryValue));
                    case FIELD_TYPE_DOUBLE:
                        return query.lessThan(queryField, Double.valueOf(queryValue));
                    case FIELD_TYPE_FLOAT:
                        return query.lessThan(queryField, Float.valueOf(queryValue));
                    case FIELD_TYPE_DATE:
                        return query.lessThan(queryField, jsonDateFormat().parse(queryValue.toString()));
                }
            } else if (QUERY_TYPE_LESS_THAN_OR_EQUAL_TO.equalsIgnoreCase(queryType)) {
                switch (fieldType) {
                    case FIELD_TYPE_INTEGER:
                        return query.lessThanOrEqualTo(queryField, Integer.valueOf(queryValue));
                    case FIELD_TYPE_LONG:
                        return query.lessThanOrEqualTo(queryField, Long.valueOf(queryValue));
                    case FIELD_TYPE_DOUBLE:
                        return query.lessThanOrEqualTo(queryField, Double.valueOf(queryValue));
                    case FIELD_TYPE_FLOAT:
                        return query.lessThanOrEqualTo(queryField, Float.valueOf(queryValue));
                    case FIELD_TYPE_DATE:
                        return query.lessThanOrEqualTo(queryField, jsonDateFormat().parse(queryValue.toString()));
                }
            } else if (QUERY_TYPE_LIKE.equalsIgnoreCase(queryType)) {
                // Uses Realm's like with its default case handling, where * matches any run of
                // characters and ? matches one, e.g. "title*".
                return query.like(queryField, queryValue.toString());
            } else if (QUERY_TYPE_IN.equalsIgnoreCase(queryType)) {
                // Reads the real array again, since queryValue only holds its text.
                JSONArray jArray = queryObj.getJSONArray(QUERY_VALUE);
                switch (fieldType) {
                    case FIELD_TYPE_BYTE:
                        Byte[] bvalues = new Byte[jArray.length()];
                        for (int b = 0; b < jArray.length(); b++) {
                            // Each element must already be a Byte object for this cast to succeed.
                            bvalues[b] = (Byte) jArray.get(b);
                        }
                        return query.in(queryField, bvalues);
                    case FIELD_TYPE_SHORT:
                        Short[] svalues = new Short[jArray.length()];
                        for (int s = 0; s < jArray.length(); s++) {
                            // Elements are read as text and parsed, so both 3 and "3" work.
                            svalues[s] = Short.parseShort(jArray.getString(s));
                        }
                        return query.in(queryField, svalues);
                    case FIELD_TYPE_BOOLEAN:
                        Boolean[] bivalues = new Boolean[jArray.length()];
                        for (int bi = 0; bi < jArray.length(); bi++) {
                            bivalues[bi] = jArray.getBoolean(bi);
                        }
                        return query.in(queryField, bivalues);
                    case FIELD_TYPE_INTEGER:
                        Integer[] ivalues = new Integer[jArray.length()];
                        for (int i = 0; i < jArray.length(); i++) {
                            ivalues[i] = jArray.getInt(i);
                        }
                        return query.in(queryField, ivalues);
                    case FIELD_TYPE_STRING:
                        String[] values = new String[jArray.length()];
                        for (int s = 0; s < jArray.length(); s++) {
                            values[s] = jArray.getString(s);
                        }
                        // String membership is case-insensitive, like equalTo.
                        return query.in(queryField, values, Case.INSENSITIVE);
                    case FIELD_TYPE_LONG:
                        Long[] lvalues = new Long[jArray.length()];
                        for (int l = 0; l < jArray.length(); l++) {
                            lvalues[l] = Long.parseLong(jArray.getString(l));
                        }
                        return query.in(queryField, lvalues);
                    case FIELD_TYPE_DOUBLE:
                        Double[] dvalues = new Double[jArray.length()];
                        for (int d = 0; d < jArray.length(); d++) {
                            dvalues[d] = Double.parseDouble(jArray.getString(d));
                        }
                        return query.in(queryField, dvalues);
                    case FIELD_TYPE_FLOAT:
                        Float[] fvalues = new Float[jArray.length()];
                        for (int f = 0; f < jArray.length(); f++) {
                            fvalues[f] = Float.parseFloat(jArray.getString(f));
                        }
                        return query.in(queryField, fvalues);
                    case FIELD_TYPE_DATE:
                        Date[] dadvalues = new Date[jArray.length()];
                        for (int ds = 0; ds < jArray.length(); ds++) {
                            dadvalues[ds] = jsonDateFormat().parse(jArray.getString(ds));
                        }
                        return query.in(queryField, dadvalues);
                }
            } else if (QUERY_TYPE_BEGINS_WITH.equalsIgnoreCase(queryType)) {
                return query.beginsWith(queryField, queryValue.toString(), Case.INSENSITIVE);
            } else if (QUERY_TYPE_ENDS_WITH.equalsIgnoreCase(queryType)) {
                return query.endsWith(queryField, queryValue.toString(), Case.INSENSITIVE);
            } else if (QUERY_TYPE_CONTAINS.equalsIgnoreCase(queryType)) {
                return query.contains(queryField, queryValue.toString(), Case.INSENSITIVE);
            } else if (queryValue2 != null && QUERY_TYPE_BETWEEN.equalsIgnoreCase(queryType)) {
                // Requires both "value" and "value2"; without "value2" a between condition adds
                // nothing. Both bounds are inclusive in Realm.
                switch (fieldType) {
                    case FIELD_TYPE_INTEGER:
                        return query.between(queryField, Integer.valueOf(queryValue), Integer.valueOf(queryValue2));
                    case FIELD_TYPE_LONG:
                        return query.between(queryField, Long.valueOf(queryValue), Long.valueOf(queryValue2));
                    case FIELD_TYPE_DOUBLE:
                        return query.between(queryField, Double.valueOf(queryValue), Double.valueOf(queryValue2));
                    case FIELD_TYPE_FLOAT:
                        return query.between(queryField, Float.valueOf(queryValue), Float.valueOf(queryValue2));
                    case FIELD_TYPE_DATE:
                        return query.between(queryField, jsonDateFormat().parse(queryValue.toString()), jsonDateFormat().parse(queryValue2.toString()));
                }
            }
        }

        // Handles building more complex queries
        if (QUERY_TYPE_AND.equalsIgnoreCase(queryType)) {
            // "and" or "or" entries need no field; they set how the next condition joins the
            // previous one.
            return query.and();
        } else if (QUERY_TYPE_OR.equalsIgnoreCase(queryType)) {
            return query.or();
        }

        // Reached for unmatched types or type/field combinations, and for group types, which
        // select handles with nested arrays instead.
        return query;
    }

    // Formats the realm list into JSON
    // Set nested to false to include the child objects one level deep
    // Set nested to true to leave the child objects empty
    public JSONArray realmListToJSON(RealmList realmList, String arrayObject, Boolean nested) {
        // Converts each element of realmList, which must hold objects of class arrayObject, into a
        // JSON object; an unknown class yields an empty array.
        JSONArray jArray = new JSONArray();
        // A separate realm is opened only to read the schema; realmList itself must still be
        // readable, i.e. its own realm must be open.
        DynamicRealm realm = startRealm(AWContainerApp.Application.getApplicationContext());
        RealmSchema realmSchema = realm.getSchema();
        RealmObjectSchema realmObjectSchema = realmSchema.get(arrayObject);
        // Closing before the early return keeps every path closing what it opened.
        if (realmObjectSchema == null) {
            closeRealm(realm);
            return jArray;
        }

        // Go through the list and convert to JSON
        for (int i = 0; i < realmList.size(); i++) {
            // Each element goes through realmObjectToJSON with the caller's nested flag.
            jArray.put(this.realmObjectToJSON((DynamicRealmObject)realmList.get(i), realmObjectSchema, realmSchema, nested));
        }
        closeRealm(realm);
        return jArray;
    }
    // Returns the object in JSON format
    // Set nested to false to include the child objects one level deep
    // Set nested to true to leave the child objects empty
    private JSONObject realmObjectToJSON(DynamicRealmObject childObject, RealmObjectSchema objectSchema, RealmSchema realmSchema, Boolean nested) {
        // Builds one JSON object per field by Realm type; a field whose read or conversion throws
        // is stored as JSON null, and types not listed here are left out.
        JSONObject jObj = new JSONObject();
        // these are the fields
        for (String fieldName : objectSchema.getFieldNames()) {
            try {
                // The field set comes from the schema, not the object, so every field of the class
                // is listed.
                RealmFieldType type = objectSchema.getFieldType(fieldName);
                switch (type) {
                    case BINARY:
                        byte[] blob = childObject.getBlob(fieldName);
                        // Bytes are turned back into text with the platform charset, matching how
                        // setObjectValue stored them; a null blob becomes null.
                        jObj.put(fieldName, blob != null ? new String(blob) : null);
                        break;
                    case BOOLEAN:
                        jObj.put(fieldName, childObject.getBoolean(fieldName));
                        break;
                    case DATE:
                        // The Date object is stored as is; when the JSON is printed it shows
                        // Date.toString(), not the jsonDateFormat pattern.
                        jObj.put(fieldName, childObject.getDate(fieldName));
                        break;
                    case DOUBLE:
                        jObj.put(fieldName, childObject.getDouble(fieldName));
                        break;
                    case FLOAT:
                        jObj.put(fieldName, childObject.getFloat(fieldName));
                        break;
                    case INTEGER:
                        // Every integral field is read as long, so small and large integers come
                        // out alike.
                        jObj.put(fieldName, childObject.getLong(fieldName));
                        break;
                    case STRING:
                        jObj.put(fieldName, childObject.getString(fieldName));
                        break;
                    case OBJECT:
                        // At top level (nested false) a linked object is expanded one level, with
                        // its own links left empty since the recursive call passes true.
                        if (!nested) {
                            DynamicRealmObject subObject = childObject.getObject(fieldName);
                            // An empty link makes getObject return null, getType then throws, and
                            // the catch stores JSON null for this field.
                            RealmObjectSchema subObjectSchema = realmSchema.get(subObject.getType());
                            // Passing true stops recursion after one level, so cycles between
                            // linked objects cannot loop.
                            JSONObject jObjSub = this.realmObjectToJSON(subObject, subObjectSchema, realmSchema, true);
                            jObj.put(fieldName, jObjSub);
                        } else {
                            jObj.put(fieldName, new JSONObject());
                        }
                        break;
                    case LIST:
                        if (!nested) {
                            RealmList<DynamicRealmObject> list = childObject.getList(fieldName);
                            // An empty list gives [] because the class name can only be taken from
                            // an element.
                            if (list.size() > 0) {
                                // The class is taken from the first element, so all elements are
                                // read with that schema.
                                String realmObjectName = list.first().getType();
                                JSONArray jArray = this.realmListToJSON(childObject.getList(fieldName), realmObjectName, true);
                                jObj.put(fieldName, jArray);
                            } else {
                                jObj.put(fieldName, new JSONArray());
                            }
                        } else {
                            jObj.put(fieldName, new JSONArray());
                        }
                        break;
                }
            } catch (Exception ex) {
                try {
                    // The put is guarded separately so a failure writing the null marker cannot
                    // stop the remaining fields.
                    jObj.put(fieldName, JSONObject.NULL);
                } catch (Exception iex) {
                    iex.printStackTrace();
                }
                ex.printStackTrace();
            }
        }
        return jObj;
    }

    // *******************************************
    // ** Extra Helper Methods Below Here **
    // *******************************************

    // Returns the first object whose field matches the given value
    private DynamicRealmObject getDynamicObject(DynamicRealm realm, JSONObject jObject) throws Exception {
        // Expects {"object": class, "field": name, "value": text}; a missing key throws and
        // setObjectValue skips the link.
        String dataObjectSearchName = jObject.getString(QUERY_OBJECT_NAME);
        String dataObjectFieldName= jObject.getString(QUERY_FIELD);
        String dataObjectFieldValue= jObject.getString(QUERY_VALUE);
        // This returns a RealmQuery but we need to get the RealmResults
        RealmQuery resultsQuery = realm.where(dataObjectSearchName)
                .equalTo(dataObjectFieldName, dataObjectFieldValue);
        // The first match in Realm's order; with several matches the others are ignored.
        return (DynamicRealmObject)resultsQuery.findFirst();
    }
    // Returns a list of the objects whose field matches the given value or values
    private RealmList<DynamicRealmObject> getDynamicObjects(DynamicRealm realm, JSONObject jObject) throws Exception {
        // An unmanaged list filled with matches, which setList then stores on the parent object.
        RealmList<DynamicRealmObject> dynamicRealmObjectRealmList = new RealmList<>();
        String dataObjectSearchName = jObject.getString(QUERY_OBJECT_NAME);
        String dataObjectFieldName = jObject.getString(QUERY_FIELD);
        // This returns a RealmQuery but we need to get the RealmResults
        RealmQuery resultsQuery = realm.where(dataObjectSearchName);
        // Value can be a single object or an array
        Object valuesObject = jObject.get(QUERY_VALUE);
        // An array value becomes an "in" match on all listed texts, e.g. ["a","b"]; any other
        // value becomes a single equalTo.
        if (valuesObject.getClass().equals(JSONArray.class)) {
            JSONArray jsonArrayValues = jObject.getJSONArray(QUERY_VALUE);
            String[] values = new String[jsonArrayValues.length()];
            for (int s = 0; s < jsonArrayValues.length(); s++) {
                values[s] = jsonArrayValues.getString(s);
            }
            // Values are compared as text, so the target field must be a String field.
            resultsQuery.in(dataObjectFieldName, values);
        } else {
            String dataObjectFieldValue = jObject.getString(QUERY_VALUE);
            resultsQuery.equalTo(dataObjectFieldName, dataObjectFieldValue);
        }

        // All matches are copied into the list; none gives an empty list.
        RealmResults dynamicRealmObjectRealmResults = resultsQuery.findAll();
        dynamicRealmObjectRealmList.addAll(dynamicRealmObjectRealmResults);
        return dynamicRealmObjectRealmList;
    }

    // Return a SimpleDateFormat to handle the conversions
    public SimpleDateFormat jsonDateFormat() {
        // A fresh formatter is returned each call, so no formatter instance is shared between the
        // AsyncTask threads that use it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From API 24 the pattern ends with an ISO 8601 offset such as "Z" or "+02:00" after
            // milliseconds.
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        } else {
            // Below API 24 the pattern has no zone, so times are read in the device's default zone
            // and any trailing offset is left unread by parse.
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        }
    }

    // Gets and Sets
    private String getRealmName() { return mRealmName; }
    /**
     * Set only by the constructor; startRealm appends ".realm" to form the file name.
     */
    private void setRealmName(String realmName) { this.mRealmName = realmName; }
}
