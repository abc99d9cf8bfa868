// Stand-in for Realm's Java API (io.realm), written for this project: it keeps each database in a
// plain JSON file under the app's files directory instead of Realm's native file format.
package io.realm;

import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * One class of a DynamicRealm. Changes need a write transaction. Fields added from boxed classes
 * are nullable, as in Realm. An index is recorded only; it does not change how queries run.
 */
public class RealmObjectSchema {
    private final DynamicRealm realm;
    private final String className;

    RealmObjectSchema(DynamicRealm realm, String className) {
        this.realm = realm;
        this.className = className;
    }

    /** The class's table; callers hold the store's lock. */
    private RealmStore.Table table() {
        realm.checkOpen();
        RealmStore.Table table = realm.store.tables.get(className);
        if (table == null) {
            throw new IllegalStateException("Class '" + className + "' is no longer in the schema.");
        }
        return table;
    }

    public String getClassName() {
        return className;
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType) {
        RealmFieldType type;
        if (fieldType == String.class) {
            type = RealmFieldType.STRING;
        } else if (fieldType == Integer.class || fieldType == Long.class || fieldType == Short.class || fieldType == Byte.class) {
            type = RealmFieldType.INTEGER;
        } else if (fieldType == Boolean.class) {
            type = RealmFieldType.BOOLEAN;
        } else if (fieldType == Float.class) {
            type = RealmFieldType.FLOAT;
        } else if (fieldType == Double.class) {
            type = RealmFieldType.DOUBLE;
        } else if (fieldType == Date.class) {
            type = RealmFieldType.DATE;
        } else if (fieldType == byte[].class) {
            type = RealmFieldType.BINARY;
        } else {
            // Primitive classes such as int.class or boolean.class reach this throw in this stub,
            // unlike Realm, which accepts them as required, non-nullable fields.
            throw new IllegalArgumentException("Realm doesn't support this field type: " + fieldName + "(" + fieldType + ")");
        }
        return add(fieldName, type, null);
    }

    public RealmObjectSchema addRealmObjectField(String fieldName, RealmObjectSchema objectSchema) {
        return add(fieldName, RealmFieldType.OBJECT, objectSchema.className);
    }

    public RealmObjectSchema addRealmListField(String fieldName, RealmObjectSchema objectSchema) {
        return add(fieldName, RealmFieldType.LIST, objectSchema.className);
    }

    private RealmObjectSchema add(String fieldName, RealmFieldType type, String linkClass) {
        if (fieldName == null || fieldName.isEmpty() || fieldName.contains(".") || fieldName.length() > 63) {
            throw new IllegalArgumentException("Field name must be 1 to 63 characters without '.': '" + fieldName + "'");
        }
        synchronized (realm.store) {
            realm.store.checkWrite();
            RealmStore.Table table = table();
            if (table.fields.containsKey(fieldName)) {
                throw new IllegalArgumentException("Field already exists in '" + className + "': " + fieldName);
            }
            if (linkClass != null) {
                realm.store.table(linkClass);
            }
            table.fields.put(fieldName, new RealmStore.Field(type, linkClass));
        }
        return this;
    }

    public boolean hasField(String fieldName) {
        synchronized (realm.store) {
            return table().fields.containsKey(fieldName);
        }
    }

    public Set<String> getFieldNames() {
        synchronized (realm.store) {
            return new LinkedHashSet<>(table().fields.keySet());
        }
    }

    public RealmFieldType getFieldType(String fieldName) {
        synchronized (realm.store) {
            return table().field(fieldName).type;
        }
    }

    public boolean hasPrimaryKey() {
        synchronized (realm.store) {
            return table().primaryKey != null;
        }
    }

    public String getPrimaryKey() {
        synchronized (realm.store) {
            if (table().primaryKey == null) {
                throw new IllegalStateException(className + " doesn't have a primary key.");
            }
            return table().primaryKey;
        }
    }

    /** A STRING or INTEGER field whose values are unique; it is indexed too, as in Realm. */
    public RealmObjectSchema addPrimaryKey(String fieldName) {
        synchronized (realm.store) {
            realm.store.checkWrite();
            RealmStore.Table table = table();
            RealmStore.Field field = table.field(fieldName);
            if (table.primaryKey != null) {
                throw new IllegalStateException("A primary key is already defined for " + className);
            }
            if (field.type != RealmFieldType.STRING && field.type != RealmFieldType.INTEGER) {
                throw new IllegalArgumentException("Field '" + fieldName + "' of type " + field.type + " cannot be a primary key.");
            }
            Set<Object> seen = new HashSet<>();
            for (Map<String, Object> row : table.rows.values()) {
                if (!seen.add(row.get(fieldName))) {
                    throw new IllegalArgumentException("Field '" + fieldName + "' holds duplicate values, so it cannot be a primary key.");
                }
            }
            table.primaryKey = fieldName;
            field.indexed = true;
        }
        return this;
    }

    public boolean hasIndex(String fieldName) {
        synchronized (realm.store) {
            return table().field(fieldName).indexed;
        }
    }

    /** STRING, INTEGER, BOOLEAN and DATE fields can be indexed. */
    public RealmObjectSchema addIndex(String fieldName) {
        synchronized (realm.store) {
            realm.store.checkWrite();
            RealmStore.Field field = table().field(fieldName);
            if (field.indexed) {
                throw new IllegalStateException("Field '" + fieldName + "' already has an index.");
            }
            if (field.type != RealmFieldType.STRING && field.type != RealmFieldType.INTEGER
                    && field.type != RealmFieldType.BOOLEAN && field.type != RealmFieldType.DATE) {
                throw new IllegalArgumentException("Field '" + fieldName + "' of type " + field.type + " cannot be indexed.");
            }
            field.indexed = true;
        }
        return this;
    }
}
