// Stand-in for Realm's Java API (io.realm), written for this project: it keeps each database in a
// plain JSON file under the app's files directory instead of Realm's native file format.
package io.realm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Conditions on one class, checked against each stored object by findAll. As in Realm, each
 * condition checks its field's type when added; conditions in a row are joined with AND, or()
 * starts an alternative (AND binds tighter than OR), and beginGroup/endGroup bracket conditions.
 * Comparisons never match a null value.
 */
public class RealmQuery<E> {
    private interface ValueTest {
        boolean test(Object value);
    }

    private interface RowTest {
        boolean test(Map<String, Object> row);
    }

    private final DynamicRealm realm;
    private final String className;
    /** Open groups, innermost first; a group is a list of OR'ed alternatives of AND'ed conditions. */
    private final ArrayDeque<List<List<RowTest>>> groups = new ArrayDeque<>();

    RealmQuery(DynamicRealm realm, String className) {
        this.realm = realm;
        this.className = className;
        groups.push(newGroup());
    }

    private static List<List<RowTest>> newGroup() {
        List<List<RowTest>> group = new ArrayList<>();
        group.add(new ArrayList<>());
        return group;
    }

    private RealmQuery<E> add(String fieldName, RealmFieldType type, ValueTest test) {
        realm.checkOpen();
        synchronized (realm.store) {
            realm.store.table(className).field(fieldName, type);
        }
        add(row -> test.test(row.get(fieldName)));
        return this;
    }

    private void add(RowTest test) {
        List<List<RowTest>> group = groups.peek();
        group.get(group.size() - 1).add(test);
    }

    /** Matches a row when every condition of one of the group's alternatives matches it. */
    private static RowTest matcher(List<List<RowTest>> group) {
        for (List<RowTest> alternative : group) {
            if (alternative.isEmpty() && group.size() > 1) {
                throw new UnsupportedOperationException("Missing condition on one side of or().");
            }
        }
        return row -> {
            for (List<RowTest> alternative : group) {
                boolean all = true;
                for (RowTest test : alternative) {
                    all = all && test.test(row);
                }
                if (all) {
                    return true;
                }
            }
            return false;
        };
    }

