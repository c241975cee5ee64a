// Stand-in for Realm's io.realm.RealmSchema (Realm is not served here): the stored classes, by
// simple class name, each with its field names.
package io.realm;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class RealmSchema {
    private final Map<String, Set<String>> classes;

    RealmSchema(Map<String, Set<String>> classes) {
        this.classes = classes;
    }

    /** Returns null when the class is not stored. */
    public RealmObjectSchema get(String className) {
        Set<String> fields = classes.get(className);
        return fields == null ? null : new RealmObjectSchema(fields);
    }

    /** Adds the class; one that is already stored is returned as it is. */
    public RealmObjectSchema create(String className) {
        // Realm's create throws when the class already exists.
        Set<String> fields = classes.get(className);
        if (fields == null) {
            fields = new LinkedHashSet<>();
            classes.put(className, fields);
        }
        return new RealmObjectSchema(fields);
    }
}
