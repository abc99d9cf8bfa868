// Stand-in for Realm's Java API (io.realm), written for this project: it keeps each database in a
// plain JSON file under the app's files directory instead of Realm's native file format.
package io.realm;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

/**
 * A database opened by file name, with classes and fields defined at run time. As in Realm, each
 * thread gets one instance per file, counted: it closes when close has been called as many times
 * as getInstance.
 */
public class DynamicRealm {
    final RealmStore store;
    int references;
    boolean closed;

    DynamicRealm(RealmStore store) {
        this.store = store;
    }

    public static DynamicRealm getInstance(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        return RealmStore.instance(configuration.file);
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        RealmStore.release(this);
    }

    void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    public RealmSchema getSchema() {
        checkOpen();
        return new RealmSchema(this);
    }

    public void beginTransaction() {
        checkOpen();
        store.begin();
    }

    public void commitTransaction() {
        checkOpen();
        store.commit();
    }

    /** Reverts every change made since beginTransaction, schema changes included. */
    public void cancelTransaction() {
        checkOpen();
        store.cancel();
    }

    public DynamicRealmObject createObject(String className) {
        checkOpen();
        synchronized (store) {
            store.checkWrite();
            RealmStore.Table table = store.table(className);
            if (table.primaryKey != null) {
                throw new IllegalArgumentException("'" + className + "' has a primary key, use 'createObject(String, Object)' instead.");
            }
            return new DynamicRealmObject(this, className, store.newRow(table));
        }
    }

    /** The value must be unique; an INTEGER key takes any value whose text is a number. */
    public DynamicRealmObject createObject(String className, Object primaryKeyValue) {
        checkOpen();
        synchronized (store) {
            store.checkWrite();
            RealmStore.Table table = store.table(className);
            if (table.primaryKey == null) {
                throw new IllegalArgumentException("'" + className + "' does not have a primary key defined.");
            }
            Object value = primaryKeyValue;
            if (value != null && table.fields.get(table.primaryKey).type == RealmFieldType.INTEGER) {
                value = Long.parseLong(value.toString());
            } else if (value != null && !(value instanceof String)) {
                throw new IllegalArgumentException("Primary key value is not a String: " + value);
            }
            for (Map<String, Object> row : table.rows.values()) {
                if (Objects.equals(row.get(table.primaryKey), value)) {
                    throw new IllegalArgumentException("Primary key value already exists: " + value + " .");
                }
            }
            long key = store.newRow(table);
            table.rows.get(key).put(table.primaryKey, value);
            return new DynamicRealmObject(this, className, key);
        }
    }

    public RealmQuery<DynamicRealmObject> where(String className) {
        checkOpen();
        synchronized (store) {
            if (!store.tables.containsKey(className)) {
                throw new IllegalArgumentException("Class does not exist in the Realm and cannot be queried: " + className);
            }
        }
        return new RealmQuery<>(this, className);
    }

    /** Deletes every object of the class; the class stays. */
    public void delete(String className) {
        checkOpen();
        synchronized (store) {
            store.checkWrite();
            store.delete(className, new ArrayList<>(store.table(className).rows.keySet()));
        }
    }

    /** Deletes every object of every class; the classes stay. */
    public void deleteAll() {
        checkOpen();
        synchronized (store) {
            store.checkWrite();
            for (RealmStore.Table table : store.tables.values()) {
                table.rows.clear();
            }
        }
    }
}
