// Stand-in for Realm's Java API (io.realm), written for this project: it keeps each database in a
// plain JSON file under the app's files directory instead of Realm's native file format.
package io.realm;

import java.util.LinkedHashSet;
import java.util.Set;

/** The classes of a DynamicRealm. Changes need a write transaction. */
public class RealmSchema {
    private final DynamicRealm realm;

    RealmSchema(DynamicRealm realm) {
        this.realm = realm;
    }

    public boolean contains(String className) {
        realm.checkOpen();
        synchronized (realm.store) {
            return realm.store.tables.containsKey(className);
        }
    }

    /** Returns null when the class does not exist. */
    public RealmObjectSchema get(String className) {
        return contains(className) ? new RealmObjectSchema(realm, className) : null;
    }

    public Set<RealmObjectSchema> getAll() {
        realm.checkOpen();
        Set<RealmObjectSchema> all = new LinkedHashSet<>();
        synchronized (realm.store) {
            for (String className : realm.store.tables.keySet()) {
                all.add(new RealmObjectSchema(realm, className));
            }
        }
        return all;
    }

    /** Adds a class with no fields and no primary key. */
    public RealmObjectSchema create(String className) {
        realm.checkOpen();
        if (className == null || className.isEmpty()) {
            throw new IllegalArgumentException("Null or empty class names are not allowed");
        }
        if (className.length() > 57) {
            throw new IllegalArgumentException("Class name is too long. Limit is 57 characters: '" + className + "'");
        }
        synchronized (realm.store) {
            realm.store.checkWrite();
            if (realm.store.tables.containsKey(className)) {
                throw new IllegalArgumentException("Class already exists: " + className);
            }
            realm.store.tables.put(className, new RealmStore.Table(className));
        }
        return new RealmObjectSchema(realm, className);
    }

    /** Removes the class and its objects; fails while another class links to it. */
    public void remove(String className) {
        realm.checkOpen();
        synchronized (realm.store) {
            realm.store.checkWrite();
            if (!realm.store.tables.containsKey(className)) {
                throw new IllegalArgumentException("Cannot remove class because it is not in this Realm: " + className);
            }
            for (RealmStore.Table table : realm.store.tables.values()) {
                for (RealmStore.Field field : table.fields.values()) {
                    if (className.equals(field.linkClass) && !className.equals(table.name)) {
                        throw new IllegalStateException("Class '" + className + "' is linked from '" + table.name + "'; remove that link first.");
                    }
                }
            }
            realm.store.tables.remove(className);
        }
    }
}
