// Stand-in for Realm's io.realm.RealmObject (Realm is not served here). Models are plain objects:
// a stored one is the very object the store holds, so its fields are read and written directly.
package io.realm;

import java.util.Collections;

/**
 * Realm refuses field writes outside a transaction or from another thread; here they always
 * succeed and are saved by the next commit.
 */
public abstract class RealmObject {
    /** The store holding this object; null while it is not stored. */
    RealmStore realmStore;
    /** Set once the object is deleted, or its store is closed. */
    boolean realmDeleted;

    public final void deleteFromRealm() {
        store().delete(Collections.singletonList(this));
    }

    /** False after the object was deleted; an object that was never stored is valid. */
    public final boolean isValid() {
        return !realmDeleted;
    }

    public final <E extends RealmObject> void addChangeListener(RealmChangeListener<E> listener) {
        store().listen(this, listener);
    }

    public final <E extends RealmObject> void removeChangeListener(RealmChangeListener<E> listener) {
        if (realmStore != null) {
            realmStore.unlisten(this, listener);
        }
    }

    public final void removeChangeListeners() {
        if (realmStore != null) {
            realmStore.unlisten(this, null);
        }
    }

    private RealmStore store() {
        if (realmStore == null) {
            throw new IllegalArgumentException("This object is not stored in a Realm");
        }
        return realmStore;
    }
}
