// Stand-in for Realm's Java API (io.realm), written for this project: it keeps each database in a
// plain JSON file under the app's files directory instead of Realm's native file format.
package io.realm;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One stored object of a DynamicRealm, read and written by field name. Setters need a write
 * transaction; a getter of a primitive type throws on a null value.
 */
public class DynamicRealmObject {
    private final DynamicRealm realm;
    private final String className;
    /**
     * equals and hashCode are not overridden, so two instances made for the same key (for example,
     * two findAll results) are unequal in this stub, unlike Realm's DynamicRealmObject, which
     * compares by the stored object it points to.
     */
    final long key;

    DynamicRealmObject(DynamicRealm realm, String className, long key) {
        this.realm = realm;
        this.className = className;
        this.key = key;
    }

    /** The class name. */
    public String getType() {
        return className;
    }

    /** The stored values; callers hold the store's lock. */
    private Map<String, Object> row(RealmStore.Table table) {
        Map<String, Object> row = table.rows.get(key);
        if (row == null) {
            throw new IllegalStateException("Object is no longer valid to operate on. Was it deleted?");
        }
        return row;
    }

    private Object get(String fieldName, RealmFieldType type) {
        realm.checkOpen();
        synchronized (realm.store) {
            RealmStore.Table table = realm.store.table(className);
            table.field(fieldName, type);
            return row(table).get(fieldName);
        }
    }

    private Object getNonNull(String fieldName, RealmFieldType type) {
        Object value = get(fieldName, type);
        if (value == null) {
            throw new IllegalStateException("Field '" + fieldName + "' is null.");
        }
        return value;
    }

    private void set(String fieldName, RealmFieldType type, Object value) {
        realm.checkOpen();
        synchronized (realm.store) {
            realm.store.checkWrite();
            RealmStore.Table table = realm.store.table(className);
            table.field(fieldName, type);
            if (fieldName.equals(table.primaryKey)) {
                throw new IllegalArgumentException(String.format(Locale.US, "Primary key field '%s' cannot be changed after object was created.", fieldName));
            }
            row(table).put(fieldName, value);
        }
    }

    public String getString(String fieldName) {
        return (String) get(fieldName, RealmFieldType.STRING);
    }

    public int getInt(String fieldName) {
        return ((Long) getNonNull(fieldName, RealmFieldType.INTEGER)).intValue();
    }

    public long getLong(String fieldName) {
        return (Long) getNonNull(fieldName, RealmFieldType.INTEGER);
    }

    public boolean getBoolean(String fieldName) {
        return (Boolean) getNonNull(fieldName, RealmFieldType.BOOLEAN);
    }

    public float getFloat(String fieldName) {
        return (Float) getNonNull(fieldName, RealmFieldType.FLOAT);
    }

    public double getDouble(String fieldName) {
        return (Double) getNonNull(fieldName, RealmFieldType.DOUBLE);
    }

    public Date getDate(String fieldName) {
        Date value = (Date) get(fieldName, RealmFieldType.DATE);
        return value == null ? null : new Date(value.getTime());
    }

    public byte[] getBlob(String fieldName) {
        byte[] value = (byte[]) get(fieldName, RealmFieldType.BINARY);
        return value == null ? null : value.clone();
    }

    public DynamicRealmObject getObject(String fieldName) {
        realm.checkOpen();
        synchronized (realm.store) {
            RealmStore.Table table = realm.store.table(className);
            RealmStore.Field field = table.field(fieldName, RealmFieldType.OBJECT);
            Long target = (Long) row(table).get(fieldName);
            return target == null ? null : new DynamicRealmObject(realm, field.linkClass, target);
        }
    }

    /** A copy of the list as it is now (Realm's is live). */
    @SuppressWarnings("unchecked")
    public RealmList<DynamicRealmObject> getList(String fieldName) {
        realm.checkOpen();
        RealmList<DynamicRealmObject> list = new RealmList<>();
        synchronized (realm.store) {
            RealmStore.Table table = realm.store.table(className);
            RealmStore.Field field = table.field(fieldName, RealmFieldType.LIST);
            List<Long> targets = (List<Long>) row(table).get(fieldName);
            if (targets != null) {
                for (Long target : targets) {
                    list.add(new DynamicRealmObject(realm, field.linkClass, target));
                }
            }
        }
        return list;
    }

    public void setString(String fieldName, String value) {
        set(fieldName, RealmFieldType.STRING, value);
    }

    public void setInt(String fieldName, int value) {
        set(fieldName, RealmFieldType.INTEGER, (long) value);
    }

    public void setLong(String fieldName, long value) {
        set(fieldName, RealmFieldType.INTEGER, value);
    }

    public void setBoolean(String fieldName, boolean value) {
        set(fieldName, RealmFieldType.BOOLEAN, value);
    }

    public void setFloat(String fieldName, float value) {
        set(fieldName, RealmFieldType.FLOAT, value);
    }

    public void setDouble(String fieldName, double value) {
        set(fieldName, RealmFieldType.DOUBLE, value);
    }

    public void setDate(String fieldName, Date value) {
        set(fieldName, RealmFieldType.DATE, value == null ? null : new Date(value.getTime()));
    }

    public void setBlob(String fieldName, byte[] value) {
        set(fieldName, RealmFieldType.BINARY, value == null ? null : value.clone());
    }

    public void setObject(String fieldName, DynamicRealmObject value) {
        set(fieldName, RealmFieldType.OBJECT, value == null ? null : linkKey(fieldName, RealmFieldType.OBJECT, value));
    }

    /** Replaces the list's contents with the given objects. */
    public void setList(String fieldName, RealmList<DynamicRealmObject> list) {
        List<Long> targets = new ArrayList<>();
        for (DynamicRealmObject value : list) {
            targets.add(linkKey(fieldName, RealmFieldType.LIST, value));
        }
        set(fieldName, RealmFieldType.LIST, targets);
    }

    /** The key of value, which must be a live object of this Realm of the class the field links to. */
    private long linkKey(String fieldName, RealmFieldType type, DynamicRealmObject value) {
        if (value == null) {
            throw new IllegalArgumentException("Null objects cannot be added to a list.");
        }
        realm.checkOpen();
        synchronized (realm.store) {
            RealmStore.Field field = realm.store.table(className).field(fieldName, type);
            if (value.realm.store != realm.store) {
                throw new IllegalArgumentException("Cannot link to an object of another Realm.");
            }
            if (!value.className.equals(field.linkClass)) {
                throw new IllegalArgumentException(String.format(Locale.US, "Type of object is wrong: expected '%s' but was '%s'.", field.linkClass, value.className));
            }
            value.row(realm.store.table(value.className));
            return value.key;
        }
    }
}
