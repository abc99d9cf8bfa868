// Stand-in for Realm's Java API (io.realm), written for this project: it keeps each database in a
// plain JSON file under the app's files directory instead of Realm's native file format.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The objects a query found, in the order they were stored. Unlike Realm's live results this is
 * the list as it was when the query ran (deleteAllFromRealm empties it). Usable while the Realm
 * is open.
 */
public class RealmResults<E> extends AbstractList<E> {
    private final DynamicRealm realm;
    private final String className;
    private final List<E> objects;

    RealmResults(DynamicRealm realm, String className, List<E> objects) {
        this.realm = realm;
        this.className = className;
        this.objects = objects;
    }

    @Override
    public E get(int location) {
        realm.checkOpen();
        return objects.get(location);
    }

    @Override
    public int size() {
        realm.checkOpen();
        return objects.size();
    }

    /**
     * Returns the objects sorted by one field; the sort is stable and nulls come first in ascending
     * order. Strings compare by UTF-16 code unit.
     */
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        realm.checkOpen();
        List<E> sorted = new ArrayList<>(objects);
        synchronized (realm.store) {
            RealmStore.Table table = realm.store.table(className);
            RealmFieldType type = table.field(fieldName).type;
            if (type == RealmFieldType.BINARY || type == RealmFieldType.OBJECT || type == RealmFieldType.LIST) {
                throw new IllegalArgumentException("Field '" + fieldName + "' of type " + type + " cannot be used for sorting.");
            }
            int direction = sortOrder == Sort.DESCENDING ? -1 : 1;
            Collections.sort(sorted, (a, b) -> direction * compare(value(table, a, fieldName), value(table, b, fieldName)));
        }
        return new RealmResults<>(realm, className, sorted);
    }

    private Object value(RealmStore.Table table, E object, String fieldName) {
        Map<String, Object> row = table.rows.get(((DynamicRealmObject) object).key);
        return row == null ? null : row.get(fieldName);
    }

    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return ((Comparable<Object>) a).compareTo(b);
    }

    /** Deletes the objects from the Realm (needs a write transaction); true if any was deleted. */
    public boolean deleteAllFromRealm() {
        realm.checkOpen();
        List<Long> keys = new ArrayList<>();
        for (E object : objects) {
            keys.add(((DynamicRealmObject) object).key);
        }
        boolean deleted = realm.store.delete(className, keys);
        objects.clear();
        return deleted;
    }
}
