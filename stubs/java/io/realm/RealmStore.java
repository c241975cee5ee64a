// Part of the stand-in for Realm (io.realm; Realm is not served here): the shared data behind
// every Realm instance of one file. The stored objects are the model objects themselves, kept per
// class in insertion order and read and written by field name through reflection. Each commit
// writes them all to the configuration's file (field values by name, links as class and index)
// with the schema version and the schema (simple class name -> field names); the first open reads
// that file back and runs the configured migration when its version is below the configured one.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.PrimaryKey;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class RealmStore {
    private static final Map<File, RealmStore> OPEN = new HashMap<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new HashMap<>();

    final File file;
    private final long version;
    private final Map<String, Set<String>> schema = new LinkedHashMap<>();
    private final Map<Class<?>, List<RealmObject>> tables = new LinkedHashMap<>();
    private final List<Watch> watches = new ArrayList<>();
    private int instances;
    /** Raised by every change, so live results know when to run their query again. */
    long changes;
    /** The thread inside a write transaction, or null. */
    Thread writer;

    /** A link to a stored object in the file: its class name and its index in that class. */
    private static final class Link implements Serializable {
        private static final long serialVersionUID = 1L;
        final String type;
        final int index;

        Link(String type, int index) {
            this.type = type;
            this.index = index;
        }
    }

    /** A change listener with the looper it runs on and what it last saw. */
    private static final class Watch {
        final Realm realm;
        final Handler handler;
        final Object target;
        final RealmChangeListener<Object> listener;
        Object seen;

        Watch(Realm realm, Handler handler, Object target, RealmChangeListener<Object> listener) {
            this.realm = realm;
            this.handler = handler;
            this.target = target;
            this.listener = listener;
        }
    }

    /** Counts a new instance; the first one for a file reads the file and migrates it. */
    static synchronized RealmStore attach(RealmConfiguration configuration) {
        RealmStore store = OPEN.get(configuration.file);
        if (store == null) {
            store = new RealmStore(configuration);
            OPEN.put(configuration.file, store);
        }
        store.instances++;
        return store;
    }

    /** Ends the instance's listeners; once no instance is open the objects become invalid. */
    static void detach(RealmStore store, Realm realm) {
        boolean last;
        synchronized (RealmStore.class) {
            last = --store.instances == 0;
            if (last) {
                OPEN.remove(store.file);
            }
        }
        synchronized (store) {
            for (Iterator<Watch> it = store.watches.iterator(); it.hasNext(); ) {
                if (it.next().realm == realm || last) {
                    it.remove();
                }
            }
            // Realm invalidates a thread's objects when that thread's instance closes; here they
            // stay valid until every thread's instance is closed.
            if (last) {
                for (List<RealmObject> table : store.tables.values()) {
                    for (RealmObject object : table) {
                        object.realmDeleted = true;
                    }
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private RealmStore(RealmConfiguration configuration) {
        file = configuration.file;
        version = configuration.schemaVersion;
        if (!file.exists()) {
            return;
        }
        long stored;
        Map<String, List<Map<String, Object>>> data;
        try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            stored = in.readLong();
            schema.putAll((Map<String, Set<String>>) in.readObject());
            data = (Map<String, List<Map<String, Object>>>) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
        if (stored > version) {
            throw new IllegalArgumentException("Provided schema version " + version
                    + " is less than last set version " + stored);
        }
        if (stored < version) {
            if (configuration.migration == null) {
                throw new IllegalStateException("Migration is required: stored schema version " + stored
                        + ", configured " + version);
            }
            configuration.migration.migrate(new DynamicRealm(new RealmSchema(schema)), stored, version);
        }
        load(data);
        if (stored < version) {
            save();
        }
    }

    /** Makes the objects of the file's rows; a field no longer in its class is skipped. */
    @SuppressWarnings("unchecked")
    private void load(Map<String, List<Map<String, Object>>> data) {
        // Realm would demand a migration when the model's fields no longer fit the file's; here a
        // changed model loads anyway, with dropped fields lost and new ones at their defaults.
        Map<String, List<RealmObject>> made = new HashMap<>();
        for (String name : data.keySet()) {
            try {
                Class<?> type = Class.forName(name, true, RealmStore.class.getClassLoader());
                List<RealmObject> objects = table(type);
                for (int i = 0; i < data.get(name).size(); i++) {
                    objects.add((RealmObject) instantiate(type));
                }
                made.put(name, objects);
            } catch (ClassNotFoundException e) {
                // A class the app no longer has: its rows are dropped.
            }
        }
        for (Map.Entry<String, List<RealmObject>> entry : made.entrySet()) {
            List<Map<String, Object>> rows = data.get(entry.getKey());
            for (int i = 0; i < rows.size(); i++) {
                RealmObject object = entry.getValue().get(i);
                Map<String, Object> row = rows.get(i);
                object.realmStore = this;
                for (Field field : fields(object.getClass())) {
                    if (row.containsKey(field.getName())) {
                        Object value = row.get(field.getName());
                        if (value instanceof Link) {
                            value = resolve((Link) value, made);
                        } else if (value instanceof List) {
                            RealmList<RealmObject> list = new RealmList<>();
                            for (Object link : (List<Object>) value) {
                                RealmObject item = resolve((Link) link, made);
                                if (item != null) {
                                    list.add(item);
                                }
                            }
                            value = list;
                        }
                        try {
                            field.set(object, value);
                        } catch (IllegalArgumentException | IllegalAccessException e) {
                            // The field's type changed: it keeps its default.
                        }
                    }
                    if (RealmList.class.isAssignableFrom(field.getType())) {
                        RealmList<RealmObject> list = (RealmList<RealmObject>) read(object, field);
                        if (list == null) {
                            list = new RealmList<>();
                            write(object, field, list);
                        }
                        list.realmStore = this;
                    }
                }
            }
        }
    }

    private static RealmObject resolve(Link link, Map<String, List<RealmObject>> made) {
        List<RealmObject> objects = made.get(link.type);
        return objects == null || link.index >= objects.size() ? null : objects.get(link.index);
    }

    /** Writes every stored object, the version and the schema to the file. */
    private void save() {
        Map<RealmObject, Link> links = new IdentityHashMap<>();
        for (Map.Entry<Class<?>, List<RealmObject>> entry : tables.entrySet()) {
            for (int i = 0; i < entry.getValue().size(); i++) {
                links.put(entry.getValue().get(i), new Link(entry.getKey().getName(), i));
            }
        }
        LinkedHashMap<String, ArrayList<HashMap<String, Object>>> data = new LinkedHashMap<>();
        for (Map.Entry<Class<?>, List<RealmObject>> entry : tables.entrySet()) {
            ArrayList<HashMap<String, Object>> rows = new ArrayList<>();
            for (RealmObject object : entry.getValue()) {
                HashMap<String, Object> row = new HashMap<>();
                for (Field field : fields(object.getClass())) {
                    Object value = read(object, field);
                    if (value instanceof RealmObject) {
                        value = links.get(value);
                    } else if (value instanceof List) {
                        ArrayList<Link> items = new ArrayList<>();
                        for (Object item : (List<?>) value) {
                            if (links.containsKey(item)) {
                                items.add(links.get(item));
                            }
                        }
                        value = items;
                    }
                    row.put(field.getName(), value);
                }
                rows.add(row);
            }
            data.put(entry.getKey().getName(), rows);
        }
        File temporary = new File(file.getPath() + ".tmp");
        file.getParentFile().mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(temporary)))) {
            out.writeLong(version);
            out.writeObject(new LinkedHashMap<>(schema));
            out.writeObject(data);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
        if (!temporary.renameTo(file)) {
            throw new IllegalStateException("Cannot write " + file);
        }
    }

    /** The stored objects of a class; the class joins the schema with its fields. */
    List<RealmObject> table(Class<?> type) {
        List<RealmObject> table = tables.get(type);
        if (table == null) {
            table = new ArrayList<>();
            tables.put(type, table);
            Set<String> names = schema.get(type.getSimpleName());
            if (names == null) {
                names = new LinkedHashSet<>();
                schema.put(type.getSimpleName(), names);
            }
            for (Field field : fields(type)) {
                names.add(field.getName());
            }
        }
        return table;
    }

    void begin() {
        if (writer != null) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        writer = Thread.currentThread();
    }

    private void checkWrite() {
        if (writer != Thread.currentThread()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    synchronized <E extends RealmObject> E create(Class<E> type) {
        checkWrite();
        return manage(instantiate(type));
    }

    /** Stores the object and the objects it links to, unless it is stored already. */
    synchronized <E extends RealmObject> E manage(E object) {
        checkWrite();
        // Realm refuses a second object whose primary key is already stored; no key is checked
        // here, so copyToRealm can store a duplicate.
        if (object == null || object.realmStore == this && !object.realmDeleted) {
            return object;
        }
        object.realmStore = this;
        object.realmDeleted = false;
        table(object.getClass()).add(object);
        changes++;
        adoptLinks(object);
        return object;
    }

    /** Stores what the object links to; its null lists become empty stored lists. */
    @SuppressWarnings("unchecked")
    private void adoptLinks(RealmObject object) {
        for (Field field : fields(object.getClass())) {
            Object value = read(object, field);
            if (value instanceof RealmObject && !((RealmObject) value).realmDeleted) {
                manage((RealmObject) value);
            } else if (RealmList.class.isAssignableFrom(field.getType())) {
                RealmList<RealmObject> list = (RealmList<RealmObject>) value;
                if (list == null) {
                    list = new RealmList<>();
                    write(object, field, list);
                }
                list.realmStore = this;
                for (RealmObject item : new ArrayList<>(list)) {
                    if (!item.realmDeleted) {
                        manage(item);
                    }
                }
            }
        }
    }

    /** Updates the stored object with the same primary key in place, or stores this one. */
    @SuppressWarnings("unchecked")
    synchronized <E extends RealmObject> E copyOrUpdate(E object) {
        checkWrite();
        Field key = null;
        for (Field field : fields(object.getClass())) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                key = field;
            }
        }
        // Realm throws IllegalArgumentException for a class without @PrimaryKey; here such an
        // object is just stored, as by copyToRealm.
        if (key == null || object.realmStore == this && !object.realmDeleted) {
            return manage(object);
        }
        Object id = read(object, key);
        for (RealmObject stored : table(object.getClass())) {
            if (!equal(read(stored, key), id)) {
                continue;
            }
            for (Field field : fields(object.getClass())) {
                Object value = read(object, field);
                if (RealmList.class.isAssignableFrom(field.getType())) {
                    RealmList<RealmObject> list = (RealmList<RealmObject>) read(stored, field);
                    if (list == null) {
                        list = new RealmList<>();
                        write(stored, field, list);
                    }
                    List<RealmObject> items = value == null ? Collections.<RealmObject>emptyList()
                            : new ArrayList<>((List<RealmObject>) value);
                    list.clear();
                    list.realmStore = this;
                    for (RealmObject item : items) {
                        list.add(item);
                    }
                } else {
                    write(stored, field, value);
                }
            }
            adoptLinks(stored);
            changes++;
            return (E) stored;
        }
        return manage(object);
    }

    /** Removes the objects, and takes them out of every link and list that holds them. */
    synchronized void delete(Collection<? extends RealmObject> objects) {
        checkWrite();
        Set<Object> gone = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
        for (RealmObject object : objects) {
            if (object.realmStore == this && !object.realmDeleted) {
                object.realmDeleted = true;
                gone.add(object);
            }
        }
        if (gone.isEmpty()) {
            return;
        }
        for (List<RealmObject> table : tables.values()) {
            for (Iterator<RealmObject> it = table.iterator(); it.hasNext(); ) {
                RealmObject object = it.next();
                if (gone.contains(object)) {
                    it.remove();
                    continue;
                }
                for (Field field : fields(object.getClass())) {
                    Object value = read(object, field);
                    if (value instanceof RealmObject && gone.contains(value)) {
                        write(object, field, null);
                    } else if (value instanceof RealmList) {
                        for (Iterator<?> items = ((RealmList<?>) value).iterator(); items.hasNext(); ) {
                            if (gone.contains(items.next())) {
                                items.remove();
                            }
                        }
                    }
                }
            }
        }
        changes++;
    }

    /** Ends a transaction: stores newly linked objects, saves, and posts the listeners whose data changed. */
    void commit() {
        for (List<RealmObject> table : new ArrayList<>(tables.values())) {
            for (RealmObject object : new ArrayList<>(table)) {
                adoptLinks(object);
            }
        }
        changes++;
        save();
        for (Iterator<Watch> it = watches.iterator(); it.hasNext(); ) {
            final Watch watch = it.next();
            if (watch.target instanceof RealmObject && ((RealmObject) watch.target).realmDeleted) {
                it.remove();
                continue;
            }
            Object now = fingerprint(watch.target);
            if (!now.equals(watch.seen)) {
                watch.seen = now;
                watch.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (RealmStore.this) {
                            if (!watches.contains(watch) || watch.target instanceof RealmObject
                                    && ((RealmObject) watch.target).realmDeleted) {
                                return;
                            }
                        }
                        watch.listener.onChange(watch.target);
                    }
                });
            }
        }
    }

    @SuppressWarnings("unchecked")
    synchronized void listen(Object target, RealmChangeListener<?> listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener should not be null");
        }
        Looper looper = Looper.myLooper();
        if (looper == null) {
            throw new IllegalStateException("Realm cannot be automatically updated on a thread without a looper.");
        }
        Watch watch = new Watch(Realm.current(), new Handler(looper), target, (RealmChangeListener<Object>) listener);
        watch.seen = fingerprint(target);
        watches.add(watch);
    }

    /** Removes the target's listener, or all of its listeners when listener is null. */
    synchronized void unlisten(Object target, RealmChangeListener<?> listener) {
        // A null listener passed to removeChangeListener lands here too and removes all of the
        // target's listeners, where Realm throws IllegalArgumentException.
        for (Iterator<Watch> it = watches.iterator(); it.hasNext(); ) {
            Watch watch = it.next();
            if (watch.target == target && (listener == null || watch.listener == listener)) {
                it.remove();
            }
        }
    }

    /** What a listener's target shows now: each object's fields and those of the objects it links to. */
    private Object fingerprint(Object target) {
        if (!(target instanceof RealmResults)) {
            return print((RealmObject) target, 1);
        }
        List<Object> rows = new ArrayList<>();
        RealmResults<?> results = (RealmResults<?>) target;
        for (Object row : results.rows()) {
            rows.add(print((RealmObject) row, 1));
        }
        // A query on a stored list also shows the object holding the list, as Realm dates such a
        // view by its owner's table: a change to the owner reaches the listener too.
        if (results.query.source != null) {
            for (List<RealmObject> table : tables.values()) {
                for (RealmObject object : table) {
                    for (Field field : fields(object.getClass())) {
                        if (read(object, field) == results.query.source) {
                            rows.add(print(object, 0));
                        }
                    }
                }
            }
        }
        return rows;
    }

    private List<Object> print(RealmObject object, int depth) {
        List<Object> out = new ArrayList<>();
        out.add(object);
        for (Field field : fields(object.getClass())) {
            Object value = read(object, field);
            if (value instanceof byte[]) {
                value = ByteBuffer.wrap(((byte[]) value).clone());
            } else if (value instanceof RealmObject && depth > 0) {
                value = print((RealmObject) value, depth - 1);
            } else if (value instanceof List) {
                List<Object> items = new ArrayList<>();
                for (Object item : (List<?>) value) {
                    items.add(depth > 0 ? print((RealmObject) item, depth - 1) : item);
                }
                value = items;
            }
            out.add(value);
        }
        return out;
    }

    /** The stored fields of a model class: its own and its superclasses' up to RealmObject. */
    static List<Field> fields(Class<?> type) {
        synchronized (FIELDS) {
            List<Field> fields = FIELDS.get(type);
            if (fields == null) {
                fields = new ArrayList<>();
                for (Class<?> c = type; c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                    for (Field field : c.getDeclaredFields()) {
                        // A field marked @Ignore, which Realm leaves out, is read, stored and
                        // compared here like any other.
                        if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0 && !field.isSynthetic()) {
                            field.setAccessible(true);
                            fields.add(field);
                        }
                    }
                }
                FIELDS.put(type, fields);
            }
            return fields;
        }
    }

    static Object read(Object object, String fieldName) {
        for (Field field : fields(object.getClass())) {
            if (field.getName().equals(fieldName)) {
                return read(object, field);
            }
        }
        // Realm also takes a dotted path through link fields; here the name must be one of the
        // object's own fields, or this throws.
        throw new IllegalArgumentException("Invalid field name: '" + fieldName + "' in "
                + object.getClass().getSimpleName());
    }

    private static Object read(Object object, Field field) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(Object object, Field field, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <E> E instantiate(Class<E> type) {
        try {
            Constructor<E> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + type.getName(), e);
        }
    }

    /** Equality as queries see it: numbers by value, anything else by equals. */
    static boolean equal(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float) {
                return ((Number) a).doubleValue() == ((Number) b).doubleValue();
            }
            return ((Number) a).longValue() == ((Number) b).longValue();
        }
        return a == null ? b == null : a.equals(b);
    }
}
