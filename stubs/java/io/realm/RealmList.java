// Stand-in for Realm's io.realm.RealmList (Realm is not served here): a plain list. The list in a
// stored object's field stores what is added to it and can be queried with where().
package io.realm;

import java.util.ArrayList;

public class RealmList<E extends RealmObject> extends ArrayList<E> {
    /** The store of the object owning this list; null for a list that is not stored. */
    RealmStore realmStore;

    public RealmList() {
    }

    @Override
    public boolean add(E object) {
        // Unlike Realm, a null item is added, and only add, not remove or clear, needs a
        // transaction.
        if (realmStore == null) {
            return super.add(object);
        }
        synchronized (realmStore) {
            realmStore.manage(object);
            realmStore.changes++;
            return super.add(object);
        }
    }

    public RealmQuery<E> where() {
        if (realmStore == null) {
            throw new UnsupportedOperationException("This method is only available for a stored list");
        }
        return new RealmQuery<>(realmStore, null, this);
    }
}
