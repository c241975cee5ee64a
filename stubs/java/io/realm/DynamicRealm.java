// Stand-in for Realm's io.realm.DynamicRealm (Realm is not served here): during a migration it
// gives access to the stored schema.
package io.realm;

public class DynamicRealm {
    private final RealmSchema schema;

    DynamicRealm(RealmSchema schema) {
        this.schema = schema;
    }

    public RealmSchema getSchema() {
        return schema;
    }
}
