// Stand-in for Realm's Java API (io.realm), written for this project: it keeps each database in a
// plain JSON file under the app's files directory instead of Realm's native file format.
package io.realm;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The schema and rows of one database file, shared by its open DynamicRealm instances (one per
 * thread, counted like Realm's instance cache). The file is read when the first instance opens and
 * rewritten on each commit. A write transaction holds a lock, so writers on other threads wait;
 * reads are not isolated, so other threads see a transaction's changes before it commits.
 * Access to the data is synchronized on this object.
 */
final class RealmStore {
    static final class Field {
        final RealmFieldType type;
        /** The class an OBJECT or LIST field links to. */
        final String linkClass;
        boolean indexed;

        Field(RealmFieldType type, String linkClass) {
            this.type = type;
            this.linkClass = linkClass;
        }
    }

    /**
     * One class: its fields and its rows by key. A row maps field names to values: String, Long
     * (INTEGER), Boolean, Float, Double, Date, byte[], Long key of the linked row (OBJECT) or a
     * List of keys (LIST). A missing value is null, or an empty list.
     */
    static final class Table {
        final String name;
        String primaryKey;
        final LinkedHashMap<String, Field> fields = new LinkedHashMap<>();
        final LinkedHashMap<Long, Map<String, Object>> rows = new LinkedHashMap<>();

        Table(String name) {
            this.name = name;
        }

        Field field(String fieldName) {
            Field field = fields.get(fieldName);
            if (field == null) {
                throw new IllegalArgumentException(String.format(Locale.US, "Field name '%s' does not exist on schema for '%s'", fieldName, name));
            }
            return field;
        }

        Field field(String fieldName, RealmFieldType type) {
            Field field = field(fieldName);
            if (field.type != type) {
                throw new IllegalArgumentException(String.format(Locale.US, "Field '%s': type mismatch. Was %s, expected %s.", fieldName, field.type, type));
            }
            return field;
        }
    }

    private static final Map<String, RealmStore> OPEN = new HashMap<>();

    private final File file;
    private final Map<Thread, DynamicRealm> instances = new HashMap<>();
    private final ReentrantLock writeLock = new ReentrantLock();
    /** The data as it was when the current write transaction began. */
    private JSONObject snapshot;
    final LinkedHashMap<String, Table> tables = new LinkedHashMap<>();
    private long nextKey = 1;

    private RealmStore(File file) {
        this.file = file;
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                load(new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8)));
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("Cannot read " + file.getPath(), e);
            }
        }
    }

    /** Returns this thread's instance for the file, opening the file if no instance is open. */
    static DynamicRealm instance(File file) {
        synchronized (OPEN) {
            RealmStore store = OPEN.get(file.getAbsolutePath());
            if (store == null) {
                store = new RealmStore(file);
                OPEN.put(file.getAbsolutePath(), store);
            }
            DynamicRealm realm = store.instances.get(Thread.currentThread());
            if (realm == null) {
                realm = new DynamicRealm(store);
                store.instances.put(Thread.currentThread(), realm);
            }
            realm.references++;
            return realm;
        }
    }

    /** Closes the instance on its last close; an open write transaction of this thread is cancelled. */
    static void release(DynamicRealm realm) {
        synchronized (OPEN) {
            if (realm.closed || --realm.references > 0) {
                return;
            }
            realm.closed = true;
            RealmStore store = realm.store;
            store.instances.values().remove(realm);
            if (store.writeLock.isHeldByCurrentThread()) {
                store.cancel();
            }
            if (store.instances.isEmpty()) {
                OPEN.remove(store.file.getAbsolutePath());
            }
        }
    }

    void begin() {
        if (writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("The Realm is already in a write transaction in " + file.getPath());
        }
        writeLock.lock();
        synchronized (this) {
            snapshot = toJson();
        }
    }

    /** Writes the file. If that fails the transaction stays open, so cancel can still roll it back. */
    synchronized void commit() {
        if (!writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Can't commit a non-existing write transaction");
        }
        File temp = new File(file.getPath() + ".tmp");
        try {
            try (OutputStream out = new FileOutputStream(temp)) {
                out.write(toJson().toString().getBytes(StandardCharsets.UTF_8));
            }
            if (!temp.renameTo(file)) {
                throw new IOException("Cannot rename " + temp.getPath());
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file.getPath(), e);
        }
        snapshot = null;
        writeLock.unlock();
    }

    synchronized void cancel() {
        if (!writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Can't cancel a non-existing write transaction");
        }
        try {
            load(snapshot);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        snapshot = null;
        writeLock.unlock();
    }

    void checkWrite() {
        if (!writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    synchronized Table table(String className) {
        Table table = tables.get(className);
        if (table == null) {
            throw new IllegalArgumentException("Class '" + className + "' doesn't exist in this Realm.");
        }
        return table;
    }

    synchronized long newRow(Table table) {
        checkWrite();
        long key = nextKey++;
        table.rows.put(key, new HashMap<>());
        return key;
    }

    /** Deletes rows of a class and, as Realm does, clears the links that point at them. */
    synchronized boolean delete(String className, Collection<Long> keys) {
        checkWrite();
        Table table = table(className);
        Set<Long> gone = new HashSet<>(keys);
        gone.retainAll(table.rows.keySet());
        table.rows.keySet().removeAll(gone);
        for (Table other : tables.values()) {
            for (Map.Entry<String, Field> field : other.fields.entrySet()) {
                if (className.equals(field.getValue().linkClass)) {
                    for (Map<String, Object> row : other.rows.values()) {
                        Object value = row.get(field.getKey());
                        if (value instanceof List) {
                            ((List<?>) value).removeAll(gone);
                        } else if (gone.contains(value)) {
                            row.remove(field.getKey());
                        }
                    }
                }
            }
        }
        return !gone.isEmpty();
    }

    // The file: {"nextKey": n, "classes": [{"name", "primaryKey", "fields": [{"name", "type",
    // "link", "indexed"}], "rows": [{"key", "values": {field: value}}]}]}.
    private JSONObject toJson() {
        try {
            JSONArray classes = new JSONArray();
            for (Table table : tables.values()) {
                JSONArray fields = new JSONArray();
                for (Map.Entry<String, Field> field : table.fields.entrySet()) {
                    fields.put(new JSONObject().put("name", field.getKey()).put("type", field.getValue().type.name())
                            .put("link", field.getValue().linkClass).put("indexed", field.getValue().indexed));
                }
                JSONArray rows = new JSONArray();
                for (Map.Entry<Long, Map<String, Object>> row : table.rows.entrySet()) {
                    JSONObject values = new JSONObject();
                    for (Map.Entry<String, Object> value : row.getValue().entrySet()) {
                        if (value.getValue() != null) {
                            values.put(value.getKey(), encode(table.fields.get(value.getKey()).type, value.getValue()));
                        }
                    }
                    rows.put(new JSONObject().put("key", row.getKey()).put("values", values));
                }
                classes.put(new JSONObject().put("name", table.name).put("primaryKey", table.primaryKey)
                        .put("fields", fields).put("rows", rows));
            }
            return new JSONObject().put("nextKey", nextKey).put("classes", classes);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void load(JSONObject root) throws JSONException {
        tables.clear();
        nextKey = root.getLong("nextKey");
        JSONArray classes = root.getJSONArray("classes");
        for (int c = 0; c < classes.length(); c++) {
            JSONObject json = classes.getJSONObject(c);
            Table table = new Table(json.getString("name"));
            table.primaryKey = json.optString("primaryKey", null);
            JSONArray fields = json.getJSONArray("fields");
            for (int f = 0; f < fields.length(); f++) {
                JSONObject field = fields.getJSONObject(f);
                Field loaded = new Field(RealmFieldType.valueOf(field.getString("type")), field.optString("link", null));
                loaded.indexed = field.getBoolean("indexed");
                table.fields.put(field.getString("name"), loaded);
            }
            JSONArray rows = json.getJSONArray("rows");
            for (int r = 0; r < rows.length(); r++) {
                JSONObject values = rows.getJSONObject(r).getJSONObject("values");
                Map<String, Object> row = new HashMap<>();
                for (Map.Entry<String, Field> field : table.fields.entrySet()) {
                    if (values.has(field.getKey())) {
                        row.put(field.getKey(), decode(field.getValue().type, values, field.getKey()));
                    }
                }
                table.rows.put(rows.getJSONObject(r).getLong("key"), row);
            }
            tables.put(table.name, table);
        }
    }

    private static Object encode(RealmFieldType type, Object value) {
        switch (type) {
            case FLOAT:
            case DOUBLE:
                // As text, which keeps NaN and the infinities that JSON numbers cannot hold.
                return value.toString();
            case DATE:
                return ((Date) value).getTime();
            case BINARY:
                return Base64.encodeToString((byte[]) value, Base64.NO_WRAP);
            case LIST:
                return new JSONArray((List<?>) value);
            default:
                return value;
        }
    }

    private static Object decode(RealmFieldType type, JSONObject values, String name) throws JSONException {
        switch (type) {
            case INTEGER:
            case OBJECT:
                return values.getLong(name);
            case BOOLEAN:
                return values.getBoolean(name);
            case FLOAT:
                return Float.valueOf(values.getString(name));
            case DOUBLE:
                return Double.valueOf(values.getString(name));
            case DATE:
                return new Date(values.getLong(name));
            case BINARY:
                return Base64.decode(values.getString(name), Base64.NO_WRAP);
            case LIST:
                JSONArray array = values.getJSONArray(name);
                List<Long> keys = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    keys.add(array.getLong(i));
                }
                return keys;
            default:
                return values.getString(name);
        }
    }
}
