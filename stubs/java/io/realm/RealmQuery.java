// Stand-in for Realm's io.realm.RealmQuery (Realm is not served here). Conditions name model
// fields, read by reflection; or() starts a new group of conditions that all must hold.
package io.realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class RealmQuery<E extends RealmObject> {
    final RealmStore store;
    private final Class<E> type;
    final List<E> source;
    private final List<List<Condition>> groups = new ArrayList<>();

    /** Queries every stored object of type, or, when source is not null, the objects in it. */
    RealmQuery(RealmStore store, Class<E> type, List<E> source) {
        this.store = store;
        this.type = type;
        this.source = source;
        groups.add(new ArrayList<Condition>());
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return add(new Condition(fieldName, value, false));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return add(new Condition(fieldName, value, false));
    }

    public RealmQuery<E> contains(String fieldName, String value, Case casing) {
        return add(new Condition(fieldName, value.toLowerCase(Locale.ROOT), true));
    }

    public RealmQuery<E> or() {
        groups.add(new ArrayList<Condition>());
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this, null, null);
    }

    public RealmResults<E> findAllSorted(String fieldName, Sort sortOrder) {
        return new RealmResults<>(this, fieldName, sortOrder);
    }

    public E findFirst() {
        List<E> rows = run(null, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private RealmQuery<E> add(Condition condition) {
        groups.get(groups.size() - 1).add(condition);
        return this;
    }

    /** The objects matching now, sorted by sortField when it is not null (nulls first). */
    List<E> run(final String sortField, final Sort sortOrder) {
        synchronized (store) {
            List<E> rows = new ArrayList<>();
            for (Object object : source != null ? source : store.table(type)) {
                if (matches(object)) {
                    @SuppressWarnings("unchecked") E row = (E) object;
                    rows.add(row);
                }
            }
            if (sortField != null) {
                Collections.sort(rows, new Comparator<E>() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public int compare(E a, E b) {
                        Comparable<Object> x = (Comparable<Object>) RealmStore.read(a, sortField);
                        Object y = RealmStore.read(b, sortField);
                        int order = x == null ? (y == null ? 0 : -1) : (y == null ? 1 : x.compareTo(y));
                        return sortOrder == Sort.DESCENDING ? -order : order;
                    }
                });
            }
            return rows;
        }
    }

    private boolean matches(Object object) {
        for (List<Condition> group : groups) {
            boolean all = true;
            for (int i = 0; all && i < group.size(); i++) {
                all = group.get(i).matches(object);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    private static class Condition {
        final String field;
        final Object value;
        final boolean contains;

        Condition(String field, Object value, boolean contains) {
            this.field = field;
            this.value = value;
            this.contains = contains;
        }

        boolean matches(Object object) {
            Object actual = RealmStore.read(object, field);
            if (contains) {
                return actual != null && actual.toString().toLowerCase(Locale.ROOT).contains((String) value);
            }
            // Realm throws when the value's type does not fit the field, such as a String for an
            // int field; here such a condition just never matches.
            return RealmStore.equal(actual, value);
        }
    }
}
