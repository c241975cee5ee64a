// Stand-in for Realm's io.realm.RealmResults (Realm is not served here). Live: the query runs
// again when the stored data changed since it last ran, keeping its sort order.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    final RealmQuery<E> query;
    private final String sortField;
    private final Sort sortOrder;
    private List<E> rows;
    private long seen;

    RealmResults(RealmQuery<E> query, String sortField, Sort sortOrder) {
        this.query = query;
        this.sortField = sortField;
        this.sortOrder = sortOrder;
    }

    /** The current rows; the query runs again after any change to the store. */
    List<E> rows() {
        synchronized (query.store) {
            // Unlike Realm, these rows stay readable after close, and they show another thread's
            // commit on the next read rather than when this thread's instance refreshes.
            if (rows == null || seen != query.store.changes) {
                rows = query.run(sortField, sortOrder);
                seen = query.store.changes;
            }
            return rows;
        }
    }

    @Override
    public E get(int location) {
        return rows().get(location);
    }

    @Override
    public int size() {
        return rows().size();
    }

    public E first() {
        List<E> current = rows();
        if (current.isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return current.get(0);
    }

    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        return new RealmResults<>(query, fieldName, sortOrder);
    }

    public boolean deleteAllFromRealm() {
        List<E> current = new ArrayList<>(rows());
        query.store.delete(current);
        return !current.isEmpty();
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        query.store.listen(this, listener);
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        query.store.unlisten(this, listener);
    }

    public void removeChangeListeners() {
        query.store.unlisten(this, null);
    }
}
