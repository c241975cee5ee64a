// Stand-in for Realm's io.realm.RealmObjectSchema (Realm is not served here). Values are kept by
// field name, so a field added here reads as its default until it is set.
package io.realm;

import java.util.Set;

public class RealmObjectSchema {
    private final Set<String> fields;

    RealmObjectSchema(Set<String> fields) {
        this.fields = fields;
    }

    /** Adds the field; one that is already stored is left as it is. */
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType) {
        // Realm throws when the field already exists; fieldType is ignored here.
        fields.add(fieldName);
        return this;
    }
}