    /** Case.INSENSITIVE folds Latin-1 letters only, as Realm documents. */
    private static String fold(String value, Case casing) {
        if (casing == Case.SENSITIVE) {
            return value;
        }
        StringBuilder folded = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            folded.append(c <= 0xFF ? Character.toLowerCase(c) : c);
        }
        return folded.toString();
    }

    private static boolean sameString(Object stored, String value, Case casing) {
        return stored == null ? value == null : value != null && fold((String) stored, casing).equals(fold(value, casing));
    }

    private static Object normalize(Object value) {
        return value instanceof Byte || value instanceof Short || value instanceof Integer ? (Object) ((Number) value).longValue() : value;
    }

    private RealmQuery<E> equal(String fieldName, RealmFieldType type, Object value, boolean equal) {
        Object wanted = normalize(value);
        return add(fieldName, type, stored -> Objects.equals(stored, wanted) == equal);
    }

    @SuppressWarnings("unchecked")
    private RealmQuery<E> compare(String fieldName, RealmFieldType type, Comparable<?> low, Comparable<?> high) {
        return add(fieldName, type, stored -> stored != null
                && (low == null || ((Comparable<Object>) stored).compareTo(low) >= 0)
                && (high == null || ((Comparable<Object>) stored).compareTo(high) <= 0));
    }

    private RealmQuery<E> compare(String fieldName, RealmFieldType type, Comparable<?> value, int sign, boolean orEqual) {
        return add(fieldName, type, stored -> {
            if (stored == null) {
                return false;
            }
            @SuppressWarnings("unchecked")
            int c = ((Comparable<Object>) stored).compareTo(value);
            return c == 0 ? orEqual : Integer.signum(c) == sign;
        });
    }

    private RealmQuery<E> in(String fieldName, RealmFieldType type, Object[] values) {
        return add(fieldName, type, stored -> {
            for (Object value : values) {
                if (Objects.equals(stored, normalize(value))) {
                    return true;
                }
            }
            return false;
        });
    }

    public RealmQuery<E> equalTo(String fieldName, String value) { return equalTo(fieldName, value, Case.SENSITIVE); }
    public RealmQuery<E> equalTo(String fieldName, String value, Case casing) { return add(fieldName, RealmFieldType.STRING, stored -> sameString(stored, value, casing)); }
    public RealmQuery<E> equalTo(String fieldName, Integer value) { return equal(fieldName, RealmFieldType.INTEGER, value, true); }
    public RealmQuery<E> equalTo(String fieldName, Long value) { return equal(fieldName, RealmFieldType.INTEGER, value, true); }
    public RealmQuery<E> equalTo(String fieldName, Boolean value) { return equal(fieldName, RealmFieldType.BOOLEAN, value, true); }
    public RealmQuery<E> equalTo(String fieldName, Double value) { return equal(fieldName, RealmFieldType.DOUBLE, value, true); }
    public RealmQuery<E> equalTo(String fieldName, Float value) { return equal(fieldName, RealmFieldType.FLOAT, value, true); }
    public RealmQuery<E> equalTo(String fieldName, Date value) { return equal(fieldName, RealmFieldType.DATE, value, true); }

    public RealmQuery<E> notEqualTo(String fieldName, String value, Case casing) { return add(fieldName, RealmFieldType.STRING, stored -> !sameString(stored, value, casing)); }
    public RealmQuery<E> notEqualTo(String fieldName, Integer value) { return equal(fieldName, RealmFieldType.INTEGER, value, false); }
    public RealmQuery<E> notEqualTo(String fieldName, Long value) { return equal(fieldName, RealmFieldType.INTEGER, value, false); }
    public RealmQuery<E> notEqualTo(String fieldName, Boolean value) { return equal(fieldName, RealmFieldType.BOOLEAN, value, false); }
    public RealmQuery<E> notEqualTo(String fieldName, Double value) { return equal(fieldName, RealmFieldType.DOUBLE, value, false); }
    public RealmQuery<E> notEqualTo(String fieldName, Float value) { return equal(fieldName, RealmFieldType.FLOAT, value, false); }
    public RealmQuery<E> notEqualTo(String fieldName, Date value) { return equal(fieldName, RealmFieldType.DATE, value, false); }

    public RealmQuery<E> greaterThan(String fieldName, int value) { return compare(fieldName, RealmFieldType.INTEGER, (long) value, 1, false); }
    public RealmQuery<E> greaterThan(String fieldName, long value) { return compare(fieldName, RealmFieldType.INTEGER, value, 1, false); }
    public RealmQuery<E> greaterThan(String fieldName, double value) { return compare(fieldName, RealmFieldType.DOUBLE, value, 1, false); }
    public RealmQuery<E> greaterThan(String fieldName, float value) { return compare(fieldName, RealmFieldType.FLOAT, value, 1, false); }
    public RealmQuery<E> greaterThan(String fieldName, Date value) { return compare(fieldName, RealmFieldType.DATE, value, 1, false); }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, int value) { return compare(fieldName, RealmFieldType.INTEGER, (long) value, 1, true); }
    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, long value) { return compare(fieldName, RealmFieldType.INTEGER, value, 1, true); }
    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, double value) { return compare(fieldName, RealmFieldType.DOUBLE, value, 1, true); }
    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, float value) { return compare(fieldName, RealmFieldType.FLOAT, value, 1, true); }
    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, Date value) { return compare(fieldName, RealmFieldType.DATE, value, 1, true); }

    public RealmQuery<E> lessThan(String fieldName, int value) { return compare(fieldName, RealmFieldType.INTEGER, (long) value, -1, false); }
    public RealmQuery<E> lessThan(String fieldName, long value) { return compare(fieldName, RealmFieldType.INTEGER, value, -1, false); }
    public RealmQuery<E> lessThan(String fieldName, double value) { return compare(fieldName, RealmFieldType.DOUBLE, value, -1, false); }
    public RealmQuery<E> lessThan(String fieldName, float value) { return compare(fieldName, RealmFieldType.FLOAT, value, -1, false); }
    public RealmQuery<E> lessThan(String fieldName, Date value) { return compare(fieldName, RealmFieldType.DATE, value, -1, false); }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, int value) { return compare(fieldName, RealmFieldType.INTEGER, (long) value, -1, true); }
    public RealmQuery<E> lessThanOrEqualTo(String fieldName, long value) { return compare(fieldName, RealmFieldType.INTEGER, value, -1, true); }
    public RealmQuery<E> lessThanOrEqualTo(String fieldName, double value) { return compare(fieldName, RealmFieldType.DOUBLE, value, -1, true); }
    public RealmQuery<E> lessThanOrEqualTo(String fieldName, float value) { return compare(fieldName, RealmFieldType.FLOAT, value, -1, true); }
    public RealmQuery<E> lessThanOrEqualTo(String fieldName, Date value) { return compare(fieldName, RealmFieldType.DATE, value, -1, true); }

    /** Both bounds are included. */
    public RealmQuery<E> between(String fieldName, int from, int to) { return compare(fieldName, RealmFieldType.INTEGER, (long) from, (long) to); }
    public RealmQuery<E> between(String fieldName, long from, long to) { return compare(fieldName, RealmFieldType.INTEGER, from, to); }
    public RealmQuery<E> between(String fieldName, double from, double to) { return compare(fieldName, RealmFieldType.DOUBLE, from, to); }
    public RealmQuery<E> between(String fieldName, float from, float to) { return compare(fieldName, RealmFieldType.FLOAT, from, to); }
    public RealmQuery<E> between(String fieldName, Date from, Date to) { return compare(fieldName, RealmFieldType.DATE, from, to); }

    /** Matches any of the values; an empty array matches nothing. */
    public RealmQuery<E> in(String fieldName, String[] values) { return in(fieldName, values, Case.SENSITIVE); }
    public RealmQuery<E> in(String fieldName, String[] values, Case casing) {
        return add(fieldName, RealmFieldType.STRING, stored -> {
            for (String value : values) {
                if (sameString(stored, value, casing)) {
                    return true;
                }
            }
            return false;
        });
    }
    public RealmQuery<E> in(String fieldName, Byte[] values) { return in(fieldName, RealmFieldType.INTEGER, values); }
    public RealmQuery<E> in(String fieldName, Short[] values) { return in(fieldName, RealmFieldType.INTEGER, values); }
    public RealmQuery<E> in(String fieldName, Integer[] values) { return in(fieldName, RealmFieldType.INTEGER, values); }
    public RealmQuery<E> in(String fieldName, Long[] values) { return in(fieldName, RealmFieldType.INTEGER, values); }
    public RealmQuery<E> in(String fieldName, Boolean[] values) { return in(fieldName, RealmFieldType.BOOLEAN, values); }
    public RealmQuery<E> in(String fieldName, Double[] values) { return in(fieldName, RealmFieldType.DOUBLE, values); }
    public RealmQuery<E> in(String fieldName, Float[] values) { return in(fieldName, RealmFieldType.FLOAT, values); }
    public RealmQuery<E> in(String fieldName, Date[] values) { return in(fieldName, RealmFieldType.DATE, values); }

    /** Case-sensitive; * matches any run of characters, ? exactly one. */
    public RealmQuery<E> like(String fieldName, String value) {
        StringBuilder regex = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (c == '*' || c == '?') {
                regex.append(Pattern.quote(literal.toString())).append(c == '*' ? ".*" : ".");
                literal.setLength(0);
            } else {
                literal.append(c);
            }
        }
        Pattern pattern = Pattern.compile(regex.append(Pattern.quote(literal.toString())).toString(), Pattern.DOTALL);
        return add(fieldName, RealmFieldType.STRING, stored -> stored != null && pattern.matcher((String) stored).matches());
    }

    public RealmQuery<E> beginsWith(String fieldName, String value, Case casing) {
        return add(fieldName, RealmFieldType.STRING, stored -> stored != null && fold((String) stored, casing).startsWith(fold(value, casing)));
    }

    public RealmQuery<E> endsWith(String fieldName, String value, Case casing) {
        return add(fieldName, RealmFieldType.STRING, stored -> stored != null && fold((String) stored, casing).endsWith(fold(value, casing)));
    }

    public RealmQuery<E> contains(String fieldName, String value, Case casing) {
        return add(fieldName, RealmFieldType.STRING, stored -> stored != null && fold((String) stored, casing).contains(fold(value, casing)));
    }

    public RealmQuery<E> beginGroup() {
        groups.push(newGroup());
        return this;
    }

    public RealmQuery<E> endGroup() {
        if (groups.size() == 1) {
            throw new UnsupportedOperationException("endGroup() without beginGroup().");
        }
        add(matcher(groups.pop()));
        return this;
    }

    /** Conditions are joined with AND anyway; this adds nothing. */
    public RealmQuery<E> and() {
        return this;
    }

    public RealmQuery<E> or() {
        groups.peek().add(new ArrayList<>());
        return this;
    }

    @SuppressWarnings("unchecked")
    public RealmResults<E> findAll() {
        realm.checkOpen();
        if (groups.size() > 1) {
            throw new UnsupportedOperationException("beginGroup() without endGroup().");
        }
        RowTest test = matcher(groups.peek());
        List<E> found = new ArrayList<>();
        synchronized (realm.store) {
            for (Map.Entry<Long, Map<String, Object>> row : realm.store.table(className).rows.entrySet()) {
                if (test.test(row.getValue())) {
                    found.add((E) new DynamicRealmObject(realm, className, row.getKey()));
                }
            }
        }
        // The results are a list fixed when findAll runs, so later writes do not show up in it,
        // unlike Realm's RealmResults, which update as the data changes.
        return new RealmResults<>(realm, className, found);
    }

    /** The first object found, or null. */
    public E findFirst() {
        RealmResults<E> found = findAll();
        return found.isEmpty() ? null : found.get(0);
    }
}
