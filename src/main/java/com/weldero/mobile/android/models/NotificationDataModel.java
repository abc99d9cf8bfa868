/*
 * Holds one app notification and converts it to and from an Android Bundle, a flat JSON object,
 * and a gateway JSON message that nests display text under "notification" and metadata under
 * "data". The Bundle constructor and toBundle agree on keys, including "aw_target_app" for target
 * and a nested bundle for title and body. The JSON constructor and toJSONObject agree on a flat
 * key set. Both the Bundle constructor and fillFromGatewayJSON treat a creation time below 10^12
 * as seconds and multiply it by 1000. Ordering, equality and hashing use only created, so two
 * notifications with the same creation time count as equal.
 */
package com.weldero.mobile.android.models;

import android.os.Bundle;

import com.weldero.mobile.android.DebugLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Natural order is ascending creation time, which is also what equals and hashCode rely on.
 */
public class NotificationDataModel implements Comparable<NotificationDataModel> {
    public static final String kEventInstalled = "app_installed";
    public static final String kEventUninstalled = "app_uninstalled";
    public static final String kEventUpgraded = "app_upgraded";
    public static final String kEventDowngraded = "app_downgraded";
    private static final String TAG = "notificationDataModel";
    public String summary = "";
    public String event = "";
    public String target = ""; // aw_target_app
    public String gcmId = ""; // registration_ids[0]
    /**
     * Boxed, but toBundle unboxes it through Long.toString, so it must hold a value when a bundle
     * is built.
     */
    public Long seqNo = 0L;
    public String message = "";
    public String title = "";
    public String body = "";
    public String positiveUrl = "";
    public String negativeUrl = "";
    /**
     * -1 marks an unknown creation time, and after either seconds check it becomes -1000, since -1
     * is below the threshold.
     */
    public long created = -1;
    public boolean read = false;

    public NotificationDataModel() {}

    public NotificationDataModel(Bundle bundle) {
        Bundle notificationBundle = bundle.getBundle("notification");
        summary = bundle.getString("summary", "");
        event = bundle.getString("event", "");
        target = bundle.getString("aw_target_app", "");
        gcmId = bundle.getString("gcmId", "");
        // Long.decode also accepts "0x" hex and a leading-zero octal form, so "010" gives 8; a
        // non-numeric string throws NumberFormatException out of this constructor.
        seqNo = Long.decode(bundle.getString("seqNo", "0"));
        message = bundle.getString("message", "");
        if (notificationBundle != null) {
            title = notificationBundle.getString("title");
            body = notificationBundle.getString("body");
        } else {
            title = "";
            body = "";
        }
        positiveUrl = bundle.getString("positiveUrl", "");
        negativeUrl = bundle.getString("negativeUrl", "");
        created = Long.decode(bundle.getString("created", "-1"));
        // Example: 1600000000 (seconds) becomes 1600000000000, while 1600000000000 is already at
        // the threshold and is kept as milliseconds.
        if (created < 1000000000000L) {
            created *= 1000L;
        }
        read = bundle.getBoolean("read",false);
    }

    /**
     * seqNo and created are written as strings because the Bundle constructor reads them with
     * getString and Long.decode.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        Bundle notificationBundle = new Bundle();

        notificationBundle.putString("title", title);
        notificationBundle.putString("body", body);
        bundle.putBundle("notification", notificationBundle);
        bundle.putString("summary", summary);
        bundle.putString("event", event);
        bundle.putString("aw_target_app", target);
        bundle.putString("gcmId", gcmId);
        bundle.putString("seqNo", Long.toString(seqNo));
        bundle.putString("message", message);
        bundle.putString("positiveUrl", positiveUrl);
        bundle.putString("negativeUrl", negativeUrl);
        bundle.putString("created", Long.toString(created));
        bundle.putBoolean("read", read);
        return bundle;
    }

    /**
     * Reads the flat keys that toJSONObject writes and applies no seconds scaling, so created is
     * taken exactly as stored.
     */
    public NotificationDataModel(JSONObject jo) {
        summary = jo.optString("summary", "");
        event = jo.optString("event", "");
        target = jo.optString("target", "");
        gcmId = jo.optString("gcmId", "");
        seqNo = jo.optLong("seqNo", 0);
        message = jo.optString("message", "");
        title = jo.optString("title", "");
        body = jo.optString("body", "");
        positiveUrl = jo.optString("positiveUrl", "");
        negativeUrl = jo.optString("negativeUrl", "");
        created = jo.optLong("created", -1);
        read = jo.optBoolean("read", false);
    }

