/*
 * Keeps notifications in a map keyed by Long and answers queries by target app and read flag. Each
 * scan holds this map's own monitor, which excludes only other code that also synchronizes on the
 * map. ItemKey wraps a map key for callers, and get(ItemKey) resolves it back to a notification.
 */
package com.weldero.mobile.android.models;

import java.util.ArrayList;
import java.util.HashMap;

public class NotificationsListDataModel extends HashMap<Long, NotificationDataModel> {

    /**
     * A key to a notification in this map
     */
    public class ItemKey implements Comparable<ItemKey> {
        public Long key;
        public ItemKey(Long id) {
            key = id;
        }
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            return compareTo((ItemKey)o) == 0;
        }
        @Override
        public int hashCode() {
            return key != null ? key.hashCode() : 0;
        }

        @Override
        public int compareTo(ItemKey another) {
            return key.compareTo(another.key);
        }
    }

    /**
     * app is the receiver of equals, so it must be non-null. The order follows HashMap iteration
     * and is unspecified.
     */
    public ArrayList<ItemKey> getNotificationKeysForApp(String app) {
        ArrayList<ItemKey> itemKeys = new ArrayList<ItemKey>();
        synchronized (this) {
            for (Long key : keySet()) {
                NotificationDataModel item = get(key);
                if (app.equals(item.target)) {
                    itemKeys.add(new ItemKey(key));
                }
            }
        }
        return itemKeys;
    }

    public ArrayList<NotificationDataModel> getNotificationForApp(String app) {
        ArrayList<NotificationDataModel> items = new ArrayList<NotificationDataModel>();
        // The keys are resolved after getNotificationKeysForApp has released its lock, so these
        // lookups run outside it.
        ArrayList<ItemKey> itemKeys = getNotificationKeysForApp(app);

        for (ItemKey itemKey : itemKeys) {
            items.add(get(itemKey));
        }
        return items;
    }

    public int getNotificationCountForApp(String app) {
        int count = 0;
        synchronized (this) {
            for (Long key : keySet()) {
                NotificationDataModel item = get(key);
                if (app.equals(item.target)) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Counts entries whose target matches and whose read flag is false.
     */
    public int getUnreadNotificationCountForApp(String app) {
        int count = 0;
        synchronized (this) {
            for (Long key : keySet()) {
                NotificationDataModel item = get(key);
                if (app.equals(item.target) && ! item.read) {
                    count++;
                }
            }
        }
        return count;
    }

    public int getUnreadNotificationCount() {
        int count = 0;
        synchronized (this) {
            for (Long key : keySet()) {
                NotificationDataModel item = get(key);
                if (! item.read) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Returns each distinct target once, in first-seen iteration order. contains is a linear
     * search, so cost grows with entries times distinct targets.
     */
    public ArrayList<String> getAppsWithNotifications() {
        ArrayList<String> targets = new ArrayList<String>();
        synchronized (this) {
            for (Long key : keySet()) {
                NotificationDataModel item = get(key);
                if (!targets.contains(item.target)) {
                    targets.add(item.target);
                }
            }
        }
        return targets;
    }

    /**
     * A null ItemKey or a null inner key returns null without touching the map.
     */
    public NotificationDataModel get(ItemKey key) {
        NotificationDataModel item = null;
        if (key != null && key.key != null) {
            item = get(key.key);
        }
        return item;
    }
}
