// Stand-in for Realm's io.realm.Realm (Realm is not served here). Each thread shares one
// counted instance per configuration, as Realm does; the data itself lives in a RealmStore that
// every thread shares. Listeners added on a thread end when that thread's instance is closed.
package io.realm;

public class Realm {
    private static RealmConfiguration defaultConfiguration;
    private static final ThreadLocal<Realm> INSTANCE = new ThreadLocal<>();

    final RealmStore store;
    private int references;

    public interface Transaction {
        void execute(Realm realm);
    }

    private Realm(RealmStore store) {
        this.store = store;
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfiguration = configuration;
    }

    /** Opens the default configuration; the first open reads its file and migrates it. */
    public static Realm getDefaultInstance() {
        RealmConfiguration configuration = defaultConfiguration;
        if (configuration == null) {
            throw new IllegalStateException("Call Realm.setDefaultConfiguration() first");
        }
        Realm realm = INSTANCE.get();
        if (realm == null || !realm.store.file.equals(configuration.file)) {
            realm = new Realm(RealmStore.attach(configuration));
            INSTANCE.set(realm);
        }
        realm.references++;
        return realm;
    }

    /** This thread's open instance, or null. */
    static Realm current() {
        return INSTANCE.get();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(store, clazz, null);
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        checkOpen();
        return store.create(clazz);
    }

    /** Stores the object and what it links to; an object already stored comes back as it is. */
    public <E extends RealmObject> E copyToRealm(E object) {
        // Realm stores a copy and leaves the argument unmanaged; here the argument itself becomes
        // the stored object.
        checkOpen();
        synchronized (store) {
            return store.manage(object);
        }
    }

    /** Like copyToRealm, but a stored object with the same primary key is updated in place. */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        checkOpen();
        return store.copyOrUpdate(object);
    }

    /** Runs the transaction holding the store's lock, then commits: saves and notifies. */
    public void executeTransaction(Transaction transaction) {
        checkOpen();
        synchronized (store) {
            store.begin();
            try {
                transaction.execute(this);
                store.commit();
            } finally {
                // If the transaction throws, Realm cancels it and undoes its writes; here they
                // stay in memory, unsaved until the next commit.
                store.writer = null;
            }
        }
    }

    /** Runs at once on the calling thread. */
    public void executeTransactionAsync(Transaction transaction) {
        // Realm runs it on a background thread and returns a RealmAsyncTask at once.
        executeTransaction(transaction);
    }

    public void close() {
        if (references == 0) {
            return;
        }
        if (--references == 0) {
            if (INSTANCE.get() == this) {
                INSTANCE.remove();
            }
            RealmStore.detach(store, this);
        }
    }

    private void checkOpen() {
        if (references == 0) {
            throw new IllegalStateException("This Realm instance has already been closed");
        }
    }
}