    /**
     * Overwrites fields in place. A JSONException, thrown when "notification", "data" or
     * "registration_ids" has the wrong type, is only logged and keeps whatever was assigned before
     * it.
     */
    public void fillFromGatewayJSON(JSONObject jo) {
        try {
            if (jo.has("notification")) {
                JSONObject jsonNotification = jo.getJSONObject("notification");
                // A missing title becomes "", but a missing body or URL keeps the object's current
                // value.
                title = jsonNotification.optString("title", "");
                body = jsonNotification.optString("body", body);
                positiveUrl = jsonNotification.optString("positiveUrl", positiveUrl);
                negativeUrl = jsonNotification.optString("negativeUrl", negativeUrl);
            }
            else {
                DebugLog.d(TAG, "no notification on item");
            }
            if (jo.has("data")) {
                JSONObject jsonData = jo.getJSONObject("data");
                // Unlike the notification block, each key missing from "data" resets its field to
                // the default rather than keeping the old value.
                summary = jsonData.optString("summary", "");
                seqNo = jsonData.optLong("seqNo", 0);
                created = jsonData.optLong("created", -1);
                message = jsonData.optString("message", "");
                target = jsonData.optString("target", "");
                event = jsonData.optString("event", "");
            }
            else {
                DebugLog.d(TAG, "no data on notification item");
            }
            // Runs after the "data" block, so a top-level seqNo wins over the one inside "data".
            if (jo.has("seqNo")) {
                seqNo = jo.optLong("seqNo",0);
            }
            if (jo.has("registration_ids")) {
                JSONArray jsonRegistrationIds = jo.getJSONArray("registration_ids");
                // Only the first registration id is kept, and optString gives "" for an empty
                // array.
                gcmId = jsonRegistrationIds.optString(0);
            }
            // Convert a creation time given in seconds to milliseconds
            if (created < 1000000000000L) {
                created *= 1000L;
            }
            // Every gateway fill marks the notification unread.
            read = false;
        } catch (JSONException e) {
            DebugLog.d(TAG, "Configure event", e);
        }
    }

    /**
     * Fills the caller's object instead of returning a new one, using the keys the JSON
     * constructor reads.
     */
    public void toJSONObject(JSONObject jo) {
        try {
            jo.put("summary", summary);
            jo.put("event", event);
            jo.put("target", target);
            jo.put("gcmId", gcmId);
            jo.put("seqNo", seqNo);
            jo.put("message", message );
            jo.put("title", title);
            jo.put("body", body);
            jo.put("positiveUrl", positiveUrl);
            jo.put("negativeUrl", negativeUrl);
            jo.put("created", created);
            jo.put("read", read);
        } catch (JSONException e) {
            DebugLog.d(TAG, "to JSON", e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Delegates to compareTo, so equality means the same created value and matches hashCode.
        return compareTo((NotificationDataModel)o) == 0;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit time into 32 bits the same way Long.hashCode does.
        return (int) (created ^ (created >>> 32));
    }

    @Override
    public int compareTo(NotificationDataModel other) {
        // Explicit comparisons avoid the overflow that subtracting two longs and casting to int
        // could cause.
        int cmp = 0;
        if (created < other.created) cmp = -1;
        if (created > other.created) cmp = 1;
        return cmp;
    }
}
